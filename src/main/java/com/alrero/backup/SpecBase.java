/*
 * Base class for all serializable spec objects. It holds the inventory context and routes every
 * typed read and write through the context's serializer, so each subclass shares one encoding.
 * Subclasses implement writeTo, and isSameAs compares two specs by running writeTo into a CRC32
 * stream for each and comparing the results. References read through readReference are kept as
 * child specs, and isValid combines their validity.
 */
package com.alrero.backup;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public abstract class SpecBase implements VimEnumValues {
    private VmInventoryHelper        context  = null;
    /**
     * Child specs consulted by isValid; readReference adds here each InventoryLink it reads.
     */
    protected ArrayList<SpecBase>  children = new ArrayList<SpecBase>();

    public SpecBase(VmInventoryHelper context) {
        this.context = context;
    }

    public final VmInventoryHelper getContext() {
        return context;
    }

    /**
     * Needs a non-null context, as does every serializer helper below.
     */
    public final ServiceInstance getService() {
        return context.getServiceInstance();
    }

    public final void writeBoolean(DataOutput writer, boolean v) {
        context.getSerializer().writeBoolean(writer, v);
    }

    public final boolean readBoolean(DataInput reader, boolean defaultValue) {
        return context.getSerializer().readBoolean(reader);
    }

    public final void writeNullableBoolean(DataOutput writer, Boolean v) {
        context.getSerializer().writeNullableBoolean(writer, v);
    }

    public final Boolean readNullableBoolean(DataInput reader, Boolean defaultValue) {
        return context.getSerializer().readNullableBoolean(reader);
    }

    public final void writeByte(DataOutput writer, byte v) throws IOException {
        context.getSerializer().writeByte(writer, v);
    }

    public final byte readByte(DataInput reader, byte defaultValue) throws IOException {
        return context.getSerializer().readByte(reader);
    }

    public final void writeLong(DataOutput writer, long v) {
        context.getSerializer().writeLong(writer, v);
    }

    public final long readLong(DataInput reader, long defaultValue) {
        return context.getSerializer().readLong(reader);
    }

    public final void writeNullableLong(DataOutput writer, Long v) {
        context.getSerializer().writeNullableLong(writer, v);
    }

    public final Long readNullableLong(DataInput reader, Long defaultValue) {
        return context.getSerializer().readNullableLong(reader);
    }

    public final void writeInt(DataOutput writer, int v) {
        context.getSerializer().writeInt(writer, v);
    }

    public final int readInt(DataInput reader, int defaultValue) {
        return context.getSerializer().readInt(reader);
    }

    public final void writeNullableInt(DataOutput writer, Integer v) {
        context.getSerializer().writeNullableInteger(writer, v);
    }

    public final Integer readNullableInt(DataInput reader, Integer defaultValue) {
        return context.getSerializer().readNullableInteger(reader);
    }

    public final void writeShort(DataOutput writer, short v) {
        context.getSerializer().writeShort(writer, v);
    }

    public final short readShort(DataInput reader, short defaultValue) throws IOException {
        return context.getSerializer().readShort(reader);
    }

    public final void writeNullableShort(DataOutput writer, Short v) {
        context.getSerializer().writeNullableShort(writer, v);
    }

    public final Short readNullableShort(DataInput reader, Short defaultValue) throws IOException {
        return context.getSerializer().readNullableShort(reader);
    }

    public final void writeString(DataOutput writer, String v) {
        context.getSerializer().writeNullableString(writer, v);
    }

    public final String readString(DataInput reader, String defaultValue) {
        return context.getSerializer().readNullableString(reader);
    }

    public final void writeObject(DataOutput writer, Object object) {
        context.getSerializer().writeValue2(writer, object);
    }

    public final Object readObject(DataInput reader, Object defaultValue) {
        return context.getSerializer().readValue2(reader);
    }

    public final void writeCalendar(DataOutput writer, Calendar date) {
        context.getSerializer().writeCalendar(writer, date);
    }

    public final Calendar readCalendar(DataInput reader, Calendar defaultValue) {
        return context.getSerializer().readCalendar(reader);
    }

    public final void writeCount(DataOutput writer, int count) {
        context.getSerializer().writeCount(writer, count);
    }

    /**
     * Reads a count as a short through readShortQuiet. Callers treat 0 or less as no entries.
     */
    public final short readCount(DataInput reader) {
        return context.getSerializer().readShortQuiet(reader);
    }

    /**
     * Returns whether obj was present, so callers write the fields that follow only when it is
     * true. readNonNull gives the matching answer when reading.
     */
    public final boolean writeNonNull(DataOutput writer, Object obj) {
        return context.getSerializer().writePresence(writer, obj);
    }

    public final boolean readNonNull(DataInput reader) {
        return context.getSerializer().readPresence(reader);
    }

    public final void writeEnum(DataOutput writer, Enum<?> value) {
        context.getSerializer().writeEnum(writer, value);
    }

    /**
     * Returns the index written by writeEnum; ResourceConfigSpecWrapper treats a negative result
     * as no value.
     */
    public final short readIndex(DataInput reader) {
        return context.getSerializer().readEnumOrdinal(reader);
    }

    /**
     * A reference is written as an InventoryLink record rather than as raw fields.
     */
    protected final void writeReference(DataOutput writer, ManagedObjectReference reference) {
        InventoryLink link = new InventoryLink(context, reference);
        link.writeTo(writer);
    }

    protected final ManagedObjectReference readReference(DataInput reader) {
        InventoryLink link = new InventoryLink(context, (ManagedObjectReference) null);
        link.readFrom(reader);

        // The link is kept in children so that isValid also consults its validity.
        children.add(link);

        return link.getReference();
    }

    public boolean isValid() {
        boolean valid = true;

        for (int i = 0; i < children.size(); i++) {
            // Once one child is invalid, && short-circuits, so isValid is not called on the later
            // children.
            valid = valid && children.get(i).isValid();
        }

        return valid;
    }

    public final void log(String log) {
        context.logDebug(log);
    }

    public abstract void writeTo(DataOutput writer);

    /**
     * Serializes this spec into memory through a CRC32-checked stream and returns the 32-bit CRC.
     * The long value is narrowed to int, so 4294967295 becomes -1; equality comparisons stay
     * exact.
     */
    private int checksum() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream(4096);

        try {
            CheckedOutputStream chk = new CheckedOutputStream(bao, new CRC32());

            try {
                DataOutputStream output = new DataOutputStream(chk);

                try {
                    writeTo(output);
                }
                finally {
                    // Closing the data stream first flushes it into the checked stream, so every
                    // byte is counted before getChecksum is read.
                    output.close();
                }
            }
            finally {
                chk.close();
            }

            return (int) chk.getChecksum().getValue();
        }
        finally {
            bao.close();
        }
    }

    /**
     * Two specs match when their serialized bytes have the same CRC. Any exception, including one
     * from a null spec, yields false. Different content can still share a CRC.
     */
    public final boolean isSameAs(SpecBase spec) {
        try {
            return checksum() == spec.checksum();
        }
        catch (Exception e) {
            return false;
        }
    }
}
