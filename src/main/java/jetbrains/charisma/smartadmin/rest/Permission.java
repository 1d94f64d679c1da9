/*
 * Carries a permission's name and description as attributes of a permission element for XML or
 * JSON output. The eval methods return their arguments unchanged, so the constructor simply stores
 * both strings. It is a plain bean, separate from the security Permission enum that the resource
 * classes refer to by full name.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "permission")

@XmlType(name = "Permission")
public class Permission {
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "description")
    private String description;

    public Permission() {
    }

    public Permission(String name, String description) {
        this.name = evalName(name, description);
        this.description = evalDescription(name, description);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private String evalName(String name, String description) {
        return name;
    }

    private String evalDescription(String name, String description) {
        return description;
    }
}
