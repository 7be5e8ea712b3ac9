/*
 * Captures one vSphere permission together with the authorization roles it refers to, and writes
 * them to or rebuilds them from a binary stream through the serializer helpers inherited from
 * SpecBase. The constructor reads the live role list from the service's authorization manager and
 * sorts it by name. It then keeps either the single role whose id matches the permission or, with
 * no permission, the whole sorted list. readFrom and readRole consume exactly the sequence that
 * writeTo and its role loop emit, so the two sides must change together field by field. The static
 * addRole restores a role on a target server and resolves name clashes through the context's
 * duplicate handling.
 */
package com.alrero.backup;

import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Description;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.AuthorizationManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class PermissionSpec extends SpecBase implements VimEnumValues {

    /**
     * The permission as captured or as read back; null is allowed and is recorded in the stream
     * with a presence flag.
     */
    private Permission              permission;
    /**
     * Package-visible role array, holding one of three things: the one matching role, the full
     * sorted list, or null when the role list could not be read or no role id matched.
     */
    AuthorizationRole[]            roles;
    /**
     * Read and written only through isModified and setModified; nothing in this class changes it
     * on its own.
     */
    private boolean               modified = false;

    public PermissionSpec(VmInventoryHelper context, Permission perms) {
        super(context);
        
        permission = perms;

        try {
            AuthorizationRole[] source = getService().getAuthorizationManager().getRoleList();

            if (source != null) {
                ArrayList<AuthorizationRole> list = new ArrayList<AuthorizationRole>();
                for (AuthorizationRole role : source) {
                    list.add(role);
                }

                // Sorting by name gives the full list a stable order, so two captures of the same
                // roles serialize to the same bytes. A non-role element or a failing getName
                // compares as equal instead of aborting the sort.
                Collections.sort(list, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        try {
                            return (o1 instanceof AuthorizationRole && o2 instanceof AuthorizationRole)
                                    ? ((AuthorizationRole) o1).getName().compareTo(((AuthorizationRole) o2).getName())
                                    : 0;
                        }
                        catch (Exception e) {
                            return 0;
                        }
                    }
                });

                source = list.toArray(new AuthorizationRole[list.size()]);
            }

            // Matching is by role id only. If no role has the permission's id, roles stays null
            // and writeTo records a role count of zero.
            if (perms != null) {
                for (AuthorizationRole role : source) {
                    if (role.getRoleId() == perms.getRoleId()) {
                        roles = new AuthorizationRole[] { role };
                        break;
                    }
                }
            }
            else {
                roles = source;
            }
        }
        catch (Exception e) {
            // roles stay unset when the role list cannot be read
        }
    }

    @Override
    public final void writeTo(DataOutput out) {
        // Layout is a presence flag, then principal, group and propagate only when the permission
        // is present. The role id is not written, so readFrom leaves it at the Permission default.
        if (writeNonNull(out, permission)) {
            writeString(out, permission.getPrincipal());
            writeBoolean(out, permission.isGroup());
            writeBoolean(out, permission.isPropagate());
        }

        // A null role array and an empty one both produce a count of 0, and both read back as null
        // roles.
        if (roles == null) {
            writeCount(out, 0);
        }
        else {
            writeCount(out, roles.length);

            for (AuthorizationRole role : roles) {
                // Each role is written as a presence flag, then name, system flag, info label and
                // info summary, then a privilege count followed by that many privilege strings.
                // The role id is not part of the record.
                if (writeNonNull(out, role)) {
                    writeString(out, role.getName());
                    writeBoolean(out, role.isSystem());
                    writeString(out, role.getInfo().getLabel());
                    writeString(out, role.getInfo().getSummary());

                    String[] pri = role.getPrivilege();

                    if (pri == null) {
                        writeCount(out, 0);
                    }
                    else {
                        writeCount(out, pri.length);

                        for (String priv : pri) {
                            writeString(out, priv);
                        }
                    }
                }
            }
        }
    }

    public final void readFrom(DataInput in) {
        permission = readNonNull(in) ? new Permission() : null;

        if (permission != null) {
            permission.setPrincipal(readString(in, null));
            permission.setGroup(readBoolean(in, false));
            permission.setPropagate(readBoolean(in, false));
        }

        int count = readCount(in);

        // With a count of 0, roles is left as it was rather than reset, so any earlier value
        // survives.
        if (count > 0) {
            roles = new AuthorizationRole[count];

            for (int i = 0; i < count; i++) {
                roles[i] = readRole(in);
            }
        }
    }

    /**
     * Returns the held permission object itself, not a computed value.
     */
    public final Permission checksum() {
        return permission;
    }

    public final boolean isModified() {
        return modified;
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Reads one role record in the order writeTo emits it. A privilege count of zero yields a null
     * privilege array, not an empty one.
     */
    private AuthorizationRole readRole(DataInput in) {
        if (!readNonNull(in)) {
            return null;
        }

        AuthorizationRole r = new AuthorizationRole();
        r.setName(readString(in, null));
        r.setSystem(readBoolean(in, false));

        Description d = new Description();
        d.setLabel(readString(in, null));
        d.setSummary(readString(in, null));
        r.setInfo(d);

        String[] priv = null;
        int count = readCount(in);

        if (count > 0) {
            priv = new String[count];

            for (int i = 0; i < count; i++) {
                priv[i] = readString(in, null);
            }
        }

        r.setPrivilege(priv);

        return r;
    }

    /**
     * Returns the role id to use on the target in one of three ways. It gives the id of an
     * existing role when a role with the same name has equal privileges, or the id from
     * addAuthorizationRole when the role is new or the clash was resolved. Otherwise it returns
     * null: for a null role, an unhandled action, or any exception.
     */
    public static Integer addRole(VmInventoryHelper context, AuthorizationManager manager, AuthorizationRole role) {
        try {
            AuthorizationRole[] roles = manager.getRoleList();
            AuthorizationRole conflict = null;
            String str = null;

            NameValueEntry entry = null;

            if (role != null) {
                str = role.getName();

                if (roles != null) {
                    for (AuthorizationRole r : roles) {
                        // Only the first role with the same name is examined. Example: an existing
                        // "Backup" with privileges [A,B] and an incoming "Backup" with [A,B] is a
                        // match, and the server is not changed. If the incoming role has [A]
                        // instead, the existing role becomes the conflict and a candidate new name
                        // is prepared.
                        if (r.getName().equals(str)) {
                            if (Arrays.equals(r.getPrivilege(), role.getPrivilege())) {
                                // return the existing one.
                                entry = NameValueEntry.of("match", r, null);
                                break;
                            }

                            conflict = r;
                            context.setDuplicateFound(true);
                            // The alternate name offered for a rename is
                            // VMHostVCenter.getDatastoreDirectory applied to the incoming name. It
                            // travels to the decision step as the entry's type.
                            str = VMHostVCenter.getDatastoreDirectory(role.getName());
                            break;
                        }
                    }
                }

                if (entry == null) {
                    entry = NameValueEntry.of(conflict != null ? "conflict" : "notfound", conflict, str);
                }
            }

            NameValueEntry item = entry;

            if (item == null) {
                return null;
            }

            if ("match".equals(item.getName())) {
                return ((AuthorizationRole) item.getValue()).getRoleId();
            }

            if ("conflict".equals(item.getName())) {
                conflict = (AuthorizationRole) item.getValue();

                // The context decides what to do about the clash. Only "rename" and "overwrite"
                // are acted on; any other answer returns null without adding a role.
                String action = context.reportDuplicated(VmInventoryHelper.combineKey("Roles", conflict.getName()), conflict
                        .getName(), null, true, item.getType());

                if ("rename".equals(action)) {
                    str = item.getType();

                    // Renaming also records the old-to-new mapping in the context, so later
                    // references to the old name can be redirected. With an empty or null
                    // suggested name, the role is added under its original name.
                    if (context != null && role != null && str != null && str.length() != 0) {
                        final String oldName = role.getName();
                        role.setName(str);

                        context.addRoleMapping(oldName, role);

                        context.logWithTag("rename", VmInventoryHelper.combineKey("Roles", oldName), oldName, null, str);
                    }
                }
                else if ("overwrite".equals(action)) {
                    // Overwrite deletes the conflicting role, with false as the second argument,
                    // before the incoming role is added under the same name.
                    manager.removeAuthorizationRole(conflict.getRoleId(), false);
                }
                else
                    return null;
            }
            else if (!"notfound".equals(item.getName())) {
                return null;
            }

            context.logDebug("add Role : " + role.getName());

            return manager.addAuthorizationRole(role.getName(), role.getPrivilege());
        }
        catch (Exception e) {
        	context.logError(e, "fault", VmInventoryHelper.combineKey("Roles", role.getName()), role.getName(), new String[] { "getTarget", "PermissionSpecConfig" });
        }

        return null;
    }
}
