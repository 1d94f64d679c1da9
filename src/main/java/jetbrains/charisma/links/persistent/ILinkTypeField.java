/*
 * Declares one accessor for the DirectedLink a link-type field refers to.
 */
package jetbrains.charisma.links.persistent;

public interface ILinkTypeField {
    DirectedLink getLink();
}
