package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.Cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.model.StorageObject;

public final class S3FolderIterator extends FolderIterator implements CloudConstants
{
    private static final String debugProperty3 =
        System.getProperty( "com.ixdaria.afc.cloud.s3.S3FolderIterator.debug", "true");
    private static final boolean debug =
        "true".equalsIgnoreCase(debugProperty3) && S3Manager.debugEnabled;

    private String bucket;   // bucket name
    private String prefix;   // prefix of this "folder", S3FolderIterator
                             // iterates files whose key start with <b>prefix</b>

    private FileAttribute[] attributes;
    private int index;
    private boolean listingDone;

    private boolean recursive;

    private S3Manager cloudManager;
    private S3Service service;

    private StorageObjectsChunk chunk;

    private Cache cache; // optional cache for fullPath -> S3FileAttribute mapping

    private HashSet<String> seenDirectories = new HashSet<String>();

    private boolean gzip;
    private boolean encrypt;

    protected S3FolderIterator()
    {
    }

    private S3FolderIterator(String fullPath, boolean recursive, boolean delta, boolean encrypt)
    {
        this();

        // Resolve the full path into bucket and prefix, according to where
        // the first '/' occurs in fullpath. Legal values for fullpath:
        // "bucket" ==> bucket: bucket, prefix: ""
        // "bucket/" ==> bucket: bucket, prefix: ""
        // "bucket/x" ==> bucket: bucket, prefix: "x"
        // "bucket/x/" ==> bucket: bucket, prefix: "x"
        // "bucket/x/y" ==> bucket: bucket, prefix: "x/y"
        // "bucket/x/y/" ==> bucket: bucket, prefix: "x/y"
        // "bucket/x/y/z" ==> bucket: bucket, prefix: "x/y/z"
        // "bucket/x/y/z/" ==> bucket: bucket, prefix: "x/y/z"
        int indexOfSlash = fullPath.indexOf("/");
        if ((indexOfSlash < 0))
        {
            bucket = fullPath;
            prefix = "";
        }
        else
        {
            bucket = fullPath .substring(0, indexOfSlash);
            prefix = fullPath .substring(indexOfSlash + 1, fullPath.length());
            // Only one trailing '/' is removed. "bucket/" leaves the prefix empty.
            if(prefix.length() > 0 && fullPath.endsWith("/"))
            {
            	// strip the trailing "/"
                prefix= prefix.substring(0,prefix.length() -1);
            }
        }
        cloudManager = null;
        service = null;
        attributes = null;
        index = 0;
        listingDone = false;
        this.recursive = recursive;
        // The delta flag is stored as gzip, which makes createAttribute try to parse names as zip
        // names.
        this.gzip = delta;
        this.encrypt = encrypt;

        cache = null;
    }

    /**
     * includeFolders is accepted but not used.
     */
    public static S3FolderIterator create(String fullPath, boolean includeFolders, boolean recursive, boolean delta, boolean encrypt)
    {
        return new S3FolderIterator(fullPath, recursive, delta, encrypt);
    }

    public final void setCloudManager(CloudManager cManager) throws CloudException
    {
        if (cManager instanceof S3Manager)
        {
            this.cloudManager = (S3Manager)cManager;
            this.service = this.cloudManager.getService();

            this.cache = this.cloudManager.getDelegate(); // optional cache for fullPath -> S3Attribute mapping
        }
        else
        {
            throw new CloudException("[S3FolderIterator.setCloudManager] S3Manager is expected!");
        }
    }

