/*
 * Renders a header combobox of the current user's pinned saved searches and tags, and reacts to
 * its client events. The "Load" handler sends JavaScript that fills the combobox with one {text,
 * empty, id} entry per folder from getWatchFolders. The "change" handler redirects to the user's
 * filter folder with the chosen folder's query, or shows a message and refreshes when the chosen
 * value no longer resolves to an entity. renderTemplate writes only the two nested divs that the
 * combobox binds to. Before each render, userHasWatchFolder is recomputed from guest status,
 * permission, and whether the user owns any tags or saved searches.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserWatchFolders_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Recomputed before every render by the handler set in initEventHandlers.
   */
  private boolean userHasWatchFolder;

  public UserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserWatchFolders", templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent() {
    super(null, null, "UserWatchFolders");
  }

  /**
   * Registers two handlers on the "userWatchFoldersCombo" widget and a before-render hook. The
   * widget name has to match the one renderTemplate uses for the combobox div's ref path and id.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("userWatchFoldersCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Turns the submitted combobox value into an entity; a null result is treated as a removed
        // element in the else branch.
        Entity folder = (Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("userWatchFoldersCombo")).getWidgetId(), Entity.class);
        if (!(EntityOperations.equals(folder, null))) {
          // Redirects to the URL of the user's profile filterFolder, with the selected folder's
          // ordered-issues query applied. Picking a folder therefore runs its query in the filter
          // view rather than opening the folder itself.
          Widget.addCommandResponseSafe(UserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.<TemplateComponent>redirect(UserWatchFolders_HtmlTemplateComponent.this, SpecialFolders.getUrl(AssociationSemantics.getToOne(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder"), IssueFolderUtil.getOrderedIssuesProvider(folder).getQuery())));
        } else {
          // Shows the localized removal notice with a duration of 3000, then refreshes the
          // component so the stale entry is re-rendered away.
          Widget.addCommandResponseSafe(UserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.<TemplateComponent>showInfoMessage(UserWatchFolders_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserWatchFolders.Element_was_removed"), 3000));
          Widget.addCommandResponseSafe(UserWatchFolders_HtmlTemplateComponent.this, HtmlTemplate.refresh(UserWatchFolders_HtmlTemplateComponent.this));
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("userWatchFoldersCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Builds a JavaScript array literal by joining one object per folder with commas; with no
        // folders the result is "[]".
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(IterableUtils.join(Sequence.fromIterable(getWatchFolders()).<String>select(new ISelector<Entity, String>() {
          public String select(final Entity it) {
            return ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("{text: \"");
                // The name and the entity's string id from typeConvertManager both go through
                // JsStringUtil.stringLiteral, so quotes in a folder name cannot break the literal.
                // "empty: false" is fixed for every entry.
                builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())));
                builderContext.append("\", empty: false, id: \"");
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(it)));
                builderContext.append("\"}");
                builderContext.appendNewLine();
              }
            }, false);
          }
        }), ","));
        builder.append("]");

        // Sends an eval response that looks up the combobox's client object by widget id and
        // passes it the array, producing a script like cr.findGlobal("<widget id>",
        // []).update([{text: "...", empty: false, id: "..."}]);.
        UserWatchFolders_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userWatchFoldersCombo"))));
            builderContext.append("\", []).update(");
            builderContext.append(builder.toString());
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, UserWatchFolders_HtmlTemplateComponent.this)));
      }
    }));
    // Runs on every render rather than once, so changes to the user's permissions or folders are
    // picked up on refresh.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        userHasWatchFolder = userHasWatchFolders();
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter, which defaults to the header's full labeled input name, becomes the
    // refresh element id. When tryRenderHidden handles the render, nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersHeader"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersHeader"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersHeader"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox bind yt-header__issues-combo\"");
    builderContext.append(" customClass=\"yt-header__issues-combo\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The combobox div is left empty; its entries arrive later through the Load handler's eval
    // response.
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Saved queries come first and tags second, each filtered by wherePinned for the current user,
   * and the two are joined with QueryOperations.concat.
   */
  public Iterable<Entity> getWatchFolders() {
    return QueryOperations.concat(this.wherePinned(SavedQueryImpl.getSavedQueries(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())), this.wherePinned(IssueTagImpl.getTags(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())));
  }

  /**
   * An empty input returns an empty "WatchFolder" query without building a filter. Otherwise each
   * entity is kept when its WatchFolder persistent class reports isNotUnpinned for the current
   * user.
   */
  private Iterable<Entity> wherePinned(Iterable<Entity> watchFolders) {
    if ((!(QueryOperations.isEmpty(watchFolders)))) {
      return Sequence.fromIterable(watchFolders).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
        }
      });
    } else {
      return QueryOperations.empty("WatchFolder");
    }
  }

  /**
   * Returns false for guests and for users without CREATE_WATCH_FOLDER before any folder query
   * runs. Otherwise it is true when the user has at least one entry in "tags" or at least one own
   * saved query. It checks owned folders, whereas getWatchFolders filters by pinning.
   */
  private boolean userHasWatchFolders() {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user) || (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, user)))) {
      return false;
    }
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(user, "tags"))) || !(QueryOperations.isEmpty(SavedQueryImpl.getOwn(user)));
  }
}
