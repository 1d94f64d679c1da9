/*
 * Renders an issue's comments title as a child component, but only when the predefined comments
 * field is visible to the current user. onEnter first fills in false defaults for the
 * commentsExpanded and readOnlyMode parameters. renderTemplate and doBuildComponentTree then take
 * the same steps: they copy the issue, those two flags and a listView of true into a fresh map for
 * an IssueCommentsTitle_HtmlTemplateComponent child named "ct". That child is reused from the
 * previous build when the context still holds one, or created otherwise, then registered under the
 * current component. Finally the child is either rendered with buildTemplateComponent or built
 * into the tree with buildComponentTree.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.comments.IssueCommentsTitle_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;

import webr.framework.textBuilder.TBuilderContext;

public class IssueCommentsToggler_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Each constructor passes null to the superclass for whichever of controller or parent it does
     * not take.
     */
    public IssueCommentsToggler_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public IssueCommentsToggler_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public IssueCommentsToggler_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public IssueCommentsToggler_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Without a name argument, the template name is fixed to "IssueCommentsToggler".
     */
    public IssueCommentsToggler_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "IssueCommentsToggler", templateParameters);
    }

    public IssueCommentsToggler_HtmlTemplateComponent() {
        super(null, null, "IssueCommentsToggler");
    }

    @Override
    protected void onEnter() {
        // Only missing entries get defaults, so a value the caller passed, such as true, is kept,
        // and the child later receives false rather than null when the caller passed nothing.
        if (this.getTemplateParameters().get("commentsExpanded") == null) {
            this.getTemplateParameters().put("commentsExpanded", false);
        }
        if (this.getTemplateParameters().get("readOnlyMode") == null) {
            this.getTemplateParameters().put("readOnlyMode", false);
        }
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        {
            // Both beans are looked up on every render; when the comments field is hidden from the
            // current user, no child is created, added or rendered.
            if (((IField) ServiceLocator.getBean("predefinedFieldComments")).isVisible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
                Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                // Values are read from the builder context's current component rather than from
                // this, and listView is always true for this child.
                childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                childTemplateParameters.put("listView", true);
                childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
                childTemplateParameters.put("readOnlyMode", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode"));

                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                    String childTemplateName = "ct";
                    // A child with the same name kept from the previous build is reused and only
                    // its parameters are replaced, so the same instance lives on across
                    // re-renders.
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                        childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    } else {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                } else {
                    // With no current component, the child is created detached, with no
                    // controller, parent or name.
                    childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                }

                // The ref name "ct" is set in both branches, including on a reused child.
                childTemplateComponent.setRefName("ct");

                TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent_1 != null) {
                    // The child is registered under its own template name, which is "ct" when it
                    // was created above; a reused child keeps whatever name it already had.
                    currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }

                // The child's output is written here, inside this component's output.
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
        }
    }

    @Override
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        {
            // This is the same visibility gate as in rendering, so a hidden comments field adds no
            // child to the tree either.
            if (((IField) ServiceLocator.getBean("predefinedFieldComments")).isVisible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
                Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                childTemplateParameters.put("listView", true);
                childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
                childTemplateParameters.put("readOnlyMode", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode"));

                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                    String childTemplateName = "ct";
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent != null) {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    } else {
                        childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    }
                    // Unlike renderTemplate, the child is attached inside the non-null branch
                    // itself, and setRefName is not called on this path.
                    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                } else {
                    // The detached case uses the one-argument constructor, whereas renderTemplate
                    // uses the four-argument one with nulls.
                    childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(childTemplateParameters);
                }

                TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }
        }
    }


}
