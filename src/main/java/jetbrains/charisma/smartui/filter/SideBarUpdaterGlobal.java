/*
 * Keeps users' search side bars in step with changes to issue tags, saved queries and their
 * sharing settings. Once the application reports that unique indexes are initialized, it registers
 * entity listeners for those three types. Each event picks one of two refresh actions, wraps it in
 * a per-user filter, and hands it to the "sideBarUpdater" bean. Sync callbacks target only the
 * current template through forCurrentTemplate, and async callbacks reach every template through
 * forEachTemplate. A refresh re-renders one child side bar and restarts the issue-count ticker;
 * updateCount builds a script that rewrites a single tag count in the page.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.FolderCounts;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateListener;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds no instance state; the refresh actions are static, and listeners exist only after changed
 * has seen the UNIQUE_INDEXES_INITIALIZED state.
 */
public class SideBarUpdaterGlobal implements ApplicationStateListener {

  /**
   * Re-renders the "tsb" child side bar of a Searches template, then restarts its ticker; the user
   * argument is unused here and is only read by the filters that wrap this action.
   */
  private static final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> REFRESH_TAGS = new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
    public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
      // The child component is looked up by key twice: once as the widget the response is attached
      // to and once as the template being refreshed.
      Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("tsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("tsb")));
      // After the refresh, restarts the ticker widget named by the "countIssuesTicker" parameter
      // with a period argument of 5000, so issue counts are ticked again.
      Widget.addCommandResponseSafe(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.start(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), 5000));
    };
  };

  /**
   * Same as REFRESH_TAGS, but re-renders the "sqsb" child side bar instead of "tsb".
   */
  private static final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> REFRESH_SAVED_QUERIES = new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
    public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
      Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("sqsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("sqsb")));
      Widget.addCommandResponseSafe(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.start(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), 5000));
    };
  };

  /**
   * Nothing to set up, because all shared state lives in static fields and the event multiplexer.
   */
  public SideBarUpdaterGlobal() {
  }

  /**
   * Receives every application state change but does its work for only one of them, registering
   * all three entity listeners in that single call.
   */
  public void changed(ApplicationState newState) {
    // Any other state returns at once, and no listener is registered.
    if (newState != ApplicationState.UNIQUE_INDEXES_INITIALIZED) {
      return;
    }
    // Issue tag events: async callbacks refresh every template and sync callbacks refresh only the
    // current request's template, each filtered by whereHasAccess against the tag.
    EventsMultiplexerLegacy.getInstance().addListener("IssueTag", new EntityAdapter<Entity>() {
      public void addedAsync(final Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_TAGS, added));
      }

      public void addedSync(final Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_TAGS, added));
      }

      // On removal, the current template and then every template are refreshed. Since isRemoved is
      // checked first in whereHasAccess, the removed tag passes the filter for every user without
      // an access check.
      public void removedSyncAfterConstraints(final Entity removed) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_TAGS, removed));
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_TAGS, removed));
      }

      public void updatedAsync(final Entity old, final Entity current) {
        // Only a change to "name" refreshes the side bar; edits to any other field of the tag are
        // ignored here.
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {

          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_TAGS, current));
        }
      }

      public void updatedSync(final Entity old, final Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {

          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_TAGS, current));
        }
      }
    });


    // Saved query events follow the tag pattern but use the "sqsb" refresh. Removal here refreshes
    // every template only, without a separate current-template call.
    EventsMultiplexerLegacy.getInstance().addListener("SavedQuery", new EntityAdapter<Entity>() {
      public void addedAsync(final Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_SAVED_QUERIES, added));
      }

      public void addedSync(final Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_SAVED_QUERIES, added));
      }

      public void removedSyncAfterConstraints(final Entity removed) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_SAVED_QUERIES, removed));
      }

      public void updatedAsync(final Entity old, final Entity current) {
        // As with tags, only a renamed saved query triggers a refresh.
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {

          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_SAVED_QUERIES, current));
        }
      }

      public void updatedSync(final Entity old, final Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {

          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(SideBarUpdaterGlobal.REFRESH_SAVED_QUERIES, current));
        }

      }
    });

    // Sharing setting events map onto shared(folder, prev, curr, current, every). An add passes
    // prev null, a removal passes curr null, async callbacks set every and sync callbacks set
    // current.
    EventsMultiplexerLegacy.getInstance().addListener("SharingSetting", new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        // Adding a setting gives prev null and curr the new setting, so in whereSharingChanged the
        // folder can only become visible to users.
        shared(AssociationSemantics.getToOne(added, "watchFolder"), null, added, false, true);
      }

      public void addedSync(Entity added) {
        shared(AssociationSemantics.getToOne(added, "watchFolder"), null, added, true, false);
      }

      public void removedSyncAfterConstraints(Entity removed) {
        // Removal sets both flags, so the current template and every template are refreshed; curr
        // is null, so the folder can only become hidden.
        shared(AssociationSemantics.getToOne(removed, "watchFolder"), removed, null, true, true);
      }

      public void updatedAsync(Entity old, Entity current) {
        // Only a change of the shared "userGroup" counts. The old entity is passed as prev so that
        // membership in the earlier group can be compared with the new one.
        if (EntityOperations.hasChanges((TransientEntity) old, new String[]{"userGroup"})) {
          shared(AssociationSemantics.getToOne(current, "watchFolder"), old, current, false, true);
        }
      }

      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, new String[]{"userGroup"})) {
          shared(AssociationSemantics.getToOne(current, "watchFolder"), old, current, true, false);
        }
      }

      // Refreshes the side bar section matching the folder type, in the current template and/or in every template
      private void shared(Entity watchFolder, Entity prevSetting, Entity currSetting, boolean current, boolean every) {
        // Chooses the refresh action from the folder's entity type. A folder that is neither an
        // IssueTag nor a SavedQuery leaves process null and nothing is refreshed.
        _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process = null;
        if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
          process = SideBarUpdaterGlobal.REFRESH_TAGS;
        } else if (DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
          process = SideBarUpdaterGlobal.REFRESH_SAVED_QUERIES;
        }
        if (process == null) {
          return;
        }
        if (current) {
          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereSharingChanged(process, watchFolder, prevSetting, currSetting));
        }
        if (every) {
          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereSharingChanged(process, watchFolder, prevSetting, currSetting));
        }
      }
    });
  }

  /**
   * Wraps process so it runs for a template's user only if the folder is removed or the user has
   * READ access to it. The removed check is done first, so isAccessible is never evaluated on a
   * removed entity.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> whereHasAccess(final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process, final Entity watchFolder) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
        if (EntityOperations.isRemoved(watchFolder) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(Operation.READ, user, watchFolder)) {
          process.invoke(template, user);
        }
      }
    };
  }

  /**
   * Wraps process so it runs only when a sharing change alters whether the user sees the folder.
   * The owner is skipped unless the folder is removed.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> whereSharingChanged(final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process, final Entity watchFolder, final Entity prev, final Entity curr) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
        if (EntityOperations.isRemoved(watchFolder) || !EntityOperations.equals(user, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder))) {
          // Example: a setting added for a group that contains the user gives prev null, so
          // wasVisible is false; isVisible is true, and the side bar refreshes. If the user is not
          // in the group, both values are false and nothing happens.
          boolean wasVisible = !(EntityOperations.equals(prev, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(prev, "userGroup"), user);
          boolean isVisible = !(EntityOperations.equals(curr, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(curr, "userGroup"), user);
          // A group change between two groups that both contain the user leaves visibility
          // unchanged, so no refresh is sent.
          if (wasVisible != isVisible) {
            process.invoke(template, user);
          }
        }
      }
    };
  }

  /**
   * Produces an action that updates the displayed count of one tag for a template's user. It reads
   * the count string from the template's FolderCounts, calls executeCommand on it, and sends a
   * script that sets the text of the tag's count element.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> updateCount(final Entity tag) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(final Searches_HtmlTemplateComponent template, Entity user) {
        FolderCounts wfCounts = Searches_HtmlTemplateComponent.get$Counts(template);
        final String counts = wfCounts.count(tag);
        wfCounts.executeCommand();
        template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // Declares the jQuery dependency so that the "$" call in the generated script is
            // available.
            LinkUtil.addScriptDependencies(builderContext, ListSequence.<String>fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.jquery.jquery"));
            builderContext.appendIndent();
            // The generated line has the form $("#" + "<id>").text("<count>"). The element id
            // comes from the "ic" parameter for the tag, and the count goes through
            // JsStringUtil.stringLiteral.
            builderContext.append("$(\"#\" + \"");
            builderContext.append(ParameterUtil.getParameterString("ic", tag));
            builderContext.append("\").text(\"");
            builderContext.append(JsStringUtil.stringLiteral(counts));
            builderContext.append("\");");
            builderContext.appendNewLine();
          }
        }, false, template)));
      }
    };
  }
}
