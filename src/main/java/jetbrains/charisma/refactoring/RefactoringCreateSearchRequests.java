/*
 * Refactoring that gives users a SearchRequest, one packet at a time. It passes doUnit a message
 * format with a count and a packet function. Each packet takes up to packetSize users who own no
 * SearchRequest. It constructs one for each of those users whose searchRequest link is empty. It
 * returns how many users it handled, leaving out a guest user. After doUnit returns, the
 * refactoring is recorded as applied in the application metadata.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateSearchRequests extends Refactoring {
    public RefactoringCreateSearchRequests() {
        super();
    }

    public void apply(final Entity appMetaData) {
        doUnit("Inited %d SearchRequests", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer packetSize) {
                // Users are excluded when they appear as owner of any SearchRequest. The packet is
                // copied into a list, so the loop and the later size count see the same users.
                Iterable<Entity> users = Sequence.fromIterable(QueryOperations.take(QueryOperations.exclude(UserImpl.all(), QueryOperations.selectDistinct(QueryOperations.queryGetAll("SearchRequest"), "owner")), packetSize)).toListSequence();
                boolean guestProcessed = false;
                for (Entity user : Sequence.fromIterable(users)) {
                    // create SR if not exist
                    if (EntityOperations.equals(AssociationSemantics.getToOne(user, "searchRequest"), null)) {
                        SearchRequestImpl.constructor(user);
                    }
                    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
                        guestProcessed = true;
                    }
                }
                int result = QueryOperations.getSize(users);
                // Example: a packet of 5 users that includes the guest returns 4. Without the
                // guest it returns 5.
                return (guestProcessed ?
                        result - 1
                        :
                        result
                );
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), appMetaData);
    }
}
