/*
 * Renders the release-notes HTML for the issues matched by the "query" and "folder" template
 * parameters, limited to the configured maximum export count. onEnter must run before rendering:
 * it resolves the current user, builds a secured request builder, decides whether issues can be
 * grouped by the issue-type field, reads the limit and resets count. renderTemplate then writes a
 * wrapper div, a hidden limit notice and a definition list, either grouped under type headers or
 * flat, delegating each issue to a CustomReleaseNotesIssueView child. doBuildComponentTree walks
 * the same issues to rebuild those children without producing markup, and the fields below carry
 * state between these steps.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.api.parser.RequestBuilder;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReleaseNotesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Issues visited by the render loop. It is incremented before the limit check, so it ends at
   * limit + 1 when more issues exist than are shown. renderTemplate uses it for both the empty
   * message and the over-limit notice.
   */
  private int count;
  /**
   * Query built in onEnter for the current user; both issue sources below read from it.
   */
  private RequestBuilder requestBuilder;
  /**
   * Value of the maxExportItems setting, read on every onEnter.
   */
  private int limit;
  /**
   * Prototype of the supplied issue-type field; when it is null, grouping is disabled.
   */
  private Entity typePrototype;
  /**
   * Presentation renderer for type values; non-null only when canGroupByType is true.
   */
  private FieldValueRenderer typeRenderer;
  /**
   * Type value of the last group seen while rendering, compared against currentValue. It starts as
   * null, so an issue whose type is also null opens no header.
   */
  private Object groupValue;
  /**
   * Trimmed, lower-cased presentation of the last printed header. For example, values shown as
   * "Bug" and " bug" map to the same id "bug" and share one header.
   */
  private String groupId;
  private String groupPresentation;
  private Object currentValue;
  /**
   * True only when the type prototype exists, its field type is a single-value bundle type, and
   * the query or folder has no explicit sort.
   */
  private boolean canGroupByType;
  /**
   * Set whenever the group value changes; true when the new normalized presentation differs from
   * groupId, and it alone decides whether a dt header is written.
   */
  private boolean ugly;

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with the fixed template name "ReleaseNotesContent" and no parent or action
   * controller.
   */
  public ReleaseNotesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotesContent", templateParameters);
  }

  /**
   * Same as above, but with no template parameters.
   */
  public ReleaseNotesContent_HtmlTemplateComponent() {
    super(null, null, "ReleaseNotesContent");
  }

  @Override
  protected void onEnter() {
    // Defaults the description and comment flags to false, so the Boolean casts that pass them to
    // each child view always receive a value.
    if (getTemplateParameters().get("showDescription") == null) {
      getTemplateParameters().put("showDescription", false);
    }
    if (getTemplateParameters().get("showComments") == null) {
      getTemplateParameters().put("showComments", false);
    }
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    FilterData filterData = FilterData.create((String) getTemplateParameters().get("query"), (Entity) getTemplateParameters().get("folder"), user, Integer.MAX_VALUE);
    IParseResult parseResult = filterData.getFilter();
    // Restricted to the current user via me() and secure(). Both getGroupedIssues and
    // getSortedIssues read issues from this builder.
    requestBuilder = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(parseResult, filterData.getContext()).me(user).secure();
    // Reset here because renderTemplate only increments it, and the empty-result and over-limit
    // checks read its final value.
    this.count = 0;
    typePrototype = ((SuppliedField) ServiceLocator.getBean("issueType")).getPrototypeNullable();
    // An explicit sort disables grouping, since getGroupedIssues imposes its own order. The field
    // type name must match one of the names accepted by isSingleBundleFieldType.
    canGroupByType = !(EntityOperations.equals(typePrototype, null)) && isSingleBundleFieldType(((AbstractCustomFieldPrototypeImpl) DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(typePrototype, "AbstractCustomFieldPrototype")).getType(typePrototype)
        .getName()) && !(((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).hasExplicitSort(parseResult, (Entity) getTemplateParameters().get("folder"), true));
    // The renderer is built with the field's empty-value text and is used only in the grouped
    // branch of renderTemplate.
    typeRenderer = (canGroupByType ? ((AbstractCustomFieldPrototypeImpl) DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(typePrototype, "AbstractCustomFieldPrototype")).getValueRenderer(ProjectCustomFieldImpl.generateEmptyFieldText(typePrototype), typePrototype) : null);
    // The setting must be present, because the cast result is unboxed into an int field.
    this.limit = (Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null);

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" request parameter when one is given, otherwise the labeled input name of this
    // component.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"));
    setRefreshElementId(id);
    // When the component renders hidden, nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Sequence append html
    builderContext.appendIndent();
    builderContext.append("<div"); /* html_tag */
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("releaseNotesContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext); /* addTemplateParamAttributes */
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent")))); /* checkId */
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Sequence append html
    builderContext.appendIndent();
    // The limit notice starts hidden. The JavaScript block near the end reveals it only when count
    // exceeds limit.
    builderContext.append("<div"); /* html_tag */
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitExceedMsg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext); /* addTemplateParamAttributes */
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitExceedMsg")))); /* checkId */
    builderContext.append("\" class=\"infoNote\" style=\"display: none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    /* macro localizedMsgForTemplateContent */
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Only_the_first_{0}_issues_are_exported_because_of_the_Max_Issues_to_Export_setting_{1}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        builderContext.append(HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit));
        builderContext.append("</span>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // If_Then
    if (canGroupByType) {
      builderContext.appendIndent();
      builderContext.append("<dl>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // For_Each
      for (final Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupedIssues()) {
        // If_Then
        count++;
        // getGroupedIssues is not capped, so this break is the only thing that bounds the loop.
        // With limit 3 and 5 issues, issues 1 to 3 render, and the 4th raises count to 4 and stops
        // the loop, which triggers the over-limit notice below.
        if (count > limit) {
          break;
        }
        // Reads this issue's type value; it is compared with the previous group's value to detect
        // a new group.
        currentValue = ((CustomFieldPrototypeImpl) DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(typePrototype, "CustomFieldPrototype")).getValue(issue, typePrototype);
        // If_Then
        if ((valuesDiffer(currentValue, groupValue))) {
          // Sequence assign_var
          ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groupValue = currentValue;
          // Sequence assign_var
          ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groupPresentation = typeRenderer.getPresentation(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).currentValue);
          // Normalizes the presentation for header comparison: " Bug " becomes "bug". The
          // presentation must be non-null here, because toLowerCase is called on the trimmed
          // result.
          final String id1 = trimOrNull(groupPresentation).toLowerCase();
          ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ugly = idsDiffer(groupId, id1);
          // If_Then
          if ((ugly)) {
            // Sequence assign_var
            ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groupId = id1;
          }
          // A header is written only when the normalized id changes. Values with different
          // identity but the same lower-cased text stay under the header already printed.
          if (ugly) {
            // Sequence append html
            builderContext.appendIndent();
            builderContext.append("<dt class=\"rn-type\">");
            // The type presentation is HTML-escaped before output.
            builderContext.append(HtmlStringUtil.html(groupPresentation)); /* add_string */
            builderContext.append("</dt>");
            builderContext.appendNewLine();
          }
        }
        // Sequence append html
        builderContext.appendIndent();
        // Each issue becomes a dd that holds a child issue view rendered into the same builder
        // context.
        builderContext.append("<dd class=\"rn-list-item\">");
        // The child receives the issue together with the showDescription and showComments flags
        // set in onEnter.
        Map<String, Object> childTemplateParameters;
        childTemplateParameters = TemplateComponent.newParamsMap();
        // Sequence put_param
        childTemplateParameters.put("issue", issue);
        // Sequence put_param
        childTemplateParameters.put("showDescription", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
        // Sequence put_param
        childTemplateParameters.put("showComments", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "CustomReleaseNotesIssueView";
          // A child with this name from an earlier build is reused and given the new parameters; a
          // new child is created only when none exists.
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created with no parent and no name.
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("CustomReleaseNotesIssueView");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The child is registered under its template name so later builds can find it again.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }; /* add_component */
        // Writes the child's markup into the open dd.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</dd>");
        builderContext.appendNewLine();
        // Flushes after each issue, so output is pushed per issue instead of held until the end.
        builderContext.flush();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</dl>");
      builderContext.appendNewLine();
    } else {
      // Sequence append html
      builderContext.appendIndent();
      builderContext.append("<dl>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // For_Each
      for (final Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortedIssues()) {
        // If_Then
        count++;
        if (count > limit) {
          break;
        }
        // Sequence append html
        builderContext.appendIndent();
        builderContext.append("<dd class=\"rn-list-item\">");
        Map<String, Object> childTemplateParameters;
        childTemplateParameters = TemplateComponent.newParamsMap();
        // Sequence put_param
        childTemplateParameters.put("issue", issue);
        // Sequence put_param
        childTemplateParameters.put("showDescription", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
        // Sequence put_param
        childTemplateParameters.put("showComments", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "CustomReleaseNotesIssueView";
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("CustomReleaseNotesIssueView");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }; /* add_component */
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</dd>");
        builderContext.appendNewLine();
        builderContext.flush();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</dl>");
      builderContext.appendNewLine();
    }
    // If_Then
    if (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).count == 0) {
      // Sequence append html
      builderContext.appendIndent();
      // Written only when no issue was visited. With limit 0 and any matching issue, count becomes
      // 1, so the over-limit notice appears instead of this message.
      builderContext.append("<div class=\"nothing\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>");
      /* macro localizedMsgForTemplateContent */
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.No_issues_found", builderContext);
      builderContext.append("</h1>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // If_Then
    if (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).count > ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit) {
      // Content
      builderContext.appendIndent();
      // The over-limit case adds a script that shows the hidden top notice and also writes a
      // second notice at the bottom, after an hr.
      builderContext.appendNewLine(); // Block JS Content
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      // The widget id is emitted as an escaped JavaScript string literal inside the findGlobal
      // call.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "limitExceedMsg"))));
      builderContext.append("\", [])).show();");
      builderContext.appendNewLine();
      builderContext.endContentBlock(); // Block JS Content (End)
      // Sequence append html
      builderContext.appendIndent();
      builderContext.append("<hr/>");
      builderContext.appendNewLine();
      /* macro localizedMsgForTemplateContent */
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Only_the_first_{0}_issues_are_exported_due_to_the_Max_Issues_to_Export_setting_{1}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          builderContext.append(HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit));
          builderContext.append("</span>");
        }
      });
    }
    // Closes the outer div opened at the start of this method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Mirrors the two render loops to create or reuse one CustomReleaseNotesIssueView child per
   * issue, without markup. It has no limit check, so the grouped branch visits every issue the
   * query yields, while the flat branch is bounded by getSortedIssues at limit + 1.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // If_Then
    if (canGroupByType) {
      // For_Each
      for (final Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupedIssues()) {
        Map<String, Object> childTemplateParameters;
        childTemplateParameters = TemplateComponent.newParamsMap();
        // Sequence put_param
        childTemplateParameters.put("issue", issue);
        // Sequence put_param
        childTemplateParameters.put("showDescription", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
        // Sequence put_param
        childTemplateParameters.put("showComments", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "CustomReleaseNotesIssueView";
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          // Reuses the previous child of this name with fresh parameters, or creates a new one.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only when a current component exists.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // A detached child built only from its parameters.
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(childTemplateParameters);
        };/* add_component */
        // Recurses into the child's own component tree.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      // For_Each
      for (final Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortedIssues()) {
        Map<String, Object> childTemplateParameters;
        childTemplateParameters = TemplateComponent.newParamsMap();
        // Sequence put_param
        childTemplateParameters.put("issue", issue);
        // Sequence put_param
        childTemplateParameters.put("showDescription", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
        // Sequence put_param
        childTemplateParameters.put("showComments", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "CustomReleaseNotesIssueView";
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(childTemplateParameters);
        };/* add_component */
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Resolves the type field's id as an Issue association name and finds the entity type at the
   * other end. It then orders the key-sorted issues by that linked value's "name", keeping issues
   * of the same type next to each other for the header logic in renderTemplate.
   */
  private Iterable<Entity> getGroupedIssues() {
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(typePrototype, "AbstractCustomFieldPrototype")).getId(typePrototype);
    String issueClass = "Issue";
    String enumClass = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue").getAssociationEndMetaData(propertyName).getOppositeEntityMetaData().getType();
    return QueryOperations.<Entity>query(IssueService.getIssuesSortedByKey(requestBuilder.issues(), true), "Issue", new SortByLinkProperty(null, enumClass, "name", propertyName, true));
  }

  /**
   * Matches only the five exact names with the "[1]" suffix; for example, "enum[*]" or "Enum[1]"
   * returns false.
   */
  public boolean isSingleBundleFieldType(String name) {
    return "version[1]".equals(name) || "enum[1]".equals(name) || "build[1]".equals(name) || "ownedField[1]".equals(name) || "state[1]".equals(name);
  }

  /**
   * Takes limit + 1 so renderTemplate can tell the list was cut. With limit 100 and 250 matches,
   * 101 issues come back, and count reaches 101, which is greater than 100.
   */
  private Iterable<Entity> getSortedIssues() {
    return QueryOperations.<Entity>take(requestBuilder.sort().issues(), limit + 1);
  }

  /**
   * Null-safe inequality: two nulls count as equal, and null against a non-null value counts as
   * different.
   */
  private static boolean valuesDiffer(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

  /**
   * Returns null for null input and otherwise strips leading and trailing whitespace.
   */
  public static String trimOrNull(String s) {
    return s == null ? null : s.trim();
  }

  /**
   * Same null-safe inequality as valuesDiffer. Because groupId starts as null, the first non-null
   * id always counts as different and gets a header.
   */
  private static boolean idsDiffer(Object x, Object y) {
    return x != null ? !x.equals(y) : x != y;
  }
}
