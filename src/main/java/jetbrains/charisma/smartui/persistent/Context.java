/*
 * Holds the state that parsing and command evaluation read about one selection of issues: the
 * selected issues, the projects derived from them, the folders in scope, and answers about
 * permissions, access, tags and reporters that are computed on first use. Most queries store their
 * answer in a field on first call, so the selection must be set before they run. setSelectedIssues
 * resets only the derived project set, and the other cached answers stay as they were. Access
 * checks use two caches, one keyed by operation for the whole selection and one keyed by project
 * and operation, and a successful whole-selection check also fills the per-project cache. The
 * current user and services are fetched from ServiceLocator at the point of use.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.OrderedEntitiesListener;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Context implements IContext {

    /**
     * Works as a set, not a stack: pushing the same folder twice and popping it once removes it
     * completely. The set is created on the first push.
     */
    private Set<Entity> enclosingIssueFolders;
    /**
     * Null means no selection was set, which differs from an empty selection: getSelectedProjects
     * then returns every project, and allSelectedIssues and isSelectedIssuesAccessible return
     * true.
     */
    private Iterable<Entity> selectedIssues;
    /**
     * Union of the tags of all selected issues, built on the first selectedIssuesContainTag call
     * and never rebuilt.
     */
    private Set<Entity> tagsOfSelectedIssues;
    /**
     * Access answer for the whole selection, keyed by operation. No setter clears it.
     */
    private Map<Operation, Boolean> cachedOperations;
    /**
     * Access answers keyed by project, then by operation. Both isSelectedIssuesAccessible
     * overloads fill it.
     */
    private Map<Entity, Map<Operation, Boolean>> cachedProjectOperations;
    /**
     * Keyed by the user id text joined to the permission key; see getCacheHandle.
     */
    private Map<String, Boolean> cachedPermissions;
    /**
     * Null until first computed, after which the answer is kept even if the selection changes.
     */
    private Boolean isReporterOfAllSelectedIssues;
    private Boolean isSelectedIssuesFromSameProject;
    /**
     * Derived lazily from selectedIssues, or set directly. It is reset by setSelectedIssues.
     */
    private Set<Entity> selectedProjects;
    private IContext.Activity activity;
    private Boolean canReadUsers = null;
    /**
     * Set together with contextProjects in setContextFolder. It stays null until a non-empty value
     * is given.
     */
    private Iterable<Entity> contextFolders;
    private List<Entity> contextProjects;
    private boolean quotedValue;
    private OrderedEntitiesListener orderedEntitiesListener;

    public Context() {
    }

    /**
     * The callback becomes the value of getOrderedIssuesListener. The no-arg constructor leaves it
     * null.
     */
    public Context(OrderedEntitiesListener numberOfOrderedCallback) {
        orderedEntitiesListener = numberOfOrderedCallback;
    }

    @Override
    public Iterable<Entity> getContextFolders() {
        return contextFolders;
    }

    /**
     * Ignores null or empty input and keeps any earlier folders and projects. Otherwise it
     * flattens each folder's query projects into one list. Two folders that share a project add
     * that project twice, and getPositiveProjectIds removes the duplicate.
     */
    public void setContextFolder(@Nullable final Iterable<Entity> contextFolders) {
        // A first element of null is treated as no folders.
        if (contextFolders == null || EntityOperations.equals(QueryOperations.getFirst(contextFolders), null)) {
            return;
        }
        this.contextFolders = contextFolders;
        // toListSequence materialises the projects here, so later reads do not query the folders
        // again.
        contextProjects = Sequence.fromIterable(contextFolders).translate(new ITranslator2<Entity, Entity>() {
            @Override
            public Iterable<Entity> translate(final Entity it) {
                return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(it, "IssueFolder")).getQueryProjects(it);
            }
        }).toListSequence();
    }

    /**
     * Three cases. With no selection set, the result is every Project entity. With a non-empty
     * selection, it is the distinct projects of those issues. With an empty selection, it is an
     * empty set. The result is copied into a HashSet and cached until the selection or the
     * projects are set again.
     */
    @NotNull
    public Set<Entity> getSelectedProjects() {
        if (selectedProjects == null) {
            Iterable<Entity> projects;
            if (selectedIssues == null) {
                projects = QueryOperations.queryGetAll("Project");
            } else if (!QueryOperations.isEmpty(selectedIssues)) {
                projects = QueryOperations.selectDistinct(selectedIssues, "project");
            } else {
                projects = SetSequence.fromSet(new HashSet<Entity>());
            }

            selectedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), projects);
        }

        return selectedProjects;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Set<EntityId> getPositiveProjectIds() {
        if (contextProjects == null) {
            return Collections.emptySet();
        }
        final Set<EntityId> result = new HashSet<EntityId>();
        for (Entity project : contextProjects) {
            result.add(project.getId());
        }
        return result;
    }

    public void setSelectedProjects(Iterable<Entity> selectedProjects) {
        this.selectedProjects = null;
        // Replaces the derived project set. A later setSelectedIssues discards this value.
        this.selectedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), selectedProjects);
    }

    @NotNull
    public Iterable<Entity> getSelectedIssues() {
        // Gives an empty Issue query instead of null so callers can iterate freely. Methods that
        // read the field directly still see null and treat it as "no selection".
        return selectedIssues == null ? QueryOperations.<Entity>empty("Issue") : selectedIssues;
    }

    public void setSelectedIssues(Iterable<Entity> selectedIssues) {
        // Clears the derived projects so they are recomputed from the new issues. The tag,
        // reporter, same-project and access caches are kept.
        this.selectedIssues = selectedIssues;
        this.selectedProjects = null;
    }

    public void setCurrentActivity(Activity activity) {
        this.activity = activity;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return activity;
    }

    public void pushEnclosingIssueFolder(Entity issueFolder) {
        if (enclosingIssueFolders == null) {
            enclosingIssueFolders = new HashSet<Entity>();
        }
        enclosingIssueFolders.add(issueFolder);
    }

    public void popEnclosingIssueFolder(Entity issueFolder) {
        if (enclosingIssueFolders != null) {
            enclosingIssueFolders.remove(issueFolder);
        }
    }

    /**
     * True only for an entity that has been pushed and not yet popped, and false before any push.
     */
    public boolean isEncloseByIssueFolder(Entity savedQuery) {
        return enclosingIssueFolders != null && enclosingIssueFolders.contains(savedQuery);
    }

    public boolean hasPermissionForSelectedIssuesProjects(Permission p) {
        return hasPermissionForSelectedIssuesProjects(p, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }

    /**
     * Checks the permission in each selected project and stops at the first denial. An empty
     * project set yields true. The answer is cached per user and permission, so a later change of
     * selection does not change it.
     */
    public boolean hasPermissionForSelectedIssuesProjects(Permission p, Entity u) {
        Boolean res = getCachedPermission(u, p);
        if (res == null) {
            res = true;
            for (Entity project : SetSequence.fromSet(getSelectedProjects())) {
                res = ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).hasPermission(p, project, u);
                if (!(res)) {
                    break;
                }
            }
            putCachedPermission(u, p, res);
        }
        return res;
    }

    private Boolean getCachedPermission(Entity user, Permission p) {
        if (cachedPermissions == null) {
            return null;
        }

        return MapSequence.fromMap(cachedPermissions).get(getCacheHandle(user, p));
    }

    /**
     * Joins the two parts with no separator. For example, an id printing as "1-2" and a key "X"
     * give "1-2X".
     */
    private String getCacheHandle(Entity user, Permission p) {
        return user.getId().toString() + p.getKey();
    }

    private void putCachedPermission(Entity user, Permission p, boolean res) {
        if (cachedPermissions == null) {
            cachedPermissions = MapSequence.fromMap(new HashMap<String, Boolean>());
        }
        MapSequence.fromMap(cachedPermissions).put(getCacheHandle(user, p), res);
    }

    /**
     * Applies the predicate to the derived project set. With no selection set, that set holds
     * every project. An empty set gives true.
     */
    public boolean allSelectedProjects(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> matches) {
        final Set<Entity> selectedProjects = getSelectedProjects();
        if (selectedProjects == null) {
            return true;
        } else {
            return SetSequence.fromSet(selectedProjects).all(matches);
        }
    }

    /**
     * Unlike allSelectedProjects, no selection at all returns true without testing anything.
     */
    public boolean allSelectedIssues(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> matches) {
        if (selectedIssues == null) {
            return true;
        } else {
            return Sequence.fromIterable(selectedIssues).all(matches);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Collection<Entity> getContextProjects() {
        return contextProjects;
    }

    /**
     * Computed once and kept, so later changes of selection are not reflected.
     */
    public boolean isSelectedIssuesFromSameProject() {
        if (isSelectedIssuesFromSameProject == null) {
            calculateIsSelectedIssuesFromSameProject();
        }
        return isSelectedIssuesFromSameProject;
    }

    /**
     * Fetches the current user once and compares it with each issue's reporter. A null selection
     * gives true through allSelectedIssues.
     */
    public boolean isReporterOfAllSelectedIssues() {
        if (isReporterOfAllSelectedIssues == null) {
            final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();

            isReporterOfAllSelectedIssues = allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
                @Override
                public Boolean invoke(Entity i) {
                    return EntityOperations.equals(AssociationSemantics.getToOne(i, "reporter"), user);
                }
            });

        }
        return isReporterOfAllSelectedIssues;
    }

    /**
     * Builds the tag set once from getSelectedIssues. An unset selection gives an empty set, so
     * the answer is false.
     */
    public boolean selectedIssuesContainTag(Entity tag) {
        if (tagsOfSelectedIssues == null) {
            calculateTagsOfSelectedIssues();
        }
        return tagsOfSelectedIssues.contains(tag);
    }

    /**
     * A null tag is refused. Otherwise the user needs READ access to the tag, and then either
     * UPDATE access to the tag itself or PRIVATE_UPDATE_ISSUE in every selected project.
     */
    public boolean canTagUntagSelectedIssues(Entity issueTag) {
        Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();

        if (EntityOperations.equals(issueTag, null)) {
            return false;
        }

        if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(issueTag, "WatchFolder")).isAccessible(Operation.READ, user, issueTag)) {
            if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(issueTag, "WatchFolder")).isAccessible(Operation.UPDATE, user, issueTag)) {
                return true;
            }

            if (hasPermissionForSelectedIssuesProjects(Permission.PRIVATE_UPDATE_ISSUE, user)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tags shared by several issues merge in the set.
     */
    private void calculateTagsOfSelectedIssues() {
        tagsOfSelectedIssues = SetSequence.fromSet(new HashSet<Entity>());
        for (Entity i : Sequence.fromIterable(getSelectedIssues())) {
            SetSequence.fromSet(tagsOfSelectedIssues).addSequence(Sequence.fromIterable(AssociationSemantics.getToMany(i, "tags")));
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private void calculateIsSelectedIssuesFromSameProject() {
        Entity p = null;
        if (selectedIssues != null) {
            for (Entity i : Sequence.fromIterable(selectedIssues)) {
                if (EntityOperations.equals(p, null)) {
                    p = AssociationSemantics.getToOne(i, "project");
                } else if (!(EntityOperations.equals(p, AssociationSemantics.getToOne(i, "project")))) {
                    isSelectedIssuesFromSameProject = false;
                    return;
                }
            }
        }

        isSelectedIssuesFromSameProject = true;
    }

    /**
     * Cached per operation. A null or empty selection counts as accessible. On success, each
     * project held in selectedProjects is also recorded as allowed for this operation, so the map
     * overload can reuse the answer.
     */
    public boolean isSelectedIssuesAccessible(Operation o) {
        Boolean res = getCachedOperation(o);
        if (res == null) {
            if (selectedIssues != null && !(QueryOperations.isEmpty(selectedIssues))) {

                res = isIssuesAccessible(selectedIssues, o);

            } else {
                res = true;
            }
            putCachedOperation(o, res);
            if (res) {
                // Reads the field rather than getSelectedProjects, so the projects marked are
                // those already derived or set.
                SetSequence.fromSet(selectedProjects).visitAll(new IVisitor<Entity>() {
                    @Override
                    public void visit(Entity it) {
                        putCachedOperation(it, o, true);
                    }
                });
            }
        }
        return res;
    }

    /**
     * Asks the issue security service about each issue for the current user and stops at the first
     * refusal. Empty input gives true.
     */
    private Boolean isIssuesAccessible(Iterable<Entity> issues, Operation o) {
        boolean res = true;
        Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        for (Entity i : Sequence.fromIterable(issues)) {
            if (!(((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(i, o, currentUser))) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Each selected project must have an entry in the map, or the result is false. Each project's
     * own selected issues are checked against its mapped operation, using and filling the
     * per-project cache. For example, with A mapped to READ and B to UPDATE, A's issues are
     * checked for READ and B's for UPDATE. The method returns false at the first failure, and an
     * empty project set gives true.
     */
    public boolean isSelectedIssuesAccessible(Map<Entity, Operation> operations) {
        boolean res = true;
        for (Entity project : SetSequence.fromSet(getSelectedProjects())) {
            if (!operations.containsKey(project)) {
                return false;
            }
            Operation op = operations.get(project);
            Boolean result = getCachedOperation(project, op);
            if (result == null) {
                // Narrows the selection to the issues whose project link equals this project.
                Iterable<Entity> projectIssues = QueryOperations.query(selectedIssues, "Issue", new LinkEqual("project", project));
                result = isIssuesAccessible(projectIssues, op);
                putCachedOperation(project, op, result);
            }
            res = res && result;
            if (!res) {
                return false;
            }
        }

        return res;
    }

    /**
     * Null means the answer is not yet known, which is distinct from a cached false.
     */
    public Boolean getCachedOperation(Entity project, Operation op) {
        if (cachedProjectOperations == null) {
            return null;
        }

        Map<Operation, Boolean> operations = MapSequence.fromMap(cachedProjectOperations).get(project);
        if (operations == null) {
            return null;
        } else {
            return operations.get(op);
        }
    }

    /**
     * Creates the outer and inner maps on demand and overwrites any earlier value.
     */
    public void putCachedOperation(Entity project, Operation op, boolean res) {
        if (cachedProjectOperations == null) {
            cachedProjectOperations = MapSequence.fromMap(new HashMap<Entity, Map<Operation, Boolean>>());
        }

        Map<Operation, Boolean> operations = MapSequence.fromMap(cachedProjectOperations).get(project);
        if (operations == null) {
            operations = MapSequence.fromMap(new HashMap<Operation, Boolean>());
            MapSequence.fromMap(cachedProjectOperations).put(project, operations);
        }

        MapSequence.fromMap(operations).put(op, res);
    }

    private Boolean getCachedOperation(Operation o) {
        if (cachedOperations == null) {
            return null;
        }

        return MapSequence.fromMap(cachedOperations).get(o);
    }

    private void putCachedOperation(Operation o, boolean res) {
        if (cachedOperations == null) {
            cachedOperations = MapSequence.fromMap(new HashMap<Operation, Boolean>());
        }
        MapSequence.fromMap(cachedOperations).put(o, res);
    }

    /**
     * Runs the function on each selected issue, or on none when no selection is set.
     */
    public void forEach(final _FunctionTypes._void_P1_E0<? super Entity> f) {
        Sequence.fromIterable(getSelectedIssues()).visitAll(new IVisitor<Entity>() {
            @Override
            public void visit(Entity it) {
                f.invoke(it);
            }
        });
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Iterable<Entity> getLinkedIssues(Entity linkPrototype, boolean outward) {
        Iterable<Entity> linkedIssues = null;
        for (Entity i : Sequence.fromIterable(getSelectedIssues())) {
            if (linkedIssues == null) {
                linkedIssues = getLinkedIssues(i, linkPrototype, outward);
            } else {
                linkedIssues = QueryOperations.intersect(linkedIssues, getLinkedIssues(i, linkPrototype, outward));
            }
        }
        return linkedIssues;
    }

    /**
     * A null prototype means links of any type. Otherwise the prototype and direction pick one
     * directed link.
     */
    private Iterable<Entity> getLinkedIssues(Entity issue, Entity linkPrototype, boolean outward) {
        if (EntityOperations.equals(linkPrototype, null)) {
            return IssueLinkPrototypeUtil.getAllLinkedIssues(issue);
        } else {
            return IssueLinkPrototypeUtil.getLinkedIssues(issue, new DirectedLink(linkPrototype, outward));
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean canReadUsers() {
        if (!(ServiceLocator.beanDefined("currentUser"))) {
            return true;
        }

        Boolean result = canReadUsers;
        if (result == null) {
            result = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_USER_BASIC, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
            canReadUsers = result;
        }

        return result;
    }

    /**
     * The current user's groups, loaded by the first isVisibleGroup call that gets past both early
     * checks.
     */
    private Set<Entity> cachedGroups;
    /**
     * The groups the visibility provider offers for this context, computed on first use.
     */
    private Set<Entity> cachedGroupsSuggestions;

    /**
     * A group is visible if it is the all-users group, if the user holds READ_USERGROUP, or if the
     * user belongs to it. Membership is read once and cached.
     */
    public boolean isVisibleGroup(Entity group) {
        if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
            return true;
        }

        if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_USERGROUP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
            return true;
        }

        if (cachedGroups == null) {
            cachedGroups = SetSequence.fromSetWithValues(new HashSet<Entity>(), ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getUserGroups(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
        }
        return QueryOperations.contains(cachedGroups, group);
    }

    /**
     * The all-users group always qualifies. Any other group must be among those the visibility
     * provider returns for this context.
     */
    public boolean canBeSetAsVisibleFor(Entity group) {
        if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
            return true;
        }

        if (cachedGroupsSuggestions == null) {
            cachedGroupsSuggestions = SetSequence.fromSetWithValues(new HashSet<Entity>(), ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getAllGroupsForVisibility(this));
        }

        return QueryOperations.contains(cachedGroupsSuggestions, group);
    }

    public boolean containsDrafts() {
        // only a single, not removed issue is checked for being a draft
        Iterator<Entity> iterator = Sequence.fromIterable(getSelectedIssues()).iterator();
        // An empty selection has no draft.
        if (!iterator.hasNext()) {
            return false;
        }

        Entity issue = iterator.next();

        // A second issue, or a removed one, gives false. The iterator is disposed here because it
        // was not run to its end.
        if (iterator.hasNext() || EntityOperations.isRemoved(issue)) {
            disposeIteratorIfNecessary(iterator);
            return false;
        }

        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue);
    }

    /**
     * Called where iteration stops before the end, as in containsDrafts.
     */
    private void disposeIteratorIfNecessary(Iterator iterator) {
        if (iterator instanceof EntityIteratorBase) {
            ((EntityIteratorBase) iterator).disposeIfShouldBe();
        }
    }

    public boolean isQuotedValue() {
        return quotedValue;
    }

    public void setQuotedValue(boolean value) {
        this.quotedValue = value;
    }

    public OrderedEntitiesListener getOrderedIssuesListener() {
        return orderedEntitiesListener;
    }

    /**
     * Returns the keys unchanged when the user may read users. Otherwise it drops the key held by
     * the userTreeKey bean, compared by identity, and returns the rest as a list.
     */
    public Iterable<PrefixIterableKey<?>> filterAloneValueKeys(Iterable<PrefixIterableKey<?>> keys) {
        if (canReadUsers()) {
            return keys;
        }
        return Sequence.fromIterable(keys).where(new IWhereFilter<PrefixIterableKey<?>>() {
            @Override
            public boolean accept(PrefixIterableKey<?> it) {
                return it != ServiceLocator.getBean("userTreeKey");
            }
        }).toListSequence();
    }
}
