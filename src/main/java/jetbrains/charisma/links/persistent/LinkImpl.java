/*
 * Concrete Link backed by a link prototype entity. It hands unlinking and role names to the
 * IssueLinkPrototype persistent class and builds a textual id from the association name and both
 * issue ids. Equality covers both ends, the prototype and the direction.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LinkImpl extends Link {

    public LinkImpl(Entity linkPrototype, Entity from, Entity to, boolean outward) {
        super(from, to, outward);
        this.prototype = linkPrototype;
    }

    /**
     * Passes the direction-normalized source and target, so unlinking works the same whichever end
     * the link was reached from.
     */
    public void unlink() {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(this.prototype, "IssueLinkPrototype")).unlink(getLinkSource(), getLinkTarget(), this.prototype);
    }

    public String getId() {
        // Produces associationName__from_to, with the association name chosen by the outward flag
        // and both issues converted by the typeConvertManager bean; viewing the link from the
        // other issue swaps the two ids.
        return ((AbstractIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(this.prototype, "AbstractIssueLinkPrototype")).getAssociationName(getOutward(), this.prototype) + "__" + ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(getFrom()) + "_" + ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(getTo());
    }

    public String getLinkTypeName() {
        return (String) PrimitiveAssociationSemantics.get(this.prototype, "name", String.class, null);
    }

    public String getLinkOutwardRole() {
        return  ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(this.prototype, "IssueLinkPrototype")).getRoleName(true, this.prototype);
    }

    public String getLinkInwardRole() {
        return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(this.prototype, "IssueLinkPrototype")).getRoleName(false, this.prototype);
    }

    public Entity getPrototype() {
        return this.prototype;
    }

    private Entity prototype;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof LinkImpl)) return false;

        LinkImpl that = (LinkImpl) object;

        // For each of the three references, null matches only null; otherwise the values are
        // compared with equals.
        return equalOrBothNullFrom(this.getFrom(), that.getFrom())
                && equalOrBothNullTo(this.getTo(), that.getTo())
                && equalOrBothNullPrototype(this.prototype, that.prototype)
                && this.getOutward() == that.getOutward();
    }

    @Override
    public int hashCode() {
        // XOR of the parts: swapping from and to leaves the hash unchanged, which equals still
        // tells apart; equal objects have equal parts, so the hash stays consistent with equals.
        return this.getFrom().hashCode()
                ^ this.getTo().hashCode()
                ^ this.prototype.hashCode()
                ^ Boolean.valueOf(this.getOutward()).hashCode();
    }

    private static boolean equalOrBothNullFrom(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean equalOrBothNullTo(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean equalOrBothNullPrototype(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
