// Stand-in for the webr user management: how the application sends a visitor who must sign in to its login page
// (set on the SecurityNavigator).
package jetbrains.mps.webr.userManagement.runtime;

import webr.framework.runtime.response.ResponseAction;

public interface RedirectAction {
  ResponseAction doRedirect(SecurityNavigator navigator);
}