    @Override
    @SneakyThrows
    public final boolean hasNext()
    {
        int numOfObjectsReturned = 0;

        // Without setCloudManager the iterator always reports empty.
        if (service == null)
        {
            if (debug)
            {
                S3Manager.logDebug("S3FolderIterator.hasNext", "service is null");
            }
            return false;
        }

        // attributes is null the first time and when the last chunk came back empty.
        if( attributes == null)
        {
            chunk = null;
            index = -1;
        }

        // if there is still files in attributes left, simply return true
        if ((index >= 0) && (index < attributes.length))
        {
            return true;
        }

        // Currently, there is no more files left in the this folder, return false only when
        // listing is done
        if( chunk != null &&
            (listingDone || chunk.isListingComplete ()))
        {
            if (debug)
            {
                S3Manager.logDebug("S3FolderIterator.hasNext",
                        "isListingComplete() of path \"" + prefix + "\" return true");
            }
            listingDone = true;
            return false;
        }

        // Still needs to get information about files in this folder
        try
        {
            boolean success = false;

            // Chaining on the prior last key makes each request resume after the previous chunk.
            StorageObjectsChunk previousChunk = this.chunk;
            // try to get the next chunk
            while (!success)
            {
                if (debug)
                {
                    S3Manager.logDebug("S3FolderIterator.hasNext", "call listObjectsChunked() of path \""
                            + prefix + "\" to get next chunk of 1024 objects.");
                }

                StorageObjectsChunk chunk = service.listObjectsChunked(
                 bucket,
                 prefix.equals("")? prefix: prefix+"/",
                                                            // a non-empty prefix gets a "/" appended
                                                            // to denote it as a folder
                 recursive ? null : "/",
                 1024L,
                 // when we call listObjectsChunked() the first time,
                 // we have chunk from "previousChunk.getPriorLastKey() = null".
                 // when we call listObjectsChunked() the 2nd time,
                 // we have chunk from "previousChunk.getPriorLastKey() = <the last key of 1st chunk>"
                 // and so on...
                 previousChunk == null ? null : previousChunk.getPriorLastKey ());
                this.chunk = chunk;

                StorageObject[] objects = chunk.getObjects();

                if (debug)
                {
                    S3Manager.logDebug("S3FolderIterator.hasNext",
                            objects.length + " # of objects return in this chunk.");
                    for (StorageObject object : objects)
                    {
                        S3Manager.logDebug("S3FolderIterator.hasNext", object.getName());
                    }
                }

                String[] commonPrefixes = chunk.getCommonPrefixes();

                if (debug)
                {
                    S3Manager.logDebug("S3FolderIterator.hasNext",
                            commonPrefixes.length + " # of common prefixes return in this chunk.");
                    for (String name : commonPrefixes)
                    {
                        S3Manager.logDebug("S3FolderIterator.hasNext", name);
                    }
                }

                List fullPathAttrList = new ArrayList();

                // examine object in the chunk and get its full path name
                if (objects.length > 0)
                {
                    for (StorageObject object : objects)
                    {
                        String 	fullPathName = object.getName ();
                        boolean isDir = false;

                        if( !recursive)
                        {
                            String  name = fullPathName;

                            if( !prefix.equals("") &&
                                name.startsWith( prefix))
                            {
                                // This assumes a "/" follows the prefix; "x/abc" under prefix "x"
                                // becomes "abc".
                                name= name.subSequence(prefix.length()+1, name.length()).toString();
                            }

                            if (!name.equals(""))
                            {
                            	// An index of 0 means a leading slash, and such a name is kept as
                            	// a file.
                            	if ((name.indexOf("/") <= 0))
                            	{
                            		// an object directly under this folder
                                    fullPathAttrList.add(
                                        createAttribute(object.getName(),
                                                        name,
                                                        isDir? FileType.DIRECTORY: FileType.FILE,
                                                        object.getLastModifiedDate ().getTime(),
                                                        object.getContentLength(),
                                                        0, gzip, encrypt));
                            	}
                            	else
                            	{
                            		// "abc/def" is too deep for non-recursion,
                            		// only the prefix "abc" is displayed.
                                    String prefixName = name.substring(0, name.indexOf("/"));
                                    // seenDirectories lasts for the whole iteration, so a
                                    // directory implied by several keys or chunks is listed only
                                    // once.
                                    if (!seenDirectories.contains(prefixName))
                                    {
                                       seenDirectories.add(prefixName);
                                       fullPathAttrList.add(
                                               createAttribute(object.getName(),
                                                               prefixName,
                                                               FileType.DIRECTORY,
                                                               object.getLastModifiedDate ().getTime(),
                                                               object.getContentLength(),
                                                               0, gzip, encrypt));
                                    }

                            	}
                            }
                        }
                        else
                        {
                            String name = fullPathName;
                            if( !prefix.equals(""))
                            {
                                if( name.startsWith( prefix))
                                {
                                    name= name.subSequence(prefix.length()+1, name.length()).toString();
                                }
                            }

                            // an object is a sub-folder if it ends with "/"

                            if( !name.equals(""))
                            {
                                // A key ending in "/" is a folder marker and is listed as a
                                // directory without the slash.
                                if( name.endsWith("/"))
                                {
                                    isDir = true;
                                    name = name.substring(0, name.length()-1);
                                }
                                fullPathAttrList.add(
                                    createAttribute(object.getName(),
                                                    name,
                                                    isDir? FileType.DIRECTORY: FileType.FILE,
                                                    object.getLastModifiedDate ().getTime(),
                                                    object.getContentLength(),
                                                    0, gzip, encrypt));
                            }
                        }
                    }
                }

                // add all the common prefixes, S3FolderIterator does this for convenience
                if( !recursive &&
                    commonPrefixes.length > 0)
                {
                    for( String prefix : commonPrefixes)
                    {
                        boolean isDir = false;
                        String prefixName= prefix;

                        if( !this.prefix.equals("") &&
                            prefixName.startsWith( this.prefix))
                        {
                            prefixName= prefixName.subSequence(this.prefix.length()+1, prefixName.length()).toString();
                         }

                        // a common prefix such as "abc/" is listed once as the directory "abc"
                        if ((prefixName.indexOf("/") > 0))
                        {
                            prefixName = prefixName.substring(0, prefixName.indexOf("/"));

                            if (seenDirectories.contains(prefixName))
                            {
                                continue;
                            }
                            seenDirectories.add(prefixName);
                            isDir = true;
                        }

                        // common prefix ends with "/" always. Remove it.
                        String name;
                        if(prefix.length() > 0 && prefix.endsWith("/"))
                        {
                            name= prefix.substring(0, prefix.length()-1);
                        }
                        else
                        {
                            name = prefix;
                        }
                        // Common prefixes have no stored object, so the time and size are 0.
                        fullPathAttrList.add (createAttribute(name, prefixName, isDir? FileType.DIRECTORY: FileType.FILE, 0L, 0L, 0, gzip, encrypt));
                    }
                }

                numOfObjectsReturned= fullPathAttrList.size();
                if( numOfObjectsReturned > 0)
                {
                    success= true;
                    attributes= (FileAttribute[])fullPathAttrList.toArray(
                                    new FileAttribute [fullPathAttrList.size()]);
                    index = 0;
                }
                else
                {
                    // An empty chunk ends the listing only once the service reports no more keys;
                    // otherwise the next chunk is fetched after this one.
                    success= chunk.isListingComplete ();
                    previousChunk = chunk;
                    attributes= null;
                    index = -1;
                }
            } // end while loop

            // if the getFileAttributes() found more attributes, everything is fine, return true.
            if (index >= 0)
            {
                return true;
            }
            // otherwise, there is no more attributes, return false and
            // mark the listing as done.
            listingDone = true;
            return false;
        }
        catch( ServiceException e)
        {
            if (debug)
            {
                cloudManager.logServiceError(
                    "S3FolderIterator.hasNext",
                    "listObjectsChunked",
                    e);

                e.printStackTrace();
            }

            // The failure is passed on, so the caller does not take the listing as complete.
            listingDone = true;
            throw e;
        }
        catch (Exception e)
        {
            if (debug)
            {
                S3Manager.logDebug("S3FolderIterator.hasNext", "Exception occur: " + e.getMessage());
                e.printStackTrace();
            }

            listingDone = true;
            throw e;
        }
    }

