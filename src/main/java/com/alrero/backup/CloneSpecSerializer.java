/*
 * Converts a vSphere virtual machine clone specification to and from a compact binary form over
 * DataOutput and DataInput, such as a backup stream would carry. writeTo walks the spec in a fixed
 * field order and deserialize reads the same order back, so the two sides must change together.
 * Each nullable object starts with a presence flag, each polymorphic value with a type tag, and
 * each array with a count. The guest customization tree is handled here through paired private
 * write and read helpers. The relocate and config sub-specs are delegated to child serializers
 * that share this object's context.
 */
package com.alrero.backup;

import com.vmware.vim25.CustomizationAdapterMapping;
import com.vmware.vim25.CustomizationAutoIpV6Generator;
import com.vmware.vim25.CustomizationCustomIpGenerator;
import com.vmware.vim25.CustomizationCustomIpV6Generator;
import com.vmware.vim25.CustomizationCustomName;
import com.vmware.vim25.CustomizationDhcpIpGenerator;
import com.vmware.vim25.CustomizationDhcpIpV6Generator;
import com.vmware.vim25.CustomizationFixedIp;
import com.vmware.vim25.CustomizationFixedIpV6;
import com.vmware.vim25.CustomizationFixedName;
import com.vmware.vim25.CustomizationGlobalIPSettings;
import com.vmware.vim25.CustomizationGuiRunOnce;
import com.vmware.vim25.CustomizationGuiUnattended;
import com.vmware.vim25.CustomizationIPSettings;
import com.vmware.vim25.CustomizationIPSettingsIpV6AddressSpec;
import com.vmware.vim25.CustomizationIdentification;
import com.vmware.vim25.CustomizationIdentitySettings;
import com.vmware.vim25.CustomizationIpGenerator;
import com.vmware.vim25.CustomizationIpV6Generator;
import com.vmware.vim25.CustomizationLicenseFilePrintData;
import com.vmware.vim25.CustomizationLinuxOptions;
import com.vmware.vim25.CustomizationLinuxPrep;
import com.vmware.vim25.CustomizationName;
import com.vmware.vim25.CustomizationOptions;
import com.vmware.vim25.CustomizationPassword;
import com.vmware.vim25.CustomizationPrefixName;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationStatelessIpV6Generator;
import com.vmware.vim25.CustomizationSysprep;
import com.vmware.vim25.CustomizationSysprepText;
import com.vmware.vim25.CustomizationUnknownIpGenerator;
import com.vmware.vim25.CustomizationUnknownIpV6Generator;
import com.vmware.vim25.CustomizationUnknownName;
import com.vmware.vim25.CustomizationUserData;
import com.vmware.vim25.CustomizationVirtualMachineName;
import com.vmware.vim25.CustomizationWinOptions;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;

import java.io.DataInput;
import java.io.DataOutput;

import lombok.SneakyThrows;

/**
 * Holds one VirtualMachineCloneSpec. The spec is either the one passed in for writing or the one
 * rebuilt by deserialize. Stream primitives such as writeNonNull, writeEnum and readIndex come
 * from SpecBase, and the enum lookup arrays come from VimEnumValues.
 */
