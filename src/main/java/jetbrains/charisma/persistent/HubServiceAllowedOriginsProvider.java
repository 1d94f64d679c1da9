/*
 * Maintains the set of origins, meaning URL authorities, of trusted services registered with an
 * external Hub. start computes the set. When Ring is enabled without an embedded Hub, start also
 * subscribes to service DAO events, so each add, remove or update recomputes the set; stop
 * unsubscribes under the same condition. Each recomputation builds a fresh set and swaps it into a
 * volatile field, so readers see either the old set or the new one, never a partly filled one.
 */
package jetbrains.charisma.persistent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.dao.api.Listener;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HubServiceAllowedOriginsProvider extends AppLifecycleListenerAdapter {
  protected static Log log = LogFactory.getLog(HubServiceAllowedOriginsProvider.class);
  private volatile Set<String> origins = new HashSet<String>();
  private Listener serviceListener = new Listener() {
    public void added(Event event) {
      calculateHubServiceOrigins();
    }

    public void removed(Event event) {
      calculateHubServiceOrigins();
    }

    public void updated(Event event) {
      calculateHubServiceOrigins();
    }
  };

  public HubServiceAllowedOriginsProvider() {
  }

  public Set<String> getTrustedHubServiceOrigins() {
    return origins;
  }

  public void start() {
    try {
      calculateHubServiceOrigins();
      // Any failure while reading the config or registering the listener is logged as a warning,
      // and start still returns normally.
      if (((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled() && !((RingConfig) ServiceLocator.getBean("ringConfig")).hasEmbeddedHub()) {
        ((RingAPI) ServiceLocator.getBean("ringApi")).getServiceDAO().addListener(serviceListener);
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("", e);
      }
    }
  }

  @Override
  public void stop() {
    super.stop();
    if (((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled() && !((RingConfig) ServiceLocator.getBean("ringConfig")).hasEmbeddedHub()) {
      ((RingAPI) ServiceLocator.getBean("ringApi")).getServiceDAO().removeListener(serviceListener);
    }
  }

  /**
   * Synchronized, so concurrent service events recompute one at a time. If an exception occurs,
   * the assignment below is skipped and the previous set stays in place.
   */
  private synchronized void calculateHubServiceOrigins() {
    Set<String> serviceOrigins = new HashSet<String>();
    try {
      // With Ring disabled or an embedded Hub, the loop is skipped and the origins become an empty
      // set.
      if (((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled() && !((RingConfig) ServiceLocator.getBean("ringConfig")).hasEmbeddedHub()) {
        for (Service service : ((RingAPI) ServiceLocator.getBean("ringApi")).getServiceDAO().getAllItems()) {
          // Only trusted services contribute: their home URL, if present, plus their redirect
          // URIs.
          if (service.isTrusted()) {
            if (service.getHomeUrl() != null) {
              serviceOrigins.add(getOrigin(service.getHomeUrl()));
            }
            for (String redirectUri : service.getRedirectUris()) {
              // Only redirect URIs starting with "http" are used, which covers both http and
              // https; the rest are ignored.
              if (redirectUri != null && redirectUri.startsWith("http")) {
                serviceOrigins.add(getOrigin(redirectUri));
              }
            }
          }
        }

      }
      origins = serviceOrigins;
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't calculate allowed origins from Hub service data", e);
      }
    }
  }

  private String getOrigin(String homeUrl) {
    try {
      URL aURL = new URL(homeUrl);
      // The authority is the host plus any port and user info, e.g. an https URL with host h and
      // port 8443 gives "h:8443". Input that cannot be parsed is returned unchanged.
      return aURL.getAuthority();
    } catch (MalformedURLException ex) {
      return homeUrl;
    }
  }
}
