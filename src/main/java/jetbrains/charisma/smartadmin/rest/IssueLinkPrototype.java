/*
 * Builds the issueLinkType element for XML or JSON output from an issue link type entity. The
 * entity constructor copies each value once into a field through its eval method, and the getters
 * return those copies, so later changes to the entity are not reflected. The no-argument
 * constructor is there for JAXB, which needs one to create instances.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "issueLinkType")

@XmlType(name = "IssueLinkPrototype")
public class IssueLinkPrototype {
    @XmlAttribute(name = "name")
    private String name;
    /**
     * Holds the entity converted to text by the typeConvertManager bean, not a stored property.
     */
    @XmlAttribute(name = "prototype")
    private String prototype;
    /**
     * outwardName carries the sourceToTarget property and inwardName the targetToSource property.
     */
    @XmlAttribute(name = "outwardName")
    private String outwardName;
    @XmlAttribute(name = "inwardName")
    private String inwardName;
    @XmlAttribute(name = "directed")
    private boolean directed;
    @XmlAttribute(name = "aggregation")
    private boolean aggregation;
    /**
     * readOnly is not stored on the entity; it is computed by
     * IssueLinkPrototypeImpl.isProtectedFromEdit.
     */
    @XmlAttribute(name = "readOnly")
    private boolean readOnly;

    public IssueLinkPrototype() {
    }

    /**
     * Each eval method reads from the entity independently of the others, so the order of these
     * assignments does not matter.
     */
    public IssueLinkPrototype(Entity issueLinkPrototype) {
        this.name = evalName(issueLinkPrototype);
        this.prototype = evalPrototype(issueLinkPrototype);
        this.outwardName = evalOutwardName(issueLinkPrototype);
        this.inwardName = evalInwardName(issueLinkPrototype);
        this.directed = evalDirected(issueLinkPrototype);
        this.aggregation = evalAggregation(issueLinkPrototype);
        this.readOnly = evalReadOnly(issueLinkPrototype);
    }

    public String getName() {
        return name;
    }

    public String getPrototype() {
        return prototype;
    }

    public String getOutwardName() {
        return outwardName;
    }

    public String getInwardName() {
        return inwardName;
    }

    public boolean getDirected() {
        return directed;
    }

    public boolean getAggregation() {
        return aggregation;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    private String evalName(Entity issueLinkPrototype) {
        return PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null);
    }

    private String evalPrototype(Entity issueLinkPrototype) {
        return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLinkPrototype);
    }

    private String evalOutwardName(Entity issueLinkPrototype) {
        return PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null);
    }

    private String evalInwardName(Entity issueLinkPrototype) {
        return PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null);
    }

    private boolean evalDirected(Entity issueLinkPrototype) {
        return PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null);
    }

    private boolean evalAggregation(Entity issueLinkPrototype) {
        return PrimitiveAssociationSemantics.get(issueLinkPrototype, "aggregation", Boolean.class, null);
    }

    private boolean evalReadOnly(Entity issueLinkPrototype) {
        return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).isProtectedFromEdit(issueLinkPrototype);
    }
}
