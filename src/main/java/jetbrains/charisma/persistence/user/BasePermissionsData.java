/*
 * Builds a user's cache of which project custom fields they may read and write, indexed by field
 * prototype, bundle id and bundle entity. calculateProjectCustomFields walks each field of a
 * snapshot once and asks the abstract getProjectsForPermission which projects grant the field's
 * read and write permissions. Each permission name is resolved only once per run. The getters then
 * hand back the stored collections, or empty ones for unknown keys, so they return only empty
 * results until the calculation has run. Nothing in this class clears the maps.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

public abstract class BasePermissionsData {

    protected final Map<Entity, List<Entity>> readPermittedCustomFields = new HashMap<Entity, List<Entity>>();
    /**
     * Prototype to (project to operation of the field's read permission), recorded for every
     * snapshot field whether or not read access is granted.
     */
    protected Map<Entity, java.util.HashMap<Entity, Operation>> projectToReadOperation = new java.util.HashMap<Entity, java.util.HashMap<Entity, Operation>>();
    protected final Map<Entity, List<Entity>> writePermittedCustomFields = new HashMap<Entity, List<Entity>>();
    /**
     * Prototype to (project to operation of the write permission), recorded only for fields the
     * user may read (see the read branch), not for those it may write.
     */
    protected Map<Entity, java.util.HashMap<Entity, Operation>> projectToWriteOperation = new java.util.HashMap<Entity, java.util.HashMap<Entity, Operation>>();
    /**
     * Keyed by bundle id, while the prototype sets below are keyed by the bundle entity itself.
     */
    protected Map<EntityId, List<Entity>> bundleReadPermittedCustomFields = new HashMap<EntityId, List<Entity>>();
    protected Map<EntityId, List<Entity>> bundleWritePermittedCustomFields = new HashMap<EntityId, List<Entity>>();

    protected Map<Entity, Set<Entity>> bundleReadPermittedCustomFieldPrototypes = new HashMap<Entity, Set<Entity>>();

    protected Map<Entity, Set<Entity>> bundleWritePermittedCustomFieldPrototypes = new HashMap<Entity, Set<Entity>>();

    /**
     * Linked sets keep the snapshot's order and hold each field or prototype once, even when
     * several projects share a prototype.
     */
    protected final Set<Entity> allReadPermittedCustomFields = new LinkedHashSet<Entity>();
    protected final Set<Entity> allReadPermittedCustomFieldPrototypes = new LinkedHashSet<Entity>();
    protected final Set<Entity> allWritePermittedCustomFields = new LinkedHashSet<Entity>();
    protected final Set<Entity> allWritePermittedCustomFieldPrototypes = new LinkedHashSet<Entity>();

    /**
     * This getter and the three below return the internal sets themselves, not copies.
     */
    @SuppressWarnings("unchecked")
    public Set<Entity> getReadPermittedCustomFields() {
        return allReadPermittedCustomFields;
    }

    @SuppressWarnings("unchecked")
    public Set<Entity> getWritePermittedCustomFields() {
        return allWritePermittedCustomFields;
    }

    @SuppressWarnings("unchecked")
    public Set<Entity> getReadPermittedCustomFieldPrototypes() {
        return allReadPermittedCustomFieldPrototypes;
    }

    @SuppressWarnings("unchecked")
    public Set<Entity> getWritePermittedCustomFieldPrototypes() {
        return allWritePermittedCustomFieldPrototypes;
    }

    public List<Entity> getReadPermittedCustomFields(Entity prototype) {
        List<Entity> pcfs = readPermittedCustomFields.get(prototype);
        // castList returns Collections.emptyList() unchanged because it is a List, so an unknown
        // prototype yields the shared immutable empty list; the other getters follow the same
        // pattern with their own helpers.
        return pcfs == null ? castList(Collections.emptyList(), List.class) : pcfs;
    }

    public List<Entity> getWritePermittedCustomFields(Entity prototype) {
        List<Entity> pcfs = writePermittedCustomFields.get(prototype);
        return pcfs == null ? castWriteList(Collections.emptyList(), List.class) : pcfs;
    }

    public Map<Entity, Operation> getProjectsToReadOperation(Entity prototype) {
        Map<Entity, Operation> res = projectToReadOperation.get(prototype);
        return res == null ? castMap(Collections.emptyMap(), Map.class) : res;
    }

    public Map<Entity, Operation> getProjectsToWriteOperation(Entity prototype) {
        Map<Entity, Operation> res = projectToWriteOperation.get(prototype);
        return res == null ? castWriteMap(Collections.emptyMap(), Map.class) : res;
    }

    public List<Entity> getBundleReadPermittedCustomFields(EntityId bundleId) {
        List<Entity> pcfs = bundleReadPermittedCustomFields.get(bundleId);
        return pcfs == null ? castBundleList(Collections.emptyList(), List.class) : pcfs;
    }

    public List<Entity> getBundleWritePermittedCustomFields(EntityId bundleId) {
        List<Entity> pcfs = bundleWritePermittedCustomFields.get(bundleId);
        return pcfs == null ? castWriteBundleList(Collections.emptyList(), List.class) : pcfs;
    }

    public Set<Entity> getBundleReadPermittedCustomFieldPrototypes(Entity bundle) {
        Set<Entity> cfps = bundleReadPermittedCustomFieldPrototypes.get(bundle);
        return cfps == null ? castSet(Collections.emptySet(), Set.class) : cfps;
    }

    public Set<Entity> getBundleWritePermittedCustomFieldPrototypes(Entity bundle) {
        Set<Entity> cfps = bundleWritePermittedCustomFieldPrototypes.get(bundle);
        return cfps == null ? castWriteSet(Collections.emptySet(), Set.class) : cfps;
    }

    /**
     * Projects in which the user holds the given permission; a null result counts as no projects
     * on the write side, and on the read side it may be replaced by the create-issue projects.
     */
    protected abstract Set<Entity> getProjectsForPermission(Permission permission);

    protected void calculateProjectCustomFields(ProjectCustomFieldsSnapshot readPCFSnapshots) {

        // Fetched once up front because any non-private field also becomes readable in every
        // project where the user can create issues.
        Set<Entity> createIssueProjects = getProjectsForPermission(Permission.CREATE_ISSUE);

        // Per-run caches from permission name to project set, so each distinct name reaches
        // getProjectsForPermission only once.
        Map<String, Set<Entity>> readPermissionsToProject = new java.util.HashMap<String, Set<Entity>>(2);
        Map<String, Set<Entity>> writePermissionsToProject = new java.util.HashMap<String, Set<Entity>>(2);

        for (ProjectCustomFieldsSnapshot.Field pcf : readPCFSnapshots.projectCustomFields) {

            Entity prototype = pcf.prototype;
            Entity bundle = pcf.bundle;
            Entity project = pcf.project;

            Collection<Entity> readPermittedProjects = getReadPermittedProjects(readPermissionsToProject, pcf.isPrivate, createIssueProjects, pcf.readPermissionName);
            // Fields without a bundle skip the bundle-indexed maps but still enter the prototype
            // maps and the "all" sets.
            boolean hasBundle = !EntityOperations.equals(bundle, null);

            // Recorded before the read check, so the read-operation map covers unreadable fields
            // too.
            putProject(projectToReadOperation, pcf, pcf.readPermissionName);

            // Example: field in project P with read permission name R; it is listed if the user
            // holds R in P, or if the field is not private and the user can create issues in P.
            if (readPermittedProjects != null && readPermittedProjects.contains(project)) {
                putField(readPermittedCustomFields, prototype, pcf);
                putProject(projectToWriteOperation, pcf, pcf.writePermissionName);
                if (hasBundle) {
                    // The read branch takes the id from the snapshot, while the write branch asks
                    // the bundle entity for it.
                    EntityId bundleId = pcf.bundleId;

                    putField(bundleReadPermittedCustomFields, bundleId, pcf);

                    Set<Entity> protos = bundleReadPermittedCustomFieldPrototypes.get(bundle);
                    if (protos == null) {
                        protos = new HashSet<>();
                        bundleReadPermittedCustomFieldPrototypes.put(bundle, protos);
                    }
                    protos.add(prototype);
                }

                allReadPermittedCustomFields.add(pcf.projectCustomField);
                allReadPermittedCustomFieldPrototypes.add(prototype);
            }
            // The write check does not depend on the read result, so a field can land in the write
            // maps without being in the read maps.
            Set<Entity> writePermittedProjects = getWritePermittedProjects(writePermissionsToProject, pcf.writePermissionName);

            if (writePermittedProjects != null && writePermittedProjects.contains(project)) {
                putField(writePermittedCustomFields, prototype, pcf);

                if (hasBundle) {
                    EntityId bundleId = bundle.getId();

                    putField(bundleWritePermittedCustomFields, bundleId, pcf);

                    Set<Entity> protos = bundleWritePermittedCustomFieldPrototypes.get(bundle);
                    if (protos == null) {
                        protos = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
                        bundleWritePermittedCustomFieldPrototypes.put(bundle, protos);
                    }
                    protos.add(prototype);
                }

                allWritePermittedCustomFields.add(pcf.projectCustomField);
                allWritePermittedCustomFieldPrototypes.add(prototype);
            }
        }

    }

    /**
     * Permission.valueOf throws IllegalArgumentException for a name that is not a Permission
     * constant; a second entry for the same prototype and project overwrites the first.
     */
    private void putProject(Map<Entity, java.util.HashMap<Entity, Operation>> map,
                            ProjectCustomFieldsSnapshot.Field pcf, String permissionName) {
        java.util.HashMap<Entity, Operation> projects = map.get(pcf.prototype);
        if (projects == null) {
            projects = new java.util.HashMap<Entity, Operation>(1);
            map.put(pcf.prototype, projects);
        }
        projects.put(pcf.project, Permission.valueOf(permissionName).getOperation());
    }

    /**
     * Creates each list lazily with capacity 1, since most keys hold few fields, then appends;
     * repeated calls for one key and field add it again.
     */
    private <T> void putField(Map<T, List<Entity>> map, T key,
                              ProjectCustomFieldsSnapshot.Field pcf) {
        List<Entity> fields = map.get(key);
        if (fields == null) {
            fields = new ArrayList<Entity>(1);
            map.put(key, fields);
        }
        fields.add(pcf.projectCustomField);
    }

    private Set<Entity> getWritePermittedProjects(Map<String, Set<Entity>> writePermissionsToProject, String writePermissionName) {
        Set<Entity> writePermittedProjects;
        // containsKey rather than a null test, so a null answer is cached too and not asked for
        // again.
        if (writePermissionsToProject.containsKey(writePermissionName)) {
            writePermittedProjects = writePermissionsToProject.get(writePermissionName);
        } else {
            writePermittedProjects = getProjectsForPermission(Enum.valueOf(Permission.class, writePermissionName));
            writePermissionsToProject.put(writePermissionName, writePermittedProjects);
        }
        return writePermittedProjects;
    }

    private Set<Entity> getReadPermittedProjects(Map<String, Set<Entity>> readPermissionsToProject, Boolean isPrivate,
                                                 Set<Entity> createIssueProjects, String readPermissionName) {
        Set<Entity> readPermittedProjects;
        // The cache is keyed only by name, so the isPrivate flag of the first field seen with a
        // given read permission decides the merge for every later field with that name.
        if (readPermissionsToProject.containsKey(readPermissionName)) {
            readPermittedProjects = readPermissionsToProject.get(readPermissionName);
        } else {
            readPermittedProjects = getProjectsForPermission(Enum.valueOf(Permission.class, readPermissionName));

            if (!isPrivate && createIssueProjects != null) {
                if (readPermittedProjects == null) {
                    // With no direct grant the create-issue set itself is cached and shared
                    // between names.
                    readPermittedProjects = createIssueProjects;
                } else {
                    // Copies before merging, so the set returned by getProjectsForPermission is
                    // left untouched.
                    readPermittedProjects = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>(readPermittedProjects);
                    readPermittedProjects.addAll(createIssueProjects);
                }
            }
            readPermissionsToProject.put(readPermissionName, readPermittedProjects);
        }
        return readPermittedProjects;
    }

    /**
     * Each helper returns the object cast to the type when it is an instance of it, else null; the
     * empty collections passed above always match, so the getters never get null from them.
     */
    private static <T> T castList(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
    private static <T> T castWriteList(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
    private static <T> T castMap(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
    private static <T> T castWriteMap(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
    private static <T> T castBundleList(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
    private static <T> T castWriteBundleList(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
    private static <T> T castSet(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
    private static <T> T castWriteSet(Object o, Class<T> type){ return type.isInstance(o) ? (T)o : null;}
}