    /**
     * Creates a file attribute based on whether the attribute is a zip file
     *
     * @param fullPath the full path for the attribute
     * @param name     the file name
     * @param fileType file type
     * @param lastModified last modified time
     * @param size     file size
     * @param crc      not used, 0 is always stored
     * @param gzip     true if the file is zip file, otherwise false
     * @param encrypt  indicator if the file is encrypted
     *
     * @return S3FileAttribute a S3FileAttribute object.
     */
    private S3FileAttribute createAttribute(String fullPath, String name, FileType fileType, long lastModified, long size, int crc, boolean gzip, boolean encrypt)
    {
        S3FileAttribute fileAttr = null;
        try
        {
            if (gzip)
            {
                if (fileType.isFile())
                {
                    // For gzip files the real name comes from parseZipName, and the path is
                    // rebuilt under the prefix.
                    FileAttribute par = cloudManager.parseZipName(name);
                    fileAttr = new S3FileAttribute(cloudManager.resolvePath(prefix, par.getName()), par);
                }
            }
        }
        catch (CloudException ce)
        {
            // Invalid zip file, that is a normal file.
            String errMsg = "[S3FolderIterator.hasNext] Failed to parseZipName, "
                + name + ", in " + prefix + ". Treating it file as not gzipped ...";
            CloudEventSource eventMgr = cloudManager.getEventManager ();
            eventMgr.fireErrorEvent (errMsg);
        }

        if(fileAttr == null)
        {
            fileAttr = new S3FileAttribute(fullPath, name, fileType, lastModified, size, 0, gzip, encrypt);
        }

        return fileAttr;
    }

    /**
     * Returns a file attribute.
     *
     * @return
     * a S3FileAttribute object.
     */
    @Override
    public final Object next()
    {
        // next must follow a true hasNext; an exhausted buffer throws here.
        if( (attributes == null) ||
            (index == attributes.length))
        {
            throw new NoSuchElementException("[S3FolderIterator.next] no more elements");
        }

        FileAttribute attr = attributes[index++];
        if( !(attr instanceof S3FileAttribute))
        {
            attr= new S3FileAttribute(cloudManager.resolvePath(prefix, attr.getName()), attr);
        }

        // put the file in the cache if we have
        if( cache != null)
        {
            S3FileAttribute s3attr= (S3FileAttribute)attr;
            cache.put( s3attr.getFullPath(), s3attr);
        }

        return attr;
    }
}
