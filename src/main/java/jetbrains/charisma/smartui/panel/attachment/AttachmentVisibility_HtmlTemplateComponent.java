/*
 * Renders an attachment's visibility selector: a labelled block whose link text names the users
 * and groups allowed to see the attachment, plus a bound combobox for changing that set. The only
 * shared state is usersAndGroups, a mix of User and UserGroup entities. onEnter calls reset, which
 * loads it from the attachment's permittedUser and permittedGroup links. renderTemplate reads it
 * through getUsers and getUserGroups and registers it as the combobox's bound input, so posted
 * values are written back into it. The combobox's Load event calls getupdAttPermittedGroupData for
 * a page of candidates as JavaScript, and its change event re-renders the template.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachmentVisibility_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Holds User and UserGroup entities in one sequence; it is null until reset runs or a
   * bound-value populator assigns posted values to it.
   */
  private Iterable<Entity> usersAndGroups;

  public AttachmentVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "AttachmentVisibility" with no controller or parent; the other
   * constructors pass the controller, parent, name and parameters given to them straight to
   * TemplateComponent.
   */
  public AttachmentVisibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentVisibility", templateParameters);
  }

  public AttachmentVisibility_HtmlTemplateComponent() {
    super(null, null, "AttachmentVisibility");
  }

  @Override
  protected void initEventHandlers() {
    // A change of the combobox selection re-renders this template, targeting the refresh element
    // id set in renderTemplate, so the link text shows the new set.
    addEventHandler(new TemplateEventHandler(getWidget("updAttPermittedGroup").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
Widget.addCommandResponseSafe(AttachmentVisibility_HtmlTemplateComponent.this, HtmlTemplate.refresh(AttachmentVisibility_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("updAttPermittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The typed prefix and paging offset come from event parameters and either may be null;
        // getupdAttPermittedGroupData treats them as "" and 0, and its JavaScript text is sent
        // back as an eval response.
        String data = getupdAttPermittedGroupData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Each entry reloads the selection from the attachment's stored permissions, replacing whatever
   * usersAndGroups held before.
   */
  protected void onEnter() {reset();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter lookup takes the full labelled input name of attachVisibility as its
    // fallback; setting it as the refresh element id is what lets HtmlTemplate.refresh target this
    // block.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachVisibility"));
    setRefreshElementId(id);

    // If tryRenderHidden reports that it handled rendering, no markup is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachVisibility"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachVisibility"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updAttPermittedGroupLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroupLabel"))));
          builderContext.append("\"");

          builderContext.append(" for=\"");
          // The label's for attribute names the combobox element's id.
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup")));
          builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpdateAttachmentDialog.Visible_for_Group", builderContext);
          builderContext.append("</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The onclick handler body is written with indents and newlines inside the attribute
          // value, before the closing quote at the next append.
          builderContext.append("<div class=\"regCC\" onclick=\"");
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("return regMBC2(this, event);");
builderContext.appendNewLine();
          builderContext.appendNewLine();
          
          builderContext.append("\">");
          builderContext.appendNewLine();
            builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedAttachmentAnchor"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedAttachmentAnchor"))));
              builderContext.append("\"");
              builderContext.append(" href=\"javascript:void(0)\">");
                // The link text is built from the UserGroup and User subsets of usersAndGroups and
                // HTML-escaped; entities of any other type in the field are left out of it.
                builderContext.append(HtmlStringUtil.html(VisibilityGroupsProvider.getVisibilityPresentation(((AttachmentVisibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserGroups(), ((AttachmentVisibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsers())));
              builderContext.append("</a>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
// Binds usersAndGroups to the request parameter named by the combobox's full input name; on a post
// the populator writes the parameter's entities back into the field, and the returned value
// supplies _valueId below.
Iterable<Entity> value = (Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((AttachmentVisibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).usersAndGroups, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<Iterable<Entity>> __bv = _bv;
                  ((AttachmentVisibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).usersAndGroups = __bv.getParameterValues(Entity.class);
                }
              }),ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"), true), true);
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updAttPermittedGroup"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"))));
              builderContext.append("\"");
              builderContext.append(" class=\"combobox bind hide-visibility-combobox\" style=\"position: fixed\" customClass=\"hide-visibility-combobox\" _valueId=\"");
              // _valueId carries the bound selection converted to a string and HTML-escaped, so
              // the client widget starts from the current set.
              builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
              builderContext.append("\" showMoreOnEmpty=\"true\" showMore=\"");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UI.Type_to_find_more_items")));
              builderContext.append("\"></div>");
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
   * Keeps only entities that are instances of User, in the order they have in usersAndGroups.
   */
  public Iterable<Entity> getUsers() {
    return Sequence.fromIterable(((Iterable<Entity>) usersAndGroups)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(it, "User");
      }
    });
  }

  /**
   * Keeps only entities that are instances of UserGroup, the counterpart of getUsers.
   */
  public Iterable<Entity> getUserGroups() {
    return Sequence.fromIterable(((Iterable<Entity>) usersAndGroups)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(it, "UserGroup");
      }
    });
  }

  /**
   * Expects an "attachment" template parameter holding an Entity; permitted users come before
   * permitted groups in the concatenated result.
   */
  public void reset() {
    usersAndGroups = QueryOperations.concat(AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("attachment")), "permittedUser"), AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("attachment")), "permittedGroup"));
  }

  /**
   * Builds a JavaScript snippet that declares an options array a, an array checked of selected
   * ids, and then calls update on the combobox widget with the count, page size and a flag saying
   * whether the count is exact.
   */
  public String getupdAttPermittedGroupData(String prefix, Integer skip) {
    // Candidates come sorted from the visibility options provider, which is given the current
    // selection, the "issue" template parameter and the prefix, with a null prefix passed as "".
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getSortedGroupsAndUsersForVisibility(usersAndGroups, ((Entity)getTemplateParameters().get("issue")), prefix);
      }
    }.invoke(((prefix == null ? "" : prefix)));
    final boolean remote = true;
    // Page size, used both to cap the emitted options and as an argument of the client update
    // call.
    final int step = 15;
    // Mutable wrappers let the builder closure record the emitted count and exactness, which are
    // read later when the update call is written.
    final Wrappers._int size = new Wrappers._int(0);
    final Wrappers._boolean exactSize = new Wrappers._boolean(true);

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.appendIndent();
builderContext.append("var a = [");
        {
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity it) {
              return VisibilityGroupsProvider.getElementPresentation(it);
            }
          };
          int count = 0;
          // one extra record tells whether more items are available
          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, (skip == null ? 0 : skip)), step+1)).iterator();
          // With sixteen records taken, fifteen are emitted and one is left, so hasNext is true
          // and exactSize becomes false; with ten taken, size is 10 and exactSize stays true.
          while (iter.hasNext() && count < step) {
            count++;
            Entity r = iter.next();
            String v = renderer.invoke(r);
            
            // The first flag puts commas only between entries, never before the first one.
            if (!(first)) {
builderContext.append(",");
            } else {
              first = false;
            }
builderContext.append("{text: \"");
// Text and id are escaped with JsStringUtil.stringLiteral before going inside the double quotes;
// the id is the type converter's string form of the entity, the same form used in the checked
// array.
builderContext.append(JsStringUtil.stringLiteral(v));
builderContext.append("\", id: \"");
builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
builderContext.append("\"}");
          }
          size.value = count;
          if (iter.hasNext()) {
            exactSize.value = false;
          }
        }
