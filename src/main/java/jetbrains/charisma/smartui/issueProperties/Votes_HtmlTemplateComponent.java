/*
 * Renders an issue's vote control and handles clicks on it. A handler stored in
 * beforeRenderHandler sets the canVote and canUnvote fields from the current user, and
 * renderTemplate reads them. With both false it writes a disabled poller whose tooltip gives the
 * reason; otherwise it writes a link bound to the poll widget. Clicking that widget toggles the
 * vote unless readOnlyMode is set, then flushes the session, queues a refresh of this component
 * and calls the optional voteChanged callback, or else shows the returned error. onEnter gives
 * listView, readOnlyMode and allowRegularUiUpdate a false default because the code unboxes them
 * directly.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Votes_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set together with canUnvote by the before-render handler; the two are never both true, and
   * both are false for the reporter or a guest.
   */
  private boolean canVote;
  /**
   * True when the current user already has a vote on the issue and so may withdraw it; it also
   * adds the positive class and the voted checkmark.
   */
  private boolean canUnvote;

  public Votes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Votes_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Votes_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Votes", templateParameters);
  }

  public Votes_HtmlTemplateComponent() {
    super(null, null, "Votes");
  }

  /**
   * Registers the before-render handler and the click handler for the poll widget; both read the
   * issue from the template parameters at run time.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity issue = (Entity) Votes_HtmlTemplateComponent.this.getTemplateParameters().get("issue");
        Entity currUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        // Voting is open only when the current user is not the issue's reporter and is not a
        // guest; otherwise the else branch clears both flags.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), currUser) && !((UserImpl) DnqUtils.getPersistentClassInstance(currUser, "User")).isGuest(currUser)) {
          // Exactly one flag becomes true here: a user with a vote may only unvote, and one
          // without may only vote.
          boolean hasVote = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).hasVote(currUser, issue);
          Votes_HtmlTemplateComponent.this.canUnvote = hasVote;
          Votes_HtmlTemplateComponent.this.canVote = !(hasVote);
        } else {
          Votes_HtmlTemplateComponent.this.canUnvote = false;
          Votes_HtmlTemplateComponent.this.canVote = false;
        }
      }
    };
    // The event name comes from the poll widget, the same widget whose ref path the vote link
    // writes into its cn attribute.
    addEventHandler(new TemplateEventHandler(this.getWidget("poll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TemplateComponent tc = Votes_HtmlTemplateComponent.this;
        // In read-only mode a click adds no response at all, though the link is still rendered,
        // only styled as disabled.
        if (!((Boolean) tc.getTemplateParameters().get("readOnlyMode"))) {
          // toggleVote returns null on success and an error message otherwise; the null check
          // below chooses between refresh and error display.
          String err = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) tc.getTemplateParameters().get("issue")), "Issue")).toggleVote(((Entity) tc.getTemplateParameters().get("issue")));
          if (err == null) {
            // Flushing the transient session comes before queuing the refresh, so the toggled vote
            // is written out first.
            DnqUtils.getCurrentTransientSession().flush();
            Widget.addCommandResponseSafe(tc, HtmlTemplate.refresh(tc));
            // voteChanged is optional; when the caller passed none, only the refresh is sent.
            if (((_FunctionTypes._void_P0_E0) tc.getTemplateParameters().get("voteChanged")) != null) {
              ((_FunctionTypes._void_P0_E0) tc.getTemplateParameters().get("voteChanged")).invoke();
            }
          } else {
            // On failure the component is not refreshed; only the error message is returned.
            Widget.addCommandResponseSafe(tc, BaseHtmlTemplate.showErrorMessageDefault(tc, err));
          }
        }
      }
    }));
  }

  /**
   * Only missing or null flags get the false default; a caller's explicit values are kept.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("listView") == null) {
      this.getTemplateParameters().put("listView", Boolean.valueOf(false));
    }
    if (this.getTemplateParameters().get("readOnlyMode") == null) {
      this.getTemplateParameters().put("readOnlyMode", Boolean.valueOf(false));
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", Boolean.valueOf(false));
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh element id is built from the prefix "vite" and the issue; the outer div's id
    // below is derived from the same two values through checkId.
    String rootElementId = ParameterUtil.getParameterString("vite", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    this.setRefreshElementId(rootElementId);
    // When tryRenderHidden reports that it has handled this id, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, rootElementId)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("vite", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\" class=\"poll ");
    // The class list is assembled piece by piece: outside list view, with an existing vote and
    // allowRegularUiUpdate false, it comes out as "poll poll_r positive ".
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView"))) {
      builderContext.append("poll_r");
    }
    builderContext.append(" ");
    if (canUnvote) {
      builderContext.append("positive");
    }
    builderContext.append(" ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("poll_sidebar");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Both flags false means the user is the reporter or a guest, so a plain disabled div is drawn
    // instead of the clickable link; a guest gets the no-permission tooltip.
    if (!(canVote) && !(canUnvote)) {
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"poller ");
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
          builderContext.append("poll");
        }
        builderContext.append(" ");
        // Button styling is added only outside list view; poll_disabled is always present in this
        // branch.
        builderContext.append(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) ? "ring-btn ring-btn_disabled btn_wide" : "");
        builderContext.append(" poll_disabled\"");

        // The reporter can't vote; anyone else without a vote option lacks permission
        if (EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), ((Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter")))) {
          {
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.You_can_t_vote_for_an_issue_that_you_reported", builderContext)));
            builderContext.append("\"");
          }
        } else {
          {
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.You_do_not_have_permissions_to_vote", builderContext)));
            builderContext.append("\"");
          }
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<span class=\"poller-ico font-icon icon-like-2\"></span>");
        builderContext.appendNewLine();

        // With allowRegularUiUpdate true the count is left out; otherwise it appears only when the
        // issue's votes value is above zero, so an issue with 0 votes shows just the icon.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
          {
            if ((Integer) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null) > 0) {
              {
                builderContext.appendIndent();
                builderContext.append("<span class=\"votes\">");
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)));
                builderContext.append("</span>");
                builderContext.appendNewLine();
              }
            }
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      {
        // Here exactly one of canVote and canUnvote is true, so the link acts as either a vote or
        // an unvote.
        builderContext.appendIndent();
        builderContext.append("<a");
        // cn holds the poll widget's ref path and p0 the issue converted to a string by
        // typeConvertManager, followed by the template parameter attributes.
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("poll"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id combines the prefix "id", the labeled input name of the poll widget and the
        // issue, passed through checkId.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("poll"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\"");

        builderContext.append(" title=\"");
        // The tooltip offers voting when canVote is set and taking the vote back when canUnvote is
        // set.
        builderContext.append(HtmlStringUtil.html(canVote ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.Vote_for_the_issue", builderContext) : canUnvote ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.Take_your_vote_back", builderContext) : ""));
        builderContext.append("\"");

        builderContext.append(" class=\"");
        // readOnlyMode only adds ring-btn_disabled here; the click handler is what actually
        // ignores the click.
        builderContext.append((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode") ? "ring-btn_disabled" : "");
        builderContext.append(" ");
        builderContext.append(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) ? "ring-btn btn_wide" : "");
        builderContext.append(" poller\"");

        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        // The icon classes depend on the flags: canVote gives "icon-like-2" and canUnvote gives
        // "voted icon-checkmark", leaving spare spaces in the attribute.
        builderContext.append("<span class=\"poller-ico font-icon ");
        builderContext.append(canVote ? "icon-like-2" : "");
        builderContext.append(" ");
        builderContext.append(canUnvote ? "voted" : "");
        builderContext.append(" ");
        builderContext.append(canUnvote ? "icon-checkmark" : "");
        builderContext.append("\"></span>");
        builderContext.appendNewLine();

        // Same count rule as in the disabled branch: omitted under allowRegularUiUpdate and shown
        // only when above zero.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
          {
            if ((Integer) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null) > 0) {
              {
                builderContext.appendIndent();
                builderContext.append("<span class=\"votes\">");
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)));
                builderContext.append("</span>");
                builderContext.appendNewLine();
              }
            }
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
      }
    }
    // Closes the outer div opened before the branch, undoing its indent increase.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
