/*
 * Builds the project element for XML or JSON output from a project entity. The entity constructor
 * fills each field once through its eval method, and the getters return those stored values. The
 * no-argument constructor exists for JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(name = "project")

@XmlType(name = "ProjectBean")
public class ProjectBean {
    @XmlAttribute(name = "name")
    private String name;
    /**
     * id carries the project's shortName, the key EntityGetterUtil.getProject matches on and the
     * key of each project map built for user roles in AdminUserResource.
     */
    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "description")
    private String description;
    @XmlAttribute(name = "archived")
    private boolean archived;
    /**
     * lead holds the leader's login, not a full name.
     */
    @XmlAttribute(name = "lead")
    private String lead;
    @XmlAttribute(name = "startingNumber")
    private String startingNumber;
    @XmlAttribute(name = "assigneesUrl")
    private String assigneesUrl;
    @XmlAttribute(name = "subsystemsUrl")
    private String subsystemsUrl;
    @XmlAttribute(name = "buildsUrl")
    private String buildsUrl;
    @XmlAttribute(name = "versionsUrl")
    private String versionsUrl;

    public ProjectBean() {
    }

    public ProjectBean(Entity project) {
        this.name = evalName(project);
        this.id = evalId(project);
        this.description = evalDescription(project);
        this.archived = evalArchived(project);
        this.lead = evalLead(project);
        this.startingNumber = evalStartingNumber(project);
        this.assigneesUrl = evalAssigneesUrl(project);
        this.subsystemsUrl = evalSubsystemsUrl(project);
        this.buildsUrl = evalBuildsUrl(project);
        this.versionsUrl = evalVersionsUrl(project);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean getArchived() {
        return archived;
    }

    public String getLead() {
        return lead;
    }

    public String getStartingNumber() {
        return startingNumber;
    }

    public String getAssigneesUrl() {
        return assigneesUrl;
    }

    public String getSubsystemsUrl() {
        return subsystemsUrl;
    }

    public String getBuildsUrl() {
        return buildsUrl;
    }

    public String getVersionsUrl() {
        return versionsUrl;
    }

    /**
     * A project with no name gets IssueFolderImpl.getNullName() instead of null.
     */
    private String evalName(Entity project) {
        return PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
    }

    private String evalId(Entity project) {
        return PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    }

    private String evalDescription(Entity project) {
        return PrimitiveAssociationSemantics.get(project, "description", String.class, null);
    }

    private boolean evalArchived(Entity project) {
        return PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null);
    }

    /**
     * Follows the leader link and reads its login, so a project led by the user jdoe gives
     * lead="jdoe"; when no login is found the value is "<no user>".
     */
    private String evalLead(Entity project) {
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(project, "leader"), "login", String.class, "<no user>");
    }

    private String evalStartingNumber(Entity project) {
        return null;
    }

    private String evalAssigneesUrl(Entity project) {
        return null;
    }

    private String evalSubsystemsUrl(Entity project) {
        return null;
    }

    private String evalBuildsUrl(Entity project) {
        return null;
    }

    private String evalVersionsUrl(Entity project) {
        return null;
    }
}
