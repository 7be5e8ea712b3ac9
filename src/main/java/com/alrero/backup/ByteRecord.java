package com.alrero.backup;

/**
 * Any values that can be serialized to binary data should implement this interface.
 */
public interface ByteRecord<T extends ByteRecord>
{

    /**
     * Implementations read exactly size() bytes starting at offset.
     */
    void readFrom(byte[] data, int offset);

    void writeTo(byte[] data, int offset);

    int size();

    T copy();
}
