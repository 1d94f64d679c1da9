package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import jetbrains.charisma.maintenance.SessionManager;
import jetbrains.charisma.plugins.AppLifecycleListeners;
import jetbrains.charisma.refactoring.PluggedRefactoringContainer;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.smartui.parser.search.PrefixTreesImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.WebrRestFeature;
import jetbrains.mps.webr.runtime.servlet.WebrFilter;
import jetbrains.mps.webr.runtime.servlet.WebrServlet;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateHolder;
import jetbrains.youtrack.core.security.DefaultPermissionScheme;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.type.filter.AssignableTypeFilter;

import webr.framework.controller.WebLocalScope;

/**
 * Starts the program: reads the settings, loads the Spring beans, opens the store and serves HTTP on 127.0.0.1,
 * at the port of the setting jetbrains.youtrack.port (8080 by default; 0 takes a free one).
 */
public class YouTrackStartup {
  protected static Log log = LogFactory.getLog(YouTrackStartup.class);
  public static final String PORT = "jetbrains.youtrack.port";
  public static final String BEANS = "jetbrains/charisma/main/youtrack.xml";

  private final ClassPathXmlApplicationContext context;
  private final Server server;

  private YouTrackStartup(ClassPathXmlApplicationContext context, Server server) {
    this.context = context;
    this.server = server;
  }

  public static void main(String[] args) throws Exception {
    final YouTrackStartup startup = start(Integer.getInteger(PORT, 8080));
    Runtime.getRuntime().addShutdownHook(new Thread(startup::stop));
    startup.server.join();
  }

  public static YouTrackStartup start(int port) throws Exception {
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    // the settings are read from the servlet context's init parameters, then from the system properties
    WebLocalScope.setServletContext(handler.getServletContext());
    // beans fetch other beans through the ServiceLocator while the context is being built
    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[]{BEANS}, false);
    ServiceLocator.init(context);
    context.refresh();
    registerPersistentClasses();
    ServiceLocator.fireAfterInit();
    ServiceLocator.getBean("sessionManagerInvalidateListener");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DefaultPermissionScheme.createInitialData();
      }
    });
    ConfigurationUtil.parseConfiguration(ConfigurationParameter.getServletInitParams());
    Refactoring.applyAll((PluggedRefactoringContainer) ServiceLocator.getBean("refactorings"));
    ApplicationStateHolder state = (ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder");
    state.set(ApplicationState.UNIQUE_INDEXES_INITIALIZED);
    ((PrefixTreesImpl) ServiceLocator.getBean("prefixTrees")).init();
    state.set(ApplicationState.PREFIX_TREES_INITIALIZED);
    state.set(ApplicationState.HUB_INTEGRATION_STARTED);
    Refactoring.applyAll((PluggedRefactoringContainer) ServiceLocator.getBean("ringContextRefactorings"));
    ((AppLifecycleListeners) ServiceLocator.getBean("appLifecycleListeners")).start();
    state.set(ApplicationState.STARTED);

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    handler.addEventListener((SessionManager) ServiceLocator.getBean("sessionManager"));
    handler.addFilter(WebrFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    // an error answer keeps its headers (the message of a missing parameter) instead of the server's error page
    ResourceConfig rest = new ResourceConfig().packages("jetbrains.charisma").register(new WebrRestFeature("jetbrains.charisma")).property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
    handler.addServlet(new ServletHolder(new ServletContainer(rest)), "/rest/*");
    handler.addServlet(new ServletHolder(new WebrServlet()), "/*");
    server.setHandler(handler);
    server.start();
    if (log.isInfoEnabled()) {
      log.info("Started on http://127.0.0.1:" + connector.getLocalPort());
    }
    return new YouTrackStartup(context, server);
  }

  // Each persistent class of the program (a subclass of BasePersistentClassImpl) registers itself for its entity type
  private static void registerPersistentClasses() throws ReflectiveOperationException {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AssignableTypeFilter(BasePersistentClassImpl.class));
    for (BeanDefinition definition : scanner.findCandidateComponents("jetbrains")) {
      ((Runnable) Class.forName(definition.getBeanClassName()).getConstructor().newInstance()).run();
    }
  }

  public int getPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public void stop() {
    try {
      server.stop();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't stop the web server", e);
      }
    }
    YouTrackShutdown.shutdown();
    context.close();
  }
}
