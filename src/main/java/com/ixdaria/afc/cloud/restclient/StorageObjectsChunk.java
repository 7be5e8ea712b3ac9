package com.ixdaria.afc.cloud.restclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A chunk of a storage folder's listing, paged either by offset or by marker.
 */
public class StorageObjectsChunk {

    private List<StorageObject> storageObjects;
    private boolean bListingCompleted;

    /**
     * Used when only an offset is given. The two-argument constructor raises any requested size
     * below 100 up to 100.
     */
    private static final int DEFAULT_CHUNK_SIZE = 500;

    // offset parameters
    private int iChunkSize;
    private int iCurrentOffset;

    // marker parameters
    private String sLastMarker;
    private String sNextMarker;

    /**
     * Creates an empty StorageObjectsChunk starting at offset 1.
     */
    public StorageObjectsChunk() {
        // Offsets start at 1 here, so the first chunk covers 1 to 500 and getNextOffset returns
        // 501.
        this(1);
    }

    public StorageObjectsChunk(int iCurrentOffset) {
        this(iCurrentOffset, DEFAULT_CHUNK_SIZE);
    }

    public StorageObjectsChunk(int iCurrentOffset, int iChunkSize) {
        // a chunk holds at least 100 objects
        this(iCurrentOffset, Math.max(iChunkSize, 100), new ArrayList());
    }

    /**
     * Create a partial listing of keys inside a virtual folder.
     *
     * @param iCurrentOffset The index of the first result to include in this partial listing.
     * @param iChunkSize Maximum numbers of results in this partial listing.
     * @param collection The collection of storage objects
     */
    public StorageObjectsChunk(int iCurrentOffset, int iChunkSize, Collection<StorageObject> collection) {
        // This constructor uses iChunkSize as given. The 100 minimum applies only when it is
        // reached through the two-argument constructor.
        this.iCurrentOffset = iCurrentOffset;
        this.iChunkSize = iChunkSize;

        // add objects
        this.storageObjects = new ArrayList<StorageObject>();
        // The objects are copied into a new list, so later changes to the caller's collection do
        // not affect this chunk.
        this.storageObjects.addAll(collection);

        // still remaining storage objects
        bListingCompleted = true;
        // Callers may pass one extra object beyond iChunkSize to signal that more remain. For
        // example, 501 objects with a size of 500 keeps 500 and marks the listing incomplete.
        // Exactly iChunkSize objects counts as complete.
        if (this.storageObjects.size() > iChunkSize) {
            bListingCompleted = false;

            // keep only the first iChunkSize elements
            while (this.storageObjects.size() > iChunkSize) {
                this.storageObjects.remove(this.storageObjects.size() - 1);
            }
        }
    }

    /**
     * Create partial listing (or listing complete) of objects inside a virtual folder.
     *
     * @param sLastMarker
     * @param iChunkSize
     * @param collection
     * @param sNextMarker
     */
    public StorageObjectsChunk(String sLastMarker, int iChunkSize, Collection<StorageObject> collection, String sNextMarker) {
        // Marker paging leaves iCurrentOffset and iChunkSize at 0, and the collection is kept
        // whole, not trimmed.
        this.sLastMarker = sLastMarker;
        this.sNextMarker = sNextMarker;

        // add objects
        this.storageObjects = new ArrayList<StorageObject>();
        this.storageObjects.addAll(collection);

        // A null next marker is the only signal that this was the last page.
        bListingCompleted = sNextMarker == null;
    }

    public List<StorageObject> getObjects() {
        // Returns the internal list itself, so changes made by the caller alter this chunk.
        return storageObjects;
    }

    public boolean isListingComplete() {
        return bListingCompleted;
    }

    public final int getNextOffset() {
        // Only meaningful for offset paging. With markers it returns 0.
        return (iCurrentOffset + iChunkSize);
    }

    public final int getCurrentOffset() {
        return iCurrentOffset;
    }

    public final int getChunkSize() {
        return iChunkSize;
    }

    public final String getLastMarker() {
        return sLastMarker;
    }

    public final String getNextMarker() {
        return sNextMarker;
    }
}
