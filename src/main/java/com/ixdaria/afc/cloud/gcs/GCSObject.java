/*
 * Extends the storage library's object model with a user metadata map kept apart from the regular
 * metadata, an optional ACL of its own that getAcl prefers over the inherited one, and a
 * millisecond last-modified time carried in metadata. clone and fromStorageObjects copy objects
 * field by field into this type.
 */
package com.ixdaria.afc.cloud.gcs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.gs.GSAccessControlList;
import org.jets3t.service.model.StorageObject;

public final class GCSObject extends StorageObject implements Cloneable {
    private static DateFormat dateFormat = null;
    private GSAccessControlList acl;
    private HashMap<String, String> userMetadata;

    static {
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG, Locale.UK);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public GCSObject(String key) {
        super(key);
        acl = null;
        userMetadata = null;
    }

    public GCSObject() {
        acl = null;
        userMetadata = null;
    }

    public final String toString() {
        return "GCSObject [key="+getKey()+", lastModified="+getLastModifiedMillis()+", dataInputStream="+dataInputStream+", Metadata="+getMetadataMap()+"]";
    }

    public final Map<String,String> getUserMetadata() {
        return userMetadata;
    }

    public final void setUserMetadata(Map<String,String> m) {
        if (m != null) {
            // Copies the map, so later changes by the caller do not reach this object; passing
            // null clears it.
            userMetadata = new HashMap<>(m);
        }
        else {
            userMetadata = null;
        }
    }

    /**
     * Prefers the millisecond value saved under Last-Modified-Ixdaria and falls back to the standard
     * last-modified date when it is absent.
     */
    public final long getLastModifiedMillis() {
        Object o = this.getMetadata("Last-Modified-Ixdaria");
        String s = (o == null) ? null : o.toString();
        if (s == null) {
            // Without the custom entry, this requires the inherited last-modified date to be set.
            return this.getLastModifiedDate().getTime();
        }
        else {
            // setLastModifiedMillis stores a Long, so its toString parses back unchanged; for
            // example 1500 is stored and read as 1500. A non-numeric value makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(s);
        }
    }

    public final void setLastModifiedMillis(long lastModifiedMillis) {
        this.addMetadata("Last-Modified-Ixdaria", Long.valueOf(lastModifiedMillis));
    }

    public final Object clone() {
        GCSObject newOne = new GCSObject(this.getKey());
        // The data stream, data file and ACL are shared by reference with the clone, while
        // metadata entries are added to the clone's own map and user metadata is copied.
        newOne.dataInputStream = this.dataInputStream;
        newOne.acl = this.acl;
        newOne.isMetadataComplete = this.isMetadataComplete;
        newOne.dataInputFile = this.dataInputFile;

        newOne.setOwner(this.getOwner());
        newOne.addAllMetadata(this.getMetadataMap());
        newOne.setUserMetadata(this.userMetadata);

        return newOne;
    }

    public static GCSObject[] fromStorageObjects(StorageObject[] storageObjectsAndPrefixes) {
        List list = new ArrayList();

        try {
            StorageObject[] array = storageObjectsAndPrefixes;
            // A null array throws here and the catch returns an empty array; an exception part way
            // through returns only the objects converted before it.
            int len = storageObjectsAndPrefixes.length;

            for (int i = 0; i < len; ++i) {
                StorageObject anArcObjectsAndPrefix = array[i];
                GCSObject s3Object = new GCSObject();
                // setAcl is used here; getAcl below falls back to it when this class's own acl field is unset.
                s3Object.setAcl(anArcObjectsAndPrefix.getAcl());
                s3Object.setDataInputStream(anArcObjectsAndPrefix.getDataInputStream());
                s3Object.setMetadataComplete(anArcObjectsAndPrefix.isMetadataComplete());
                s3Object.setBucketName(anArcObjectsAndPrefix.getBucketName());
                s3Object.setStorageClass(anArcObjectsAndPrefix.getStorageClass());
                s3Object.setServerSideEncryptionAlgorithm(anArcObjectsAndPrefix.getServerSideEncryptionAlgorithm());
                s3Object.setDataInputFile(anArcObjectsAndPrefix.getDataInputFile());
                s3Object.setName(anArcObjectsAndPrefix.getName());
                s3Object.setOwner(anArcObjectsAndPrefix.getOwner());
                s3Object.addAllMetadata(anArcObjectsAndPrefix.getMetadataMap());
                list.add(s3Object);
            }
        }
        catch (Exception e) {
            // ignore
        }

        return (GCSObject[]) list.toArray(new GCSObject[list.size()]);
    }

    public final AccessControlList getAcl() {
        // The class's own acl field is assigned only in clone, so objects built by the
        // constructors or fromStorageObjects report the inherited ACL.
        return (this.acl != null) ? this.acl : super.getAcl();
    }
}
