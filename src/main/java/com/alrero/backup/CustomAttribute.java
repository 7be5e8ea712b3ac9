/*
 * Serializes custom attribute data in one of two modes. Given a CustomFieldStringValue, it keeps
 * that value together with the single field definition whose key matches it on the
 * CustomFieldsManager. Given no value, writeTo writes every field definition on the server,
 * sorted. The stream holds a manager marker, then a value marker and text, a count, and one record
 * per definition; readState reads the same layout back. The static addFieldDef helper resolves
 * name clashes with existing definitions before adding a definition during restore.
 */
package com.alrero.backup;

import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.PrivilegePolicyDef;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;

public final class CustomAttribute
    extends SpecBase
    implements VimEnumValues
{
    /**
     * Attribute value captured or read back; null puts writeTo into the all-definitions mode.
     */
    private CustomFieldStringValue value;
    /**
     * In value mode this holds the one matched definition; after writeTo in list mode it holds
     * every definition that was written.
     */
    private CustomFieldDef[] fieldDefs;

    public CustomAttribute(VmInventoryHelper helper, CustomFieldStringValue target)
    {
        super(helper);

        value = target;

        if (value != null)
        {
            try
            {
                CustomFieldDef field = null;
                ServiceInstance service = getService();
                CustomFieldsManager manager = service.getCustomFieldsManager();
                CustomFieldDef[] entries = manager.getField();

                // The first definition whose key equals the value's key is used; if none matches,
                // or the lookup throws, fieldDefs stays null.
                for (CustomFieldDef entry : entries)
                {
                    if (entry.getKey() == target.getKey())
                    {
                        field = entry;
                        break;
                    }
                }

                if (field != null)
                {
                    fieldDefs = new CustomFieldDef[1];
                    fieldDefs[0] = field;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public final void writeTo(DataOutput output)
    {
        ServiceInstance service = getService();
        CustomFieldsManager manager = service.getCustomFieldsManager();

        // With no manager only the null marker is written, and readState stops right after reading
        // it.
        if (!writeNonNull(output, manager))
            return;

        CustomFieldStringValue current = value;

        if (writeNonNull(output, current))
        {
            // Only the value text is written, not its key, so a value restored by readState has no
            // key from the stream.
            writeString(output, current.getValue());
        }

        // In the value case, exactly one definition is written. If no match was found in the
        // constructor, fieldDefs is null and a null definition marker is written instead.
        if (value != null)
        {
            writeCount(output, 1);
            writeFieldDef(output, (fieldDefs != null) ? fieldDefs[0] : null);
        }
        else
        {
            // With a stable sort, sorting by type first and by name last gives name order, with
            // ties broken by type. For example, (b,null),(a,VirtualMachine),(a,null) becomes
            // (b),(a,null),(a,VirtualMachine) after the type sort, and then
            // (a,null),(a,VirtualMachine),(b) after the name sort.
            CustomFieldDef[] fields = manager.getField();

            if (fields != null)
            {
                ArrayList<CustomFieldDef> sorted = new ArrayList();

                for (CustomFieldDef field : fields)
                    sorted.add(field);

                // Two stable sorts: ordered by name, then by managed object type
                Collections.sort(sorted, new CustomAttribute$2(this));
                Collections.sort(sorted, new CustomAttribute$1(this));

                fields = sorted.toArray(new CustomFieldDef[sorted.size()]);
            }

            if (fields == null)
                writeCount(output, 0);
            else
            {
                writeCount(output, fields.length);
                // Storing the written list here makes getFieldDefs return exactly what was
                // serialized.
                fieldDefs = fields;

                for (CustomFieldDef field : fields)
                    writeFieldDef(output, field);
            }
        }
    }

    public final void readState(DataInput input)
    {
        // A missing manager marker means nothing else was written, so the value and fieldDefs are
        // left untouched.
        if (!readNonNull(input))
            return;

        CustomFieldStringValue result;

        if (!readNonNull(input))
            result = null;
        else
        {
            result = new CustomFieldStringValue();
            result.setValue(readString(input, (String)null));
        }

        value = result;
        short count = readCount(input);

        // A count of zero or less leaves fieldDefs as it was.
        if (count > 0)
        {
            fieldDefs = new CustomFieldDef[count];

            for (int i = 0; i < count; i++)
            {
                CustomFieldDef result2;

                if (!readNonNull(input))
                    result2 = null;
                else
                {
                    // Definitions are rebuilt without a key, because writeFieldDef never writes
                    // one.
                    result2 = new CustomFieldDef();
                    result2.setManagedObjectType(readString(input, (String)null));
                    result2.setFieldDefPrivileges(readPrivilegePolicy(input));
                    result2.setFieldInstancePrivileges(readPrivilegePolicy(input));
                    result2.setName(readString(input, (String)null));
                    result2.setType(readString(input, (String)null));
                }

                fieldDefs[i] = result2;
            }
        }
    }

    public final CustomFieldStringValue checksum()
    {
        return value;
    }

    public final CustomFieldDef[] getFieldDefs()
    {
        return fieldDefs;
    }

    /**
     * The field order here (marker, object type, the two privilege policies, name, type) must
     * match the reads in readState.
     */
    private void writeFieldDef(DataOutput output, CustomFieldDef entry)
    {
        if (!writeNonNull(output, entry))
            return;

        writeString(output, entry.getManagedObjectType());
        writePrivilegePolicy(output, entry.getFieldDefPrivileges());
        writePrivilegePolicy(output, entry.getFieldInstancePrivileges());
        writeString(output, entry.getName());
        writeString(output, entry.getType());
    }

    /**
     * Writes the create, read, update and delete privileges in the order readPrivilegePolicy reads
     * them.
     */
    private void writePrivilegePolicy(DataOutput output, PrivilegePolicyDef entry)
    {
        if (!writeNonNull(output, entry))
            return;

        writeString(output, entry.getCreatePrivilege());
        writeString(output, entry.getReadPrivilege());
        writeString(output, entry.getUpdatePrivilege());
        writeString(output, entry.getDeletePrivilege());
    }

    private PrivilegePolicyDef readPrivilegePolicy(DataInput in)
    {
        PrivilegePolicyDef ret = null;

        if (readNonNull(in))
        {
            ret = new PrivilegePolicyDef();
            ret.setCreatePrivilege(readString(in, (String)null));
            ret.setReadPrivilege(readString(in, (String)null));
            ret.setUpdatePrivilege(readString(in, (String)null));
            ret.setDeletePrivilege(readString(in, (String)null));
        }

        return ret;
    }

    /**
     * For example, "VirtualMachine" gives "Custom Attributes (VirtualMachine)", and null gives
     * "Custom Attributes (Global)".
     */
    public static String formatTitle(String name)
    {
        return ("Custom Attributes (" + ((name != null) ? name : "Global") + ")");
    }

    /**
     * Decides between reusing, renaming, overwriting or adding a definition, and returns the
     * existing or newly added definition, or null. A null target, a declined conflict and any
     * exception all give null, and errors are logged with a key built from the target's title and
     * name.
     */
    public static CustomFieldDef addFieldDef(VmInventoryHelper helper, CustomFieldsManager manager,
                                             CustomFieldDef target)
    {
        try
        {
            CustomFieldDef[] names = manager.getField();
            CustomFieldDef targetId = null;
            NameValueEntry entry = null;

            if (target != null)
            {
                String originalName = target.getName();
                String name = originalName;

                if (names != null)
                {
                    // Types are compared with null treated as "". The same name and type is a
                    // match. The same name where exactly one side is global is a conflict. The
                    // same name where both sides have different non-empty types counts as neither,
                    // so that case can end as "notfound".
                    String type = ((target.getManagedObjectType() != null)
                        ? target.getManagedObjectType() : "");

                    for (CustomFieldDef field : names)
                    {
                        if (field.getName().equals(name))
                        {
                            String ti = ((field.getManagedObjectType() != null)
                            ? field.getManagedObjectType() : "");

                            if (ti.equals(type))
                            {
                                entry = NameValueEntry.of("match", field, null);
                                break;
                            }
                            else if (ti.equals("") || type.equals(""))
                            {
                                targetId = field;
                                helper.getConnection();
                                // After a conflict the proposed name replaces name, so any later
                                // iteration compares definitions against the proposed name, not
                                // the original.
                                name = VMHostVCenter.getDatastoreDirectory(originalName);
                            }
                        }
                    }
                }

                if (entry == null)
                    entry = NameValueEntry.of(
                        ((targetId == null) ? "notfound" : "conflict"), targetId, name);
            }

            if (entry == null)
                return null;

            if ("match".equals(entry.getName()))
            {
                return (CustomFieldDef)entry.getValue();
            }
            else if ("conflict".equals(entry.getName()))
            {
                targetId = (CustomFieldDef)entry.getValue();
                String id = VmInventoryHelper.combineKey(formatTitle(
                    targetId.getManagedObjectType()), targetId.getName());

                // The helper is given the existing definition's key and name and the proposed
                // name; its answer selects rename, overwrite, or abandon.
                String result = helper.reportDuplicated(id, targetId.getName(), null, true,
                                                        entry.getType());

                if ("rename".equals(result))
                {
                    String name = entry.getType();

                    // The rename is applied only when a non-empty proposed name exists; otherwise
                    // the target keeps its name and the add below still runs.
                    if (helper != null && target != null && name != null && name.length() != 0)
                    {
                        String typeName = formatTitle(target.getManagedObjectType());
                        String oldName = target.getName();
                        target.setName(name);

                        helper.addFieldMapping(oldName, target);
                        helper.logWithTag("rename", VmInventoryHelper.combineKey(typeName, oldName),
                                          oldName, null, name);
                    }
                }
                else if ("overwrite".equals(result))
                {
                    // The clashing definition is deleted by key so that the add below can reuse
                    // its name.
                    manager.removeCustomFieldDef(targetId.getKey());
                }
                else
                    return null;
            }
            else if (!"notfound".equals(entry.getName()))
                return null;

            helper.logDebug("add CustomFieldsDef : " + target.getName());

            // Both the "notfound" and the resolved "conflict" cases reach this point, and the add
            // uses the target's name, renamed if a rename was applied.
            targetId = manager.addCustomFieldDef(target.getName(), target.getManagedObjectType(),
                                                 target.getFieldDefPrivileges(), target.getFieldInstancePrivileges());
            return targetId;
        }
        catch (Exception e)
        {
            Exception fault = e;
            String id = VmInventoryHelper.combineKey(formatTitle(target.getManagedObjectType()), target.getName());
            helper.logError(fault, "fault", id, target.getName(),
                            new String[] { "getTarget", "CustomAttributeSpecConfig" });
        }

        return null;
    }
}