builderContext.append("];");
builderContext.appendNewLine();

        builderContext.appendIndent();
builderContext.append("var checked = [");
        {
          boolean first = true;
// Registers the same binding on usersAndGroups as renderTemplate, so checked lists the ids of the
// current selection, taken after any posted value has been populated into the field.
Iterable<Entity> checkedItems = (Iterable<Entity>)InputUtil.toSequence((Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(usersAndGroups, new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> __bv = _bv;
                usersAndGroups = __bv.getParameterValues(Entity.class);
              }
            }),ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"), true), true));
          for (Entity item : Sequence.fromIterable(checkedItems)) {
            
            if (!(first)) {
builderContext.append(",");
            } else {
              first = false;
            }
builderContext.append("\"");
builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item)));
builderContext.append("\"");
          }
        }
builderContext.append("];");
builderContext.appendNewLine();

        builderContext.appendIndent();
// For a full page with more records left, this emits findGlobal with the widget id, then update(a,
// checked, 15, undefined, undefined, true, 15, false).
builderContext.append("cr.findGlobal(\"");
builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "updAttPermittedGroup"))));
builderContext.append("\", []).update(a, checked, ");
builderContext.append(String.valueOf(size.value));
builderContext.append(", undefined, undefined, true, ");
builderContext.append(String.valueOf(step));
builderContext.append(", ");
builderContext.append(String.valueOf(exactSize.value));
builderContext.append(")");

        builderContext.append(";");
builderContext.appendNewLine();
builderContext.appendNewLine();

      }
    }, false, this);
    return data;
  }

}
