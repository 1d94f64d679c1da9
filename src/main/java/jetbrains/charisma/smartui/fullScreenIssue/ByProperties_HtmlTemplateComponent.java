/*
 * Renders an issue's "created by" and "updated by" lines as one HTML block, each line embedding a
 * UserInfo child component for a user and a formatted timestamp. onEnter fills in false for three
 * boolean parameters, and the rest of the class relies on that, since unboxing a missing Boolean
 * would throw NullPointerException. The before-render handler derives showUpdateDate from those
 * parameters and the issue. renderTemplate and doBuildComponentTree both read showUpdateDate, so
 * they agree on whether the updated line and its child exist. allowRegularUiUpdate swaps the
 * "by"/"fsi-properties-line" classes for the "fsi__dates" family.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ByProperties_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set by the before-render handler and read by both renderTemplate and doBuildComponentTree to
   * decide whether the updated line and its UserInfo child are produced; it keeps its last value
   * until the handler runs again.
   */
  private boolean showUpdateDate;

  public ByProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ByProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "ByProperties"; all of them just forward controller,
   * parent, name and parameters to TemplateComponent.
   */
  public ByProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ByProperties", templateParameters);
  }

  public ByProperties_HtmlTemplateComponent() {
    super(null, null, "ByProperties");
  }

  /**
   * Installs the handler that computes showUpdateDate before each render, so the flag reflects the
   * current parameters and issue state.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // True when showUpdated or showUpdatedOnly is set and the issue's IssueImpl does not
        // report it as updated only instantly; e.g. showUpdated=false, showUpdatedOnly=true and an
        // issue updated only instantly gives false, so no updated line appears.
        showUpdateDate = (((Boolean) getTemplateParameters().get("showUpdated")) || ((Boolean) getTemplateParameters().get("showUpdatedOnly"))) && !(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isUpdatedOnlyInstantly((Entity) getTemplateParameters().get("issue")));
      }
    };
  }

  /**
   * Replaces a missing or null value for each of the three flags with false; keys already present,
   * true or false, are left untouched.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("showUpdated") == null) {
      getTemplateParameters().put("showUpdated", false);
    }
    if (getTemplateParameters().get("showUpdatedOnly") == null) {
      getTemplateParameters().put("showUpdatedOnly", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * The element id is resolved from the "id" parameter, with the labeled input name for
   * "byProperties" supplied as the alternative, and is recorded as the refresh element id before
   * tryRenderHidden runs.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("byProperties")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has handled the output, and none of the block below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("byProperties"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("byProperties")})));
    builderContext.append("\"");
    // The class attribute always holds a space between the two conditional names:
    // allowRegularUiUpdate=false writes class="by " and true writes class=" fsi__dates".
    builderContext.append(" class=\"");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("by");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("fsi__dates");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The created line is left out entirely when showUpdatedOnly is true; doBuildComponentTree
    // applies the same test so the reporter child matches.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showUpdatedOnly"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" title=\"");
      // The tooltip shows the issue's "created" value converted to the current user's time zone,
      // formatted with the "optimal" formatter in the localizer's locale, then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null)), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), (DateFormats.INSTANCE.getFormatter("optimal")), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("\"");
      // With allowRegularUiUpdate=false this gives "fsi-properties-line  ", and with true it gives
      // " fsi__dates__i fsi__dates__i_created".
      builderContext.append(" class=\"");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("fsi-properties-line");
      }
      builderContext.append(" ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("fsi__dates__i");
      }
      builderContext.append(" ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("fsi__dates__i_created");
      }
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ByProperties.Created_by_{user}_{time}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
          childTemplateParameters.put("hideOnlineStatus", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserInfo";
            // A child left from an earlier build under the name "UserInfo" is reused with fresh
            // parameters; otherwise a new one is created under the current component.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the child is built standalone, with no controller,
            // parent or name.
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("UserInfo");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            // Registers the child with the current component by its template name before building
            // it, so it becomes part of this component's children.
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Writes the child's HTML into the same builder context, at the point where the message
          // places the user.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.append("<span class=\"fsi__dates__i__date\">");
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null)), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), (DateFormats.INSTANCE.getFormatter("humanDateTime")), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
          builderContext.append("</span>");
        }
      }});
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Unlike the created line, the updated line is written without a leading indent or a trailing
    // newline.
    if (showUpdateDate) {
      builderContext.append("<div");
      builderContext.append(" title=\"");
      // Same formatting as the created tooltip, but it reads the issue's "updated" value.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null)), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), (DateFormats.INSTANCE.getFormatter("optimal")), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("fsi-properties-line");
      }
      builderContext.append(" ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("fsi__dates__i");
      }
      builderContext.append(" ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("fsi__dates__i_updated");
      }
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ByProperties.Updated_by_{user}_{time}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          // The updated line shows the "updatedBy" user, where the created line shows the
          // reporter.
          childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"));
          childTemplateParameters.put("hideOnlineStatus", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserInfo";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("UserInfo");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.append("<span class=\"fsi__dates__i__date\">");
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null)), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), (DateFormats.INSTANCE.getFormatter("humanDateTime")), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
          builderContext.append("</span>");
        }
      }});
      builderContext.append("</div>");
    }
    // Restores the indent raised after the outer div opened, then closes it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree under the same conditions renderTemplate uses: a reporter
   * UserInfo unless showUpdatedOnly, and an updatedBy UserInfo when showUpdateDate is true. Both
   * children are registered under the same name "UserInfo".
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showUpdatedOnly"))) {
      Map<String, Object> childTemplateParameters = newParamsMap();
      childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
      childTemplateParameters.put("hideOnlineStatus", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses an existing "UserInfo" child from the previous tree by replacing its parameters;
        // otherwise it creates a new one parented to the current component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is built from its parameters alone and is not
        // attached to any parent.
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    if (showUpdateDate) {
      Map<String, Object> childTemplateParameters = newParamsMap();
      childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"));
      childTemplateParameters.put("hideOnlineStatus", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
