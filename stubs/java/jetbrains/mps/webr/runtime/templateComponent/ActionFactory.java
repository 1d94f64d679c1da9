// Stand-in for the webr page framework: a named controller (dispatch action, plain controller, page controller,
// feed) that creates the action controller serving one request.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionFactory {
  private final String name;

  public ActionFactory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract ActionController createAction(String parameter, String windowId);
}
