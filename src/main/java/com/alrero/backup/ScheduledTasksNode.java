/*
 * Saves the vCenter scheduled tasks and recreates them on restore, settling name clashes through
 * the helper. applyConfig sorts the live tasks by name and wraps each task's info in a
 * ScheduledTaskSerializer. writeTo stores a short count followed by each entry, and readConfig
 * reads the count and deserializes that many entries. applyEntity skips broken or Unknown entries
 * and compares each remaining one with the first server task of the same name. It then creates the
 * task on a managed entity, a profile or the StorageResourceManager, depending on the entry's
 * kind. parentPath comes from the entity id, and equality compares checksums.
 */
package com.alrero.backup;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ScheduledTaskInfo;
import com.vmware.vim25.ScheduledTaskSpec;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ScheduledTask;
import com.vmware.vim25.mo.ScheduledTaskManager;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ScheduledTasksNode extends ManagedEntityConfig<ManagedEntity> {

    private static final VmwareObjectType category = VmwareObjectType.VCenterScheduledTasks;
    /**
     * Null when nothing was captured or the stored count was zero or less. When captured live, the
     * entries are ordered by task name.
     */
    private ScheduledTaskSerializer[] taskEntries = null;
    private String parentPath;

    private ScheduledTasksNode(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        this(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        // Assigned before initialize(info), so it already holds its value during that call.
        this.parentPath = parentPath;
        this.initialize(info);
    }

    ScheduledTasksNode(VmInventoryHelper helper, short flags, int id, int size, String name, byte[] data) {
        super(helper, flags, id, size, name, data);
    }

    public static ScheduledTasksNode fromConfig(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        // Returns null when helper or info is null.
        return helper != null && info != null ? new ScheduledTasksNode(helper, info, parentPath) : null;
    }

    @Override
    public final VmwareObjectType getEntityType() {
        return category;
    }

    @Override
    public final String getParentName() {
        return InventoryType.VCenterScheduledTasks.toString();
    }

    @Override
    public final String getSearchPath() {
        return "";
    }

    @Override
    public final ManagedEntity getEntity2() {
        return null;
    }

    @Override
    public final ManagedEntity findEntity() {
        return this.getServiceInstance().getRootFolder();
    }

    @Override
    public final boolean matchesEntity(ManagedEntity entity) {
        // The entity argument plays no part. The node stores itself into a fresh VMHostInfo,
        // rebuilds itself and compares by checksum, and exceptions count as no match.
        try {
            VMHostInfo info = VMHostInfo.create();
            this.storeTo(info);
            ScheduledTasksNode node = fromConfig(this.getHelper(), info, this.parentPath);
            return this.equals(node);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected final ArrayList<ManagedEntityConfig> getChildren(boolean deep) {
        return null;
    }

    @Override
    public final boolean isSupported() {
        return false;
    }

    @Override
    public final boolean isSynced() {
        return true;
    }

    @Override
    public final boolean applyEntity(ManagedEntity entity, boolean apply, boolean force) {
        try {
            if (!apply) {
                return true;
            }

            ScheduledTaskManager manager = this.getServiceInstance().getScheduledTaskManager();
            // A missing ScheduledTaskManager or an empty store is treated as success, with nothing
            // created.
            if (manager == null) {
                return true;
            }

            if (this.taskEntries == null) {
                return true;
            }

            ScheduledTaskSerializer[] entries = this.taskEntries;
            int count = entries.length;

            for (int i = 0; i < count; ++i) {
                ScheduledTaskSerializer entry = entries[i];
                // An invalid entry is not created. It is logged as "brokenLink" under its spec
                // name, and the loop moves on.
                if (!entry.isValid()) {
                    this.getHelper().log("brokenLink", VmInventoryHelper.combineKey(this.getName2(), entry.checksum().getName()), entry.checksum().getName(), null);
                } else {
                    ObjectKind kind = entry.getObjectKind();
                    // Entries of kind Unknown are skipped without any log entry.
                    if (kind != ObjectKind.Unknown) {
                        ScheduledTaskSpec spec = entry.checksum();
                        // This inner try keeps one failing entry from stopping the others: its
                        // error is logged, and the loop continues with the next entry.
                        try {
                            boolean create = true;
                            // The server's task list is fetched again for each entry, so tasks
                            // created or removed for earlier entries are already reflected here.
                            ScheduledTask[] tasks = manager.getScheduledTasks();

                            // look for an existing task with the same name and resolve the conflict
                            for (int j = 0; j < tasks.length; ++j) {
                                String name = spec.getName();
                                ScheduledTaskInfo info = tasks[j].getInfo();
                                // Only the first task with the same name is examined, because the
                                // break below ends the search whatever the outcome.
                                if (info.getName().equals(name)) {
                                    // An equivalent task already exists on the server, so nothing
                                    // is created.
                                    if (entry.isSameAs(new ScheduledTaskSerializer(this.getHelper(), info))) {
                                        create = false;
                                    } else {
                                        this.getHelper().getConnection();
                                        String newName = VMHostVCenter.getDatastoreDirectory(name);
                                        // For a differing task, the helper is asked how to settle
                                        // the clash, with newName offered as the rename target.
                                        // "rename" renames the spec, "overwrite" deletes the
                                        // server task, and any other answer, including null, skips
                                        // creation.
                                        String choice = this.getHelper().reportDuplicated(VmInventoryHelper.combineKey(this.getName2(), name), name, null, true, newName);
                                        if ("rename".equals(choice)) {
                                            this.getHelper().logWithTag("rename", VmInventoryHelper.combineKey(this.getName2(), name), name, null, newName);
                                            // The new name is not checked against the other server
                                            // tasks, because the search stops after this match.
                                            spec.setName(newName);
                                        } else if ("overwrite".equals(choice)) {
                                            // create stays true, so after the removal the stored
                                            // task is created in place of the deleted one.
                                            tasks[j].removeScheduledTask();
                                        } else {
                                            create = false;
                                        }
                                    }
                                    break;
                                }
                            }
                            if (create) {
                                ManagedEntity target;
                                // The creation call depends on the kind. A null entity or profile
                                // means nothing is created and nothing is logged.
                                if (kind == ObjectKind.ManagedEntity) {
                                    target = entry.getManagedEntity();
                                    if (target != null) {
                                        manager.createScheduledTask(target, spec);
                                    }
                                } else if (kind == ObjectKind.Profile) {
                                    ManagedObject profile = entry.getProfile();
                                    if (profile != null) {
                                        manager.createObjectScheduledTask(profile, spec);
                                    }
                                } else {
                                    ManagedObjectReference srmr;
                                    // For the storage kind, the StorageResourceManager reference
                                    // is taken from the service content and wrapped as a managed
                                    // object before the task is created. A missing reference skips
                                    // the entry.
                                    if (kind == ObjectKind.StorageResourceManager && (srmr = this.getServiceInstance().getServiceContent().getStorageResourceManager()) != null) {
                                        StorageResourceManager srm0 = (StorageResourceManager) MorUtil.createExactManagedObject(this.getServiceInstance().getServerConnection(), srmr);
                                        if (srm0 != null) {
                                            manager.createObjectScheduledTask(srm0, entry.checksum());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            this.logConfigError(e, "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-entry try are logged too, and the method still returns
            // true.
            this.logConfigError(e, "");
        }
        return true;
    }

    @Override
    public final boolean isRequired() {
        return true;
    }

    @Override
    public final void applyConfig() {
        super.applyConfig();
        // Reset first so that an unavailable manager or a null task list leaves no earlier entries
        // behind.
        this.taskEntries = null;
        ScheduledTaskManager manager = this.getServiceInstance().getScheduledTaskManager();
        if (manager != null) {
            ScheduledTask[] tasks = manager.getScheduledTasks();
            // A null list leaves taskEntries null. An empty list yields a zero-length array, which
            // writeTo stores as count 0, just like null.
            if (tasks != null) {
                ArrayList list = new ArrayList();
                ScheduledTask[] st = tasks;
                int length = tasks.length;
                for (int i = 0; i < length; ++i) {
                    ScheduledTask task = st[i];
                    list.add(task);
                }
                // sort the tasks by name
                Collections.sort(list, new Comparator() {
                    public final int compare(Object first, Object second) {
                        try {
                            // Non-task objects, and any exception from getInfo or getName, make a
                            // pair compare as equal instead of aborting the sort.
                            if (!(first instanceof ScheduledTask) || !(second instanceof ScheduledTask)) {
                                return 0;
                            } else {
                                // Plain String.compareTo, so ordering is case-sensitive: "Backup"
                                // sorts before "archive" because uppercase letters have lower code
                                // points.
                                int result = ((ScheduledTask) first).getInfo().getName().compareTo(((ScheduledTask) second).getInfo().getName());
                                return result;
                            }
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
                this.taskEntries = new ScheduledTaskSerializer[list.size()];
                for (int i = 0; i < list.size(); ++i) {
                    // Built in sorted order, so position i of taskEntries matches position i of
                    // the sorted list.
                    this.taskEntries[i] = new ScheduledTaskSerializer(this.getHelper(), ((ScheduledTask) list.get(i)).getInfo());
                }
            }
        }

    }

    @Override
    public final void writeTo(DataOutput output) {
        super.writeTo(output);
        if (this.taskEntries == null) {
            // A null array is written as count 0, and readConfig then creates no entries.
            writeShort(output, 0);
        } else {
            // The count goes first so readConfig knows how many entries to deserialize, and the
            // entries follow in array order.
            writeShort(output, this.taskEntries.length);
            ScheduledTaskSerializer[] entries;
            int length = (entries = this.taskEntries).length;

            for (int i = 0; i < length; ++i) {
                ScheduledTaskSerializer entry = entries[i];
                entry.writeTo(output);
            }

        }
    }

    @Override
    public final void readConfig(DataInput input) {
        super.readConfig(input);
        // A count of zero or less reads no entries and leaves taskEntries unchanged.
        short count = readShortQuiet(input);
        if (count > 0) {
            this.taskEntries = new ScheduledTaskSerializer[count];

            for (int i = 0; i < count; ++i) {
                // Each serializer starts with no task info and is then filled from the stream.
                this.taskEntries[i] = new ScheduledTaskSerializer(this.getHelper(), (ScheduledTaskInfo) null);
                this.taskEntries[i].deserialize(input);
            }
        }

        String entityId = this.getEntityId();
        try {
            // Keeps the text before the last slash, so "a/b/c" gives "a/b". No slash, or a null
            // id, throws, and parentPath becomes null.
            this.parentPath = entityId.substring(0, entityId.lastIndexOf("/"));
        } catch (Exception e) {
            this.parentPath = null;
        }
    }

    @Override
    public final boolean isSingleton() {
        return true;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        } else {
            ScheduledTasksNode node;
            if (other instanceof ScheduledTasksNode) {
                node = (ScheduledTasksNode) other;
            } else {
                return false;
            }

            // Only checksums are compared, and null or another type never matches.
            return this.getChecksum() == node.getChecksum() ? true : false;
        }
    }

    @Override
    protected final String buildFilter() {
        // For example, parentPath "a/b" and name "Tasks" give "a/b/Tasks", and a null parentPath
        // leaves only the name.
        return this.parentPath != null ? this.parentPath + "/" + this.getName2() : this.getName2();
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
}
