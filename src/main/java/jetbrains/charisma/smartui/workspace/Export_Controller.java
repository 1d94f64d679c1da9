/*
 * Serves the "exportQuery" action of the "export" action factory. It reads the folderId, query and
 * mime parameters, runs the query in that folder as the current user, and returns the matching
 * issues in the format the mime value selects. createAction matches the action name
 * case-insensitively and returns null for any other name. Requests with no current user, or with a
 * guest, are asked for HTTP basic authentication, using the application name as the realm.
 */
package jetbrains.charisma.smartui.workspace;

import jetbrains.charisma.misc.IssueListExportDataSource;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.reports.DataExporter;
import jetbrains.youtrack.api.reports.DataExporterFactory;

import webr.framework.controller.CentralManager;
import webr.framework.runtime.response.ResponseAction;

public class Export_Controller extends ActionFactory {

  public Export_Controller() {
    super("export");
  }

  public ActionController createAction(final String pActionName, final String pWindowId) {
    // Case-insensitive, so "EXPORTQUERY" and "exportquery" both get an ExportQueryAction.
    if ("exportQuery".equalsIgnoreCase(pActionName)) {
      return new ExportQueryAction(pWindowId, this);
    }
    return null;
  }

  public static class ExportQueryAction extends SimpleActionController {
    public ExportQueryAction(String pWindowId, ActionFactory pFactory) {
      super("exportQuery", pWindowId, pFactory);
    }

    /**
     * These names are the keys that processSimpleAction later reads from getActionParameters.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"folderId", "query", "mime"};
    }

    protected ResponseAction processSimpleAction() {
      // Every raw parameter is passed through the type converter as a String before use; here it
      // yields the folder id for the lookup.
      final Entity folder = IssueFolderUtil.findById((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("folderId"), String.class.getName()));
      final FilterData filterData = FilterData.create((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("query"), String.class.getName()), folder, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), -1);
      // The issue list is computed before the exporter is looked up, so a failed filter surfaces
      // before any mime handling.
      Iterable<Entity> issues = filterData.getIssues(true, true);
      try {
        DataExporter exporter = ((DataExporterFactory) ServiceLocator.getBean("dataExporterFactory")).forMime((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("mime"), String.class.getName()));
        // A null mime value ends in an IllegalArgumentException naming the mime type, which the
        // catch below wraps.
        if ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("mime"), String.class.getName()) == null) {
          throw new IllegalArgumentException("No exporter exists for mime type " + (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("mime"), String.class.getName()));
        }
        return exporter.export(new IssueListExportDataSource(issues));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * True when no current user is present or when that user is a guest; a signed-in non-guest
     * needs no basic auth.
     */
    public boolean requiresBasicAuth() {
      return !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() || ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest();
    }

    protected String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }
  }
}
