/*
 * Renders the HTML block that shows who reported and who last updated an issue, and when. The
 * beforeRenderHandler reads the reporter, the updater and both timestamps from the "issue"
 * template parameter into fields, along with the request's time zone. onEnter fills in three
 * display flags. renderTemplate then writes the markup from those fields and flags, nesting
 * UserInfo child components for the people. doBuildComponentTree repeats the same conditions so
 * that the component tree holds the same UserInfo children that rendering uses. The fields must be
 * filled by the handler before either method reads them.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.dates.DateFormats;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCreateUpdateInfo_HtmlTemplateComponent extends TemplateComponent {

  /**
   * These values are cached per render by the beforeRenderHandler and are only read afterwards.
   * Until the handler runs they are null or hold the previous issue's values.
   */
  private Entity reporter;
  private Entity updatedBy;
  /**
   * Both timestamps are converted with userTimeZone before being formatted, so they are shown in
   * the viewer's zone rather than the server's.
   */
  private Long updated;
  private Long created;
  private DateTimeZone userTimeZone;

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The map-only and no-argument constructors fix the template name to "IssueCreateUpdateInfo" and
   * set no controller or parent, so the component stands alone.
   */
  public IssueCreateUpdateInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCreateUpdateInfo", templateParameters);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent() {
    super(null, null, "IssueCreateUpdateInfo");
  }

  /**
   * The handler reads the "issue" parameter again each time it fires, so the fields follow
   * whatever issue is currently set.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.reporter = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "reporter");
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.updatedBy = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "updatedBy");
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.updated = (Long) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("issue"), "updated", null);
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.created = (Long) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("issue"), "created", null);
        // The time zone comes from the per-request holder, so two viewers of the same issue can
        // see different times.
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.userTimeZone = IssueRequestDataHolder.get().getMyTimeZone();
      }
    };
  }

  /**
   * Each flag is set to false only when it is absent, so values the caller passed are kept.
   * renderTemplate and doBuildComponentTree unbox these flags with a (Boolean) cast, and a missing
   * flag would throw a NullPointerException there.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("reporterIsVisible") == null) {
      getTemplateParameters().put("reporterIsVisible", false);
    }
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The reporter section is written only when reporterIsVisible is true. The tooltip fills the
    // name and creation date into a localized message after escaping each of them, and then
    // escapes the whole message again because it goes into an attribute.
    if ((Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("reporterIsVisible")) {
      builderContext.appendIndent();
      builderContext.append("<span title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Reported_by_{0}_on_{1}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.reporter, "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(this.created, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))})));
      builderContext.append("\">");
      // The child gets hideOnlineStatus=true. A "UserInfo" child kept from the previous build is
      // reused and given the new parameters. A new one is created only if none exists, and a
      // detached one is created when there is no current component.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("user", this.reporter);
      childTemplateParameters.put("hideOnlineStatus", true);
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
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
      // Registering the child under its template name is what lets getOldChildTemplateComponent
      // find it on the next render.
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // The updater line appears only when the description is expanded and the updater is a
    // different entity from the reporter. For example, if A reported and A updated, the line is
    // skipped; if B updated, it shows the localized "upd" message with B's UserInfo.
    if ((Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("descriptionExpanded") && !(EntityOperations.equals(this.reporter, this.updatedBy))) {
      builderContext.appendIndent();
      builderContext.append("<div>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewIssue.upd_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("user", IssueCreateUpdateInfo_HtmlTemplateComponent.this.updatedBy);
          childTemplateParameters.put("hideOnlineStatus", true);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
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
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }}
      );
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The update-date div is always written, whatever the flags are. Its tooltip gives the
    // updater's name and the full update time in the same way as the reporter tooltip.
    builderContext.appendIndent();
    builderContext.append("<div title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Updated_by_{0}_at_{1}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.updatedBy, "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(this.updated, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))})));
    builderContext.append("\" class=\"update-date ");
    // The extra class update-date_compact is added when compactMode is true or when the issue's
    // description blob is null or empty.
    if ((Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("compactMode") || isEmpty_aanc7m_a0a6a0a2(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))) {
      builderContext.append("update-date_compact");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An expanded description shows the full "humanDateTime" format. Otherwise the shorter
    // "gmailLike" format is used for the same instant and zone.
    if ((Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("descriptionExpanded")) {
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(this.updated, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    } else {
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(this.updated, userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * This uses the same two conditions as renderTemplate so that the tree holds the same UserInfo
   * children. Here the child is added to the current component directly, and a detached child uses
   * the map-only constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("reporterIsVisible")) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("user", this.reporter);
      childTemplateParameters.put("hideOnlineStatus", true);
      String childTemplateName;
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "UserInfo";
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
      // buildComponentTree only builds the child's tree. The markup is written later by
      // buildTemplateComponent in renderTemplate.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    if ((Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("descriptionExpanded") && !(EntityOperations.equals(this.reporter, this.updatedBy))) {
      Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("user", this.updatedBy);
      childTemplateParameters1.put("hideOnlineStatus", true);
      String childTemplateName1;
      TemplateComponent childTemplateComponent1;
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        childTemplateName1 = "UserInfo";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }

  }

  /**
   * Returns true for null or "" only, so a description of "   " counts as non-empty and does not
   * trigger the compact class.
   */
  public static boolean isEmpty_aanc7m_a0a6a0a2(String str) {
    return str == null || str.length() == 0;
  }
}
