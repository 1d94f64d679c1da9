/*
 * Serves a read-only list of service and system users, sorted by login, to logged-in callers
 * holding READ_USER.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/systemuser")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class Admin_systemuserResource implements Resource {

    public Admin_systemuserResource() {
    }

    // Loads every User, keeps those for which isService or isSystem is true, sorts them by login
    // ascending and wraps each in a SystemUserBean. The filter runs in memory over all users
    // rather than as a store query, and unlike the user listing there is no paging, so the whole
    // matching set is returned.
    @GET

    public List<SystemUserBean> get() {
        IsLoggedInSecurityConstraint.check();

        RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_USER, null);

        ((Entity) ServiceLocator.getBean("deletedUser")).hashCode();
        return ListSequence.fromListWithValues(new ArrayList<SystemUserBean>(), Sequence.fromIterable(QueryOperations.query(Sequence.fromIterable(QueryOperations.queryGetAll("User")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                // A user that is both a service and a system user appears once, since the test is
                // a single or per entity.
                return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isService(it) || ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isSystem(it);
            }
        }), "User", new SortByProperty(null, "login", true))).select(new ISelector<Entity, SystemUserBean>() {
            public SystemUserBean select(Entity u) {
                return new SystemUserBean(u);
            }
        }));
    }
}