public final class CloneSpecSerializer
    extends SpecBase
    implements VimEnumValues
{
    /**
     * Not final because deserialize replaces it with the freshly read spec, or with null when the
     * stream marks the spec absent.
     */
    private VirtualMachineCloneSpec spec;

    /**
     * The context is passed to the superclass and handed on to the child relocate and config
     * serializers. A null spec is allowed and is written as an absent value.
     */
    public CloneSpecSerializer
        (VmInventoryHelper context, VirtualMachineCloneSpec spec)
    {
        super(context);
        this.spec = spec;
    }

    /**
     * Returns the held spec unchanged, so after deserialize it gives the rebuilt object, or null
     * if the stream held no spec.
     */
    public final VirtualMachineCloneSpec
        checksum()
    {
        return spec;
    }

    /**
     * The field order is template, customization, powerOn, location, snapshot, config. deserialize
     * reads in exactly this order. Adding, removing or reordering a write without the matching
     * read shifts every later field.
     */
    @Override
    @SneakyThrows
    public final void
        writeTo(DataOutput out)
    {
        // Reads the field once so the whole write works on a single reference.
        VirtualMachineCloneSpec spec = this.spec;
        // A null spec emits only the absent flag and nothing else. The reader's readNonNull check
        // in deserialize then yields a null spec.
        if (!writeNonNull(out, spec)) {
            return;
        }

        writeBoolean(out, spec.isTemplate());

        {
            // The customization block is nested under its own presence flag. When it is absent,
            // the stream goes straight from template to powerOn.
            CustomizationSpec o = spec.getCustomization();
            if (writeNonNull(out, o)) {

                // write union CustomizationOptions
                {
                    // Union encoding: a GuestOsFamily tag is written first, then the variant body.
                    // A null options value writes only the Null tag, with no presence flag after
                    // it.
                    CustomizationOptions p = o.getOptions();
                    if (p == null) {
                        writeEnum(out, GuestOsFamily.Null);
                    }
                    else
                    if (p instanceof CustomizationLinuxOptions) {
                        writeEnum(out, GuestOsFamily.Linux);
                        CustomizationLinuxOptions q = (CustomizationLinuxOptions)p;
                        // The presence flag is still emitted inside the variant branch because
                        // readCustomizationSpec calls readNonNull before building the variant.
                        // Linux options carry no further fields, so the variant is just the tag
                        // and that flag.
                        if (!writeNonNull(out, q)) {
                        }
                    }
                    else
                    if (p instanceof CustomizationWinOptions) {
                        writeEnum(out, GuestOsFamily.Win);
                        CustomizationWinOptions q = (CustomizationWinOptions)p;
                        if (!writeNonNull(out, q)) {
                        }
                        else {
                            // Windows options write changeSID, deleteAccounts and the reboot mode
                            // in that order. On read, the reboot mode comes back through
                            // customizationSysprepRebootOptions by index, so that array's order
                            // must match what writeEnum emits.
                            writeBoolean(out, q.isChangeSID());
                            writeBoolean(out, q.isDeleteAccounts());
                            writeEnum(out, q.getReboot());
                        }
                    }
                    else {
                        // A subclass not listed above stops serialization with VmException.
                        // Earlier fields have already gone to the output, so the stream is left
                        // incomplete.
                        throw new VmException
                            ("[" + getClass() + ".serialize]"
                            + " Unknown CustomizationOptionsType="
                            + p.toString());
                    }
                }

                writeGlobalIpSettings(out, o.getGlobalIPSettings());

                // write array CustomizationAdapterMapping[]
                {
                    // A null NIC map is written as count 0. The reader turns a count of 0 back
                    // into null, so an empty array and a null array both read back as null.
                    CustomizationAdapterMapping[] p = o.getNicSettingMap();
                    if (p == null) {
                        writeCount(out, 0);
                    }
                    else {
                        writeCount(out, p.length);
                        for (CustomizationAdapterMapping q : p) {
                            // Each element has its own presence flag, so null entries survive. For
                            // example, [null, m] writes count 2, an absent flag, then a present
                            // flag with m's MAC address and adapter settings.
                            if (!writeNonNull(out, q)) {
                                continue;
                            }

                            writeString(out, q.getMacAddress());
                            writeIpSettings(out, q.getAdapter());
                        }
                    }
                }

                // write array byte[]
                {
                    // The key is written as a count followed by one writeByte per byte. A key of 3
                    // bytes gives count 3 and three bytes, and a null or empty key gives count 0.
                    byte[] p = o.getEncryptionKey();
                    if (p == null) {
                        writeCount(out, 0);
                    }
                    else {
                        writeCount(out, p.length);
                        for (byte b : p) {
                            writeByte(out, b);
                        }
                    }
                }

                // write union CustomizationIdentitySettings
                {
                    // Identity is a union tagged with CustomizationType, and it follows the same
                    // pattern as the options union: the tag, then a presence flag and fields for
                    // non-null variants.
                    CustomizationIdentitySettings p = o.getIdentity();
                    if (p == null) {
                        writeEnum(out, CustomizationType.Null);
                    }
                    else
                    if (p instanceof CustomizationLinuxPrep) {
                        writeEnum(out, CustomizationType.LinuxPrep);
                        CustomizationLinuxPrep q = (CustomizationLinuxPrep)p;
                        if (!writeNonNull(out, q)) {
                        }
                        else {
                            writeString(out, q.getDomain());
                            // hwClockUTC is a Boolean wrapper, so the nullable form keeps null
                            // distinct from false.
                            writeNullableBoolean(out, q.getHwClockUTC());
                            // The host name is itself a union, encoded by writeName with an
                            // IpAddressOriginType tag.
                            writeName(out, q.getHostName());
                            writeString(out, q.getTimeZone());
                        }
                    }
                    else
                    if (p instanceof CustomizationSysprep) {
                        writeEnum(out, CustomizationType.Sysprep);
                        CustomizationSysprep q = (CustomizationSysprep)p;
                        if (!writeNonNull(out, q)) {
                        }
                        else {
                            // write data CustomizationGuiUnattended
                            {
                                // The Sysprep body is written as five sections in a fixed order:
                                // guiUnattended, guiRunOnce, identification, licenseFilePrintData,
                                // userData. Every section except guiRunOnce and the nested
                                // passwords is inlined here under its own presence flag.
                                CustomizationGuiUnattended r = q.getGuiUnattended();
                                if (!writeNonNull(out, r)) {
                                }
                                else {
                                    // Auto-logon flag, then logon count, then time zone as an int,
                                    // then the password. The reader restores them in this same
                                    // order.
                                    writeBoolean(out, r.isAutoLogon());
                                    writeInt(out, r.getAutoLogonCount());
                                    writeInt(out, r.getTimeZone());

                                    writePassword
                                        (out, r.getPassword());
                                }
                            }

                            // The run-once command list goes through its own helper, which writes
                            // a presence flag and the string array.
                            writeGuiRunOnce
                                (out, q.getGuiRunOnce());

                            // write data CustomizationIdentification
                            {
                                CustomizationIdentification r = q.getIdentification();
                                if (!writeNonNull(out, r)) {
                                }
                                else {
                                    // Workgroup, domain and admin account are written before the
                                    // admin password. Any of the strings may be null, which
                                    // writeString is trusted to encode.
                                    writeString(out, r.getJoinWorkgroup());
                                    writeString(out, r.getJoinDomain());
                                    writeString(out, r.getDomainAdmin());

                                    writePassword
                                        (out, r.getDomainAdminPassword());
                                }
                            }

                            // write data CustomizationLicenseFilePrintData
                            {
                                CustomizationLicenseFilePrintData r = q.getLicenseFilePrintData();
                                if (!writeNonNull(out, r)) {
                                }
                                else {
                                    // The license mode is written as an enum and read back by
                                    // index into customizationLicenseDataModes. autoUsers is an
                                    // Integer wrapper, so the nullable form preserves null.
                                    writeEnum(out, r.getAutoMode());
                                    writeNullableInt(out, r.getAutoUsers());
                                }
                            }

                            // write data CustomizationUserData
                            {
                                CustomizationUserData r = q.getUserData();
                                if (!writeNonNull(out, r)) {
                                }
                                else {
                                    writeString(out, r.getOrgName());
                                    // The computer name uses the same name union as the Linux host
                                    // name.
                                    writeName(out, r.getComputerName());
                                    writeString(out, r.getProductId());
                                    writeString(out, r.getFullName());
                                }
                            }
                        }
                    }
                    else
                    if (p instanceof CustomizationSysprepText) {
                        writeEnum(out, CustomizationType.SysprepText);
                        CustomizationSysprepText q = (CustomizationSysprepText)p;
                        if (!writeNonNull(out, q)) {
                        }
                        else {
                            // SysprepText carries only its raw value string after the presence
                            // flag.
                            writeString(out, q.getValue());
                        }
                    }
                    else {
                        throw new VmException
                            ("[" + getClass() + ".serialize]"
                            + " Unknown CustomizationIdentitySettingsType="
                            + p.toString());
                    }
                }
            }
        }

        // powerOn is written after the whole customization block, not next to template, and the
        // reader follows the same order.
        writeBoolean(out, spec.isPowerOn());

        {
            VirtualMachineRelocateSpec o = spec.getLocation();
            VmRelocateSpecStream child;
            // The relocate spec, which may be null, is written by a child stream that shares this
            // context. Its encoding is defined by VmRelocateSpecStream, not here.
            child = new VmRelocateSpecStream(getContext(), o);
            child.writeTo(out);
        }

        // The snapshot is a managed object reference written between the location and config
        // sub-specs.
        writeReference(out, spec.getSnapshot());

        {
            VirtualMachineConfigSpec o = spec.getConfig();
            VmConfigSpecSerializer child;
            // The config spec is written last, by its own child serializer.
            child = new VmConfigSpecSerializer(getContext(), o);
            child.writeTo(out);
        }
    }

    /**
     * Mirrors writeTo field for field. The result goes to this.spec only at the end, so an
     * exception mid-read leaves the previously held spec in place.
     */
    public final void
        deserialize(DataInput in)
    {
        VirtualMachineCloneSpec spec;

        // An absent flag yields a null spec, and nothing more is read for this object.
        if (!readNonNull(in)) {
            spec = null;
        }
        else {
            spec = new VirtualMachineCloneSpec();

            // Template, then customization, then powerOn: the same order writeTo used.
            spec.setTemplate(readBoolean(in, false));
            spec.setCustomization(readCustomizationSpec(in));
            spec.setPowerOn(readBoolean(in, false));

            {
                // The child is created with no spec and fills itself from the stream. It is kept
                // in the inherited children list, and its rebuilt relocate spec is taken through
                // its checksum method.
                VmRelocateSpecStream
                    child = new VmRelocateSpecStream(getContext(), null);
                child.readFrom(in);
                children.add(child);
                spec.setLocation(child.checksum());
            }

            // The snapshot reference sits between location and config, matching the write order.
            spec.setSnapshot(readReference(in));

            {
                // The config child is read the same way as the location child and also joins the
                // children list.
                VmConfigSpecSerializer
                    child = new VmConfigSpecSerializer(getContext(), null);
                child.readFrom(in);
                children.add(child);
                spec.setConfig(child.checksum());
            }
        }

        this.spec = spec;
    }

    /**
     * Rebuilds the customization block in the order writeTo emitted it: options union, global IP
     * settings, NIC map, encryption key, identity union. It returns null when the presence flag is
     * absent.
     */
    @SneakyThrows
    private CustomizationSpec
        readCustomizationSpec(DataInput in)
    {
        if (!readNonNull(in)) {
            return null;
        }
        CustomizationSpec spec = new CustomizationSpec();

        // read union CustomizationOptions
        {
            CustomizationOptions p;
            // The tag index is turned back into a GuestOsFamily. A Null tag means no presence flag
            // follows, matching the writer.
            GuestOsFamily f = GuestOsFamily.fromOrdinal(readIndex(in));
            if ((f == GuestOsFamily.Null)) {
                p = null;
            }
            else
            if (f == GuestOsFamily.Linux) {
                CustomizationLinuxOptions q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    // Linux options have no fields; only the presence flag was consumed.
                    q = new CustomizationLinuxOptions();
                }
                p = q;
            }
            else
            if (f == GuestOsFamily.Win) {
                CustomizationWinOptions q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationWinOptions();

                    q.setChangeSID(readBoolean(in, false));
                    q.setDeleteAccounts(readBoolean(in, false));
                    // A negative index restores a null reboot mode. Otherwise the index picks from
                    // customizationSysprepRebootOptions, for example index 0 gives that array's
                    // first element.
                    short index = readIndex(in);
                    q.setReboot(index < 0 ? null : customizationSysprepRebootOptions[index]);
                }
                p = q;
            }
            else {
                // Any family other than Null, Linux or Win aborts the read with VmException,
                // leaving the stream positioned after the tag.
                throw new VmException
                    ("[" + getClass() + ".deserialize]"
                    + " Unknown CustomizationOptionsType=" + f.toString());
            }
            spec.setOptions(p);
        }

        spec.setGlobalIPSettings(readGlobalIpSettings(in));

        // read array CustomizationAdapterMapping[]
        {
            CustomizationAdapterMapping[] p;
            // The field stays null unless the count is positive, so a count of 0, or any negative
            // count, leaves the NIC map null.
            spec.setNicSettingMap(null);
            short c = readCount(in);
            if (c > 0) {
                p = new CustomizationAdapterMapping[c];
                for (int i = 0; i < c; ++i) {
                    CustomizationAdapterMapping q;
                    // Each element reads its own presence flag, so null entries written by writeTo
                    // come back as null at the same index.
                    if (!readNonNull(in)) {
                        q = null;
                    }
                    else {
                        q = new CustomizationAdapterMapping();

                        q.setMacAddress
                            (readString(in, null));

                        q.setAdapter(readIpSettings(in));
                    }
                    p[i] = q;
                }
                spec.setNicSettingMap(p);
            }
        }

        // read array byte[]
        {
            byte[] p;
            // The key array is rebuilt byte by byte to the stored count. A count of 0 leaves the
            // key null rather than an empty array.
            spec.setEncryptionKey(null);
            short c = readCount(in);
            if (c > 0) {
                p = new byte[c];
                for (int i = 0; i < c; ++i) {
                    byte e = readByte(in, (byte)0);
                    p[i] = e;
                }
                spec.setEncryptionKey(p);
            }
        }

        // read union CustomizationIdentitySettings
        {
            CustomizationIdentitySettings p;
            // The identity tag selects LinuxPrep, Sysprep or SysprepText. Null gives no identity,
            // and any other value throws.
            CustomizationType f = CustomizationType.fromOrdinal(readIndex(in));
            if ((f == CustomizationType.Null)) {
                p = null;
            }
            else
            if (f == CustomizationType.LinuxPrep) {
                CustomizationLinuxPrep q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationLinuxPrep();

                    q.setDomain(readString(in, null));
                    // A null fallback lets an unset hwClockUTC come back as null, not false.
                    q.setHwClockUTC(readNullableBoolean(in, null));
                    q.setHostName(readName(in));
                    q.setTimeZone(readString(in, null));
                }
                p = q;
            }
            else
            if (f == CustomizationType.Sysprep) {
                CustomizationSysprep q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationSysprep();

                    // read data CustomizationGuiUnattended
                    {
                        // Each Sysprep section starts as null and is only built when its presence
                        // flag is set, so absent sections stay null on the rebuilt Sysprep.
                        CustomizationGuiUnattended
                            r = null;
                        if (readNonNull(in)) {
                            r = new CustomizationGuiUnattended();

                            r.setAutoLogon(readBoolean(in, false));
                            r.setAutoLogonCount(readInt(in, 0));
                            r.setTimeZone(readInt(in, 0));

                            // The password is read through readPassword, which consumes its own
                            // presence flag and then the plain-text flag and value.
                            r.setPassword(readPassword(in));
                        }
                        q.setGuiUnattended(r);
                    }

                    q.setGuiRunOnce(readGuiRunOnce(in));

                    // read data CustomizationIdentification
                    {
                        CustomizationIdentification
                            r = null;
                        if (readNonNull(in)) {
                            r = new CustomizationIdentification();

                            r.setJoinWorkgroup(readString(in, null));
                            r.setJoinDomain(readString(in, null));
                            r.setDomainAdmin(readString(in, null));

                            r.setDomainAdminPassword(readPassword(in));
                        }
                        q.setIdentification(r);
                    }

                    // read data CustomizationLicenseFilePrintData
                    {
                        CustomizationLicenseFilePrintData
                            r = null;
                        if (readNonNull(in)) {
                            r = new CustomizationLicenseFilePrintData();

                            // Mirrors the reboot-mode lookup: a negative index means no mode, and
                            // otherwise it indexes customizationLicenseDataModes.
                            short index = readIndex(in);
                            r.setAutoMode(index < 0 ? null : customizationLicenseDataModes[index]);
                            r.setAutoUsers(readNullableInt(in, null));
                        }
                        q.setLicenseFilePrintData(r);
                    }

                    // read data CustomizationUserData
                    {
                        CustomizationUserData
                            r = null;
                        if (readNonNull(in)) {
                            r = new CustomizationUserData();

                            r.setOrgName(readString(in, null));
                            // The computer name is read through readName, which returns null for a
                            // Null tag or an absent variant.
                            r.setComputerName
                                (readName(in));
                            r.setProductId(readString(in, null));
                            r.setFullName(readString(in, null));
                        }
                        q.setUserData(r);
                    }
                }
                p = q;
            }
            else
            if (f == CustomizationType.SysprepText) {
                CustomizationSysprepText q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationSysprepText();

                    // SysprepText is rebuilt from its single value string.
                    q.setValue(readString(in, null));
                }
                p = q;
            }
            else {
                throw new VmException
                    ("[" + getClass() + ".deserialize]"
                    + " Unknown CustomizationIdentitySettingsType=" + f.toString());
            }
            spec.setIdentity(p);
        }

        return spec;
    }

    /**
     * Writes the optional global IP settings: a presence flag, then the DNS suffix list, then the
     * DNS server list. Each list is a count followed by that many strings, with null written as
     * count 0.
     */
    private void
        writeGlobalIpSettings
        (DataOutput out, CustomizationGlobalIPSettings o)
    {
        if (!writeNonNull(out, o)) {
            return;
        }

        // write array String[]
        {
            // The suffix list must come before the server list, because readGlobalIpSettings fills
            // them in that order.
            String[] p = o.getDnsSuffixList();
            if (p == null) {
                writeCount(out, 0);
            }
            else {
                writeCount(out, p.length);
                for (String s : p) {
                    writeString(out, s);
                }
            }
        }

        // write array String[]
        {
            String[] p = o.getDnsServerList();
            if (p == null) {
                writeCount(out, 0);
            }
            else {
                writeCount(out, p.length);
                for (String s : p) {
                    writeString(out, s);
                }
            }
        }
    }

    /**
     * Returns null when the presence flag is absent. Otherwise it reads the two string arrays; a
     * zero count leaves an array null, so ["a.example"] comes back as a one-element array and []
     * comes back as null.
     */
    private CustomizationGlobalIPSettings
        readGlobalIpSettings(DataInput in)
    {
        if (!readNonNull(in)) {
            return null;
        }
        CustomizationGlobalIPSettings spec = new CustomizationGlobalIPSettings();

        // read array String[]
        {
            String[] p;
            spec.setDnsSuffixList(null);
            short c = readCount(in);
            if (c > 0) {
                p = new String[c];
                for (int i = 0; i < c; ++i) {
                    String e = readString(in, null);
                    p[i] = e;
                }
                spec.setDnsSuffixList(p);
            }
        }

        // read array String[]
        {
            String[] p;
            spec.setDnsServerList(null);
            short c = readCount(in);
            if (c > 0) {
                p = new String[c];
                for (int i = 0; i < c; ++i) {
                    String e = readString(in, null);
                    p[i] = e;
                }
                spec.setDnsServerList(p);
            }
        }

        return spec;
    }

    /**
     * Writes one adapter's IPv4 settings: DNS servers, the IP generator union, subnet mask,
     * gateways, the nested IPv6 spec, DNS domain, the two WINS servers, then the NetBIOS mode.
     * readIpSettings reads them in this same order.
     */
    @SneakyThrows
    private void
        writeIpSettings(DataOutput out, CustomizationIPSettings o)
    {
        if (!writeNonNull(out, o)) {
            return;
        }

        // write array String[]
        {
            String[] p = o.getDnsServerList();
            if (p == null) {
                writeCount(out, 0);
            }
            else {
                writeCount(out, p.length);
                for (String s : p) {
                    writeString(out, s);
                }
            }
        }

        // write union CustomizationIpGenerator
        {
            // The generator union is tagged with NetworkConfigType. Custom carries an argument
            // string and Fixed carries an address, while Dhcp and Unknown carry only the presence
            // flag.
            CustomizationIpGenerator p = o.getIp();
            if (p == null) {
                writeEnum(out, NetworkConfigType.Null);
            }
            else
            if (p instanceof CustomizationCustomIpGenerator) {
                writeEnum(out, NetworkConfigType.Custom);
                CustomizationCustomIpGenerator q = (CustomizationCustomIpGenerator)p;
                if (!writeNonNull(out, q)) {
                }
                else {
                    writeString(out, q.getArgument());
                }
            }
            else
            if (p instanceof CustomizationDhcpIpGenerator) {
                writeEnum(out, NetworkConfigType.Dhcp);
                CustomizationDhcpIpGenerator q = (CustomizationDhcpIpGenerator)p;
                if (!writeNonNull(out, q)) {
                }
            }
            else
            if (p instanceof CustomizationFixedIp) {
                writeEnum(out, NetworkConfigType.Fixed);
                CustomizationFixedIp q = (CustomizationFixedIp)p;
                if (!writeNonNull(out, q)) {
                }
                else {
                    writeString(out, q.getIpAddress());
                }
            }
            else
            if (p instanceof CustomizationUnknownIpGenerator) {
                writeEnum(out, NetworkConfigType.Unknown);
                CustomizationUnknownIpGenerator q = (CustomizationUnknownIpGenerator)p;
                if (!writeNonNull(out, q)) {
                }
            }
            else {
                throw new VmException
                    ("[" + getClass() + ".serialize]"
                    + " Unknown CustomizationIpGeneratorType="
                    + p.toString());
            }
        }

        // The subnet mask is a plain string written after the generator and before the gateway
        // list.
        writeString(out, o.getSubnetMask());

        // write array String[]
        {
            String[] p = o.getGateway();
            if (p == null) {
                writeCount(out, 0);
            }
            else {
                writeCount(out, p.length);
                for (String s : p) {
                    writeString(out, s);
                }
            }
        }

        // The IPv6 spec goes through its own helper, which writes its own presence flag, so a null
        // IPv6 spec costs only that flag.
        writeIpV6AddressSpec(out, o.getIpV6Spec());
        writeString(out, o.getDnsDomain());
        writeString(out, o.getPrimaryWINS());
        writeString(out, o.getSecondaryWINS());
        // The NetBIOS mode is written as an enum. The reader maps its index back through
        // customizationNetBIOSModes, treating a negative index as null.
        writeEnum(out, o.getNetBIOS());
    }

    /**
     * Rebuilds CustomizationIPSettings in the writer's order. It returns null when the adapter
     * settings were absent.
     */
    @SneakyThrows
    private CustomizationIPSettings
        readIpSettings(DataInput in)
    {
        if (!readNonNull(in)) {
            return null;
        }
        CustomizationIPSettings spec = new CustomizationIPSettings();

        // read array String[]
        {
            String[] p;
            spec.setDnsServerList(null);
            short c = readCount(in);
            if (c > 0) {
                p = new String[c];
                for (int i = 0; i < c; ++i) {
                    String e = readString(in, null);
                    p[i] = e;
                }
                spec.setDnsServerList(p);
            }
        }

        // read union CustomizationIpGenerator
        {
            CustomizationIpGenerator p;
            // A Null tag gives no generator and reads no presence flag. Each other known tag reads
            // a presence flag and then its variant fields.
            NetworkConfigType f = NetworkConfigType.fromOrdinal(readIndex(in));
            if ((f == NetworkConfigType.Null)) {
                p = null;
            }
            else
            if (f == NetworkConfigType.Custom) {
                CustomizationCustomIpGenerator q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationCustomIpGenerator();

                    q.setArgument(readString(in, null));
                }
                p = q;
            }
            else
            if (f == NetworkConfigType.Dhcp) {
                CustomizationDhcpIpGenerator q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationDhcpIpGenerator();
                }
                p = q;
            }
            else
            if (f == NetworkConfigType.Fixed) {
                CustomizationFixedIp q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationFixedIp();

                    q.setIpAddress(readString(in, null));
                }
                p = q;
            }
            else
            if (f == NetworkConfigType.Unknown) {
                CustomizationUnknownIpGenerator q;
                if (!readNonNull(in)) {
                    q = null;
                }
                else {
                    q = new CustomizationUnknownIpGenerator();
                }
                p = q;
            }
            else {
                throw new VmException
                    ("[" + getClass() + ".deserialize]"
                    + " Unknown CustomizationIpGeneratorType=" + f.toString());
            }
            spec.setIp(p);
        }

        spec.setSubnetMask(readString(in, null));

        // read array String[]
        {
            String[] p;
            spec.setGateway(null);
            short c = readCount(in);
            if (c > 0) {
                p = new String[c];
                for (int i = 0; i < c; ++i) {
                    String e = readString(in, null);
                    p[i] = e;
                }
                spec.setGateway(p);
            }
        }

        spec.setIpV6Spec(readIpV6AddressSpec(in));
        spec.setDnsDomain(readString(in, null));
        spec.setPrimaryWINS(readString(in, null));
        spec.setSecondaryWINS(readString(in, null));
        // The NetBIOS index is the last value in an adapter's settings, and a negative index
        // restores a null mode.
        short index = readIndex(in);
        spec.setNetBIOS(index < 0 ? null : customizationNetBIOSModes[index]);
        return spec;
    }

    /**
     * Writes the optional IPv6 address spec: a presence flag, the generator array, then the
     * gateway list.
     */
    @SneakyThrows
    private void
        writeIpV6AddressSpec
        (DataOutput out, CustomizationIPSettingsIpV6AddressSpec o)
    {
        if (!writeNonNull(out, o)) {
            return;
        }

        // write array CustomizationIpV6Generator[]
        {
            // Unlike the NIC map, array elements carry no separate presence flag, and a null
            // element is written as the Null tag alone. For example, [null, fixed] writes count 2,
            // a Null tag, then a Fixed tag, a presence flag, the address and the prefix int.
            CustomizationIpV6Generator[] p = o.getIp();
            if (p == null) {
                writeCount(out, 0);
            }
            else {
                writeCount(out, p.length);
                for (CustomizationIpV6Generator q : p) {
                    if (q == null) {
                        writeEnum(out, IpConfigType.Null);
                    }
                    else
                    if (q instanceof CustomizationAutoIpV6Generator) {
                        writeEnum(out, IpConfigType.Auto);
                        CustomizationAutoIpV6Generator r = (CustomizationAutoIpV6Generator)q;
                        if (!writeNonNull(out, r)) {
                        }
                    }
                    else
                    if (q instanceof CustomizationCustomIpV6Generator) {
                        writeEnum(out, IpConfigType.Custom);
                        CustomizationCustomIpV6Generator r = (CustomizationCustomIpV6Generator)q;
                        if (!writeNonNull(out, r)) {
                        }
                        else {
                            writeString(out, r.getArgument());
                        }
                    }
                    else
                    if (q instanceof CustomizationDhcpIpV6Generator) {
                        writeEnum(out, IpConfigType.Dhcp);
                        CustomizationDhcpIpV6Generator r = (CustomizationDhcpIpV6Generator)q;
                        if (!writeNonNull(out, r)) {
                        }
                    }
                    else
                    if (q instanceof CustomizationFixedIpV6) {
                        writeEnum(out, IpConfigType.Fixed);
                        CustomizationFixedIpV6 r = (CustomizationFixedIpV6)q;
                        if (!writeNonNull(out, r)) {
                        }
                        else {
                            writeString(out, r.getIpAddress());
                            // The IPv6 subnet mask is an int here, not a string as in the IPv4
                            // settings, so it is written with writeInt.
                            writeInt(out, r.getSubnetMask());
                        }
                    }
                    else
                    if (q instanceof CustomizationStatelessIpV6Generator) {
                        writeEnum(out, IpConfigType.Stateless);
                        CustomizationStatelessIpV6Generator r = (CustomizationStatelessIpV6Generator)q;
                        if (!writeNonNull(out, r)) {
                        }
                    }
                    else
                    if (q instanceof CustomizationUnknownIpV6Generator) {
                        writeEnum(out, IpConfigType.Unknown);
                        CustomizationUnknownIpV6Generator r = (CustomizationUnknownIpV6Generator)q;
                        if (!writeNonNull(out, r)) {
                        }
                    }
                    else {
                        // An unlisted IPv6 generator subclass stops the write with VmException,
                        // after the count and any earlier elements have already been written.
                        throw new VmException
                            ("[" + getClass() + ".serialize]"
                            + " Unknown CustomizationIpV6GeneratorType="
                            + q.toString());
                    }
                }
            }
        }

        // write array String[]
        {
            // The gateway list follows the generator array, and a null list is written as count 0.
            String[] p = o.getGateway();
            if (p == null) {
                writeCount(out, 0);
            }
            else {
                writeCount(out, p.length);
                for (String s : p) {
                    writeString(out, s);
                }
            }
        }
    }

    /**
     * Returns null when the presence flag is absent. Otherwise it reads the generator array and
     * then the gateway list; zero counts leave either field null.
     */
    @SneakyThrows
    private CustomizationIPSettingsIpV6AddressSpec
        readIpV6AddressSpec(DataInput in)
    {
        if (!readNonNull(in)) {
            return null;
        }
        CustomizationIPSettingsIpV6AddressSpec spec = new CustomizationIPSettingsIpV6AddressSpec();

        // read array CustomizationIpV6Generator[]
        {
            CustomizationIpV6Generator[] p;
            spec.setIp(null);
            short c = readCount(in);
            if (c > 0) {
                p = new CustomizationIpV6Generator[c];
                for (int i = 0; i < c; ++i) {
                    CustomizationIpV6Generator q;
                    // Each element starts with an IpConfigType tag. A Null tag yields a null
                    // element without reading a presence flag, as the writer emitted none.
                    IpConfigType t = IpConfigType.fromOrdinal(readIndex(in));
                    if ((t == IpConfigType.Null)) {
                        q = null;
                    }
                    else
                    if (t == IpConfigType.Auto) {
                        CustomizationAutoIpV6Generator r;
                        if (!readNonNull(in)) {
                            r = null;
                        }
                        else {
                            r = new CustomizationAutoIpV6Generator();
                        }
                        q = r;
                    }
                    else
                    if (t == IpConfigType.Custom) {
                        CustomizationCustomIpV6Generator r;
                        if (!readNonNull(in)) {
                            r = null;
                        }
                        else {
                            r = new CustomizationCustomIpV6Generator();

                            r.setArgument(readString(in, null));
                        }
                        q = r;
                    }
                    else
                    if (t == IpConfigType.Dhcp) {
                        CustomizationDhcpIpV6Generator r;
                        if (!readNonNull(in)) {
                            r = null;
                        }
                        else {
                            r = new CustomizationDhcpIpV6Generator();
                        }
                        q = r;
                    }
                    else
                    if (t == IpConfigType.Fixed) {
                        CustomizationFixedIpV6 r;
                        if (!readNonNull(in)) {
                            r = null;
                        }
                        else {
                            r = new CustomizationFixedIpV6();

                            r.setIpAddress(readString(in, null));
                            // The mask is read as an int with 0 as the fallback, matching the
                            // writeInt on the write side.
                            r.setSubnetMask(readInt(in, 0));
                        }
                        q = r;
                    }
                    else
                    if (t == IpConfigType.Stateless) {
                        CustomizationStatelessIpV6Generator r;
                        if (!readNonNull(in)) {
                            r = null;
                        }
                        else {
                            r = new CustomizationStatelessIpV6Generator();
                        }
                        q = r;
                    }
                    else
                    if (t == IpConfigType.Unknown) {
                        CustomizationUnknownIpV6Generator r;
                        if (!readNonNull(in)) {
                            r = null;
                        }
                        else {
                            r = new CustomizationUnknownIpV6Generator();
                        }
                        q = r;
                    }
                    else {
                        // Any tag outside the six IPv6 variants aborts with VmException.
                        throw new VmException
                            ("[" + getClass() + ".deserialize]"
                            + " Unknown CustomizationIpV6GeneratorType=" + t.toString());
                    }
                    p[i] = q;
                }
                spec.setIp(p);
            }
        }

        // read array String[]
        {
            String[] p;
            spec.setGateway(null);
            short c = readCount(in);
            if (c > 0) {
                p = new String[c];
                for (int i = 0; i < c; ++i) {
                    String e = readString(in, null);
                    p[i] = e;
                }
                spec.setGateway(p);
            }
        }

        return spec;
    }

    /**
     * A password is a presence flag, then the plain-text flag, then the value string. Both Sysprep
     * password fields use this one encoding.
     */
    private void
        writePassword(DataOutput out, CustomizationPassword o)
    {
        if (!writeNonNull(out, o)) {
            return;
        }

        writeBoolean(out, o.isPlainText());
        writeString(out, o.getValue());
    }

    /**
     * Returns null for an absent password, so a missing admin or logon password round-trips as
     * null.
     */
    private CustomizationPassword
        readPassword(DataInput in)
    {
        if (!readNonNull(in)) {
            return null;
        }
        CustomizationPassword spec = new CustomizationPassword();

        spec.setPlainText(readBoolean(in, false));
        spec.setValue(readString(in, null));
        return spec;
    }

    /**
     * A run-once block is a presence flag followed by its command list. A null list is written as
     * count 0.
     */
    private void
        writeGuiRunOnce(DataOutput out, CustomizationGuiRunOnce o)
    {
        if (!writeNonNull(out, o)) {
            return;
        }

        // write array String[]
        {
            String[] p = o.getCommandList();
            if (p == null) {
                writeCount(out, 0);
            }
            else {
                writeCount(out, p.length);
                for (String s : p) {
                    writeString(out, s);
                }
            }
        }
    }

    /**
     * A zero count leaves the command list null, so a present block with no commands reads back
     * with a null list.
     */
    private CustomizationGuiRunOnce
        readGuiRunOnce(DataInput in)
    {
        if (!readNonNull(in)) {
            return null;
        }
        CustomizationGuiRunOnce spec = new CustomizationGuiRunOnce();

        // read array String[]
        {
            String[] p;
            spec.setCommandList(null);
            short c = readCount(in);
            if (c > 0) {
                p = new String[c];
                for (int i = 0; i < c; ++i) {
                    String e = readString(in, null);
                    p[i] = e;
                }
                spec.setCommandList(p);
            }
        }

        return spec;
    }

    /**
     * Writes a name union with an IpAddressOriginType tag. Custom carries an argument, Fixed a
     * name and Prefix a base string, while Unknown and VM carry only the presence flag. A null
     * name writes just the Null tag.
     */
    @SneakyThrows
    private void
        writeName(DataOutput out, CustomizationName p)
    {
        if (p == null) {
            writeEnum(out, IpAddressOriginType.Null);
        }
        else
        if (p instanceof CustomizationCustomName) {
            writeEnum(out, IpAddressOriginType.Custom);
            CustomizationCustomName q = (CustomizationCustomName)p;
            if (!writeNonNull(out, q)) {
            }
            else {
                writeString(out, q.getArgument());
            }
        }
        else
        if (p instanceof CustomizationFixedName) {
            writeEnum(out, IpAddressOriginType.Fixed);
            CustomizationFixedName q = (CustomizationFixedName)p;
            if (!writeNonNull(out, q)) {
            }
            else {
                writeString(out, q.getName());
            }
        }
        else
        if (p instanceof CustomizationPrefixName) {
            writeEnum(out, IpAddressOriginType.Prefix);
            CustomizationPrefixName q = (CustomizationPrefixName)p;
            if (!writeNonNull(out, q)) {
            }
            else {
                writeString(out, q.getBase());
            }
        }
        else
        if (p instanceof CustomizationUnknownName) {
            writeEnum(out, IpAddressOriginType.Unknown);
            CustomizationUnknownName q = (CustomizationUnknownName)p;
            if (!writeNonNull(out, q)) {
            }
        }
        else
        if (p instanceof CustomizationVirtualMachineName) {
            writeEnum(out, IpAddressOriginType.VM);
            CustomizationVirtualMachineName q = (CustomizationVirtualMachineName)p;
            if (!writeNonNull(out, q)) {
            }
        }
        else {
            throw new VmException
                ("[" + getClass() + ".serialize]"
                + " Unknown CustomizationNameType=" + p.toString());
        }
    }

    /**
     * Unlike the other union readers, each branch returns directly. An absent presence flag
     * returns null, so a tagged variant whose flag is absent reads back the same as a Null tag.
     */
    @SneakyThrows
    private CustomizationName
        readName(DataInput in)
    {
        // The tag must be read first, because it decides whether a presence flag follows.
        IpAddressOriginType t = IpAddressOriginType.fromOrdinal(readIndex(in));
        if ((t == IpAddressOriginType.Null)) {
            return null;
        }
        else
        if (t == IpAddressOriginType.Custom) {
            CustomizationCustomName q;
            if (!readNonNull(in)) {
                return null;
            }

            q = new CustomizationCustomName();

            q.setArgument(readString(in, null));
            return q;
        }
        else
        if (t == IpAddressOriginType.Fixed) {
            CustomizationFixedName q;
            if (!readNonNull(in)) {
                return null;
            }

            q = new CustomizationFixedName();

            q.setName(readString(in, null));
            return q;
        }
        else
        if (t == IpAddressOriginType.Prefix) {
            CustomizationPrefixName q;
            if (!readNonNull(in)) {
                return null;
            }

            q = new CustomizationPrefixName();

            q.setBase(readString(in, null));
            return q;
        }
        else
        if (t == IpAddressOriginType.Unknown) {
            CustomizationUnknownName q;
            if (!readNonNull(in)) {
                return null;
            }

            q = new CustomizationUnknownName();

            return q;
        }
        else
        if (t == IpAddressOriginType.VM) {
            CustomizationVirtualMachineName q;
            if (!readNonNull(in)) {
                return null;
            }

            q = new CustomizationVirtualMachineName();

            return q;
        }
        else {
            // An unrecognised name tag aborts the read with VmException, naming the tag in the
            // message.
            throw new VmException
                ("[" + getClass() + ".deserialize]"
                + " Unknown CustomizationNameType="
                + t.toString());
        }
    }

}
