/*
 * Walks the objects under a path in an OpenStack container one page at a time, turning each
 * StorageObject into a FileAttribute and putting it in the manager's attribute cache.
 * setCloudManager must be called first to supply the storage service, cache and container. hasNext
 * does all the fetching and asks for the next page with the previous page's marker once the
 * current page is used up; next only advances the current page's iterator. After a listing ends or
 * fails, the iterator stays finished.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.StorageObjectsChunk;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Folder iterator for Openstack cloud manager
 */
public final class OpenStackFolderIterator extends FolderIterator implements com.ixdaria.afc.cloud.CloudConstants 
{
    private OpenStackStorageService storageApi = null;
    /**
     * Attribute cache from the manager; each attribute returned by next is stored in it under its
     * resolved path.
     */
    Cache listener = null;
    private Iterator<FileAttribute> objectIterator = null;
    private StorageObjectsChunk chunk = null;

    String path = null;
    private String container = null;
    OpenStackManager manager = null;
    /**
     * Set when the listing ends, a request fails, or no manager was supplied; after that, hasNext
     * always returns false.
     */
    private boolean finished = false;
    boolean zipped;
    
    protected OpenStackFolderIterator()
    {
    }

    /**
     * The returned iterator lists nothing until setCloudManager has been called.
     */
    public static OpenStackFolderIterator create(String path, boolean zipped, boolean readOnly) {
        OpenStackFolderIterator iterator = new OpenStackFolderIterator(path, zipped, readOnly);
        return iterator;
    }

    private OpenStackFolderIterator(String path, boolean zipped, boolean readOnly) {
        this();
        this.path = path;
        this.zipped = zipped;
    }

    /**
     * Rejects any manager that is not an OpenStackManager; the container listed is the manager's
     * getTopDir2 value.
     */
    public void setCloudManager(com.ixdaria.afc.cloud.CloudManager mgr) throws com.ixdaria.afc.cloud.CloudException
    {
        if (mgr instanceof OpenStackManager)
        {
            this.manager = (OpenStackManager)mgr;
        }
        else
        {
            throw new com.ixdaria.afc.cloud.CloudException("[OpenStackFolderIterator.setCloudManager] OpenStackManager is expected!");
        }
        storageApi = manager.getStorage();
        listener = manager.getAttributeCache();
        container = manager.getTopDir2();
    }
    
    /**
     * SneakyThrows lets the rethrown CloudException or ServiceException2 leave the method without
     * a throws clause.
     */
    @SneakyThrows
    public boolean hasNext()
    {
        if(finished)
        {
            return false;
        }
        if(manager != null && storageApi != null && container != null)
        {
            try
            {
                // keeps the catch clause below legal for the compiler
                if (false)
                {
                    throw (com.ixdaria.afc.cloud.CloudException) null;
                }
                // A page is fetched on the first call with a null marker, and again when the
                // current page is exhausted while the last chunk reports that more objects remain.
                if((objectIterator == null) || ((!objectIterator.hasNext()) && (chunk != null) && (!chunk.isListingComplete())))
                {
                    //get objects
                    StorageObjectsChunk newChunk = (objectIterator == null) ? storageApi.listObjectsChunk(container, path, null) : storageApi.listObjectsChunk(container, path, chunk.getNextMarker());
                    List<StorageObject> objects = newChunk.getObjects();
                    
                    // create custom object iterator
                    objectIterator = new Iterator<FileAttribute>()
                    {
                        // iterator over the objects of the chunk
                        Iterator<StorageObject> objectsIterator = objects.iterator();
   
                        public boolean hasNext()
                        {
                            return objectsIterator.hasNext();
                        }
   
                        public FileAttribute next()
                        {
                                              
                            StorageObject object = objectsIterator.next(); // next object
                            FileAttribute attribute = null;
                            
                            // For zipped listings, non-folder names are parsed into attributes; if
                            // parsing fails, an error event is fired and the object gets a plain
                            // attribute instead.
                            if(zipped && !object.isFolder())
                            {
                                try
                                {
                                    attribute = manager.parseZipName(object.getName());
                                }
                                catch(com.ixdaria.afc.cloud.CloudException e)
                                {
                                    String errmsg = "[OpenStackFolderIterator$Iterator.next] Failed to parseZipName, " + object.getName() + ", in " + path + ". Treating it file as not gzipped ...";
                                    manager.getEventManager().fireErrorEvent(errmsg);
                                }
                            }
                            if(attribute == null)
                            {
                                // A missing modified date is stored as 0.
                                attribute = new FileAttribute(object.getName(), object.isFolder() ? com.ixdaria.afc.cloud.FileType.DIRECTORY: com.ixdaria.afc.cloud.FileType.FILE, (object.getModifiedDate() == null ? 0 : object.getModifiedDate().getTime()), object.getSize(), 0);
                            }
                            String fName = manager.resolvePath(path, object.getName());
                            if(listener != null)
                            {
                                listener.put(fName, attribute);
                            }
                            return attribute;
                        }
                        public void remove()
                        {
                        }
                    };
                    
                    // update chunk
                    chunk = newChunk;
                }

                // An empty page also ends the listing, even when the chunk did not report the
                // listing as complete.
                if((objectIterator == null) || (!objectIterator.hasNext()))
                {
                    finished = true;
                    if(objectIterator == null)
                    {
                        return false;
                    }
                }
                return objectIterator.hasNext();
            }
            catch(com.ixdaria.afc.cloud.CloudException | com.ixdaria.afc.cloud.restclient.ServiceException2 e)
            {
                finished = true;
                throw e;
            }
        }
        else
        {
            finished = true;
            return false;
        }
    }

    /**
     * Returns null if hasNext has never loaded a page, so hasNext must be called before each next.
     */
    public Object next()
    {
        return (objectIterator == null ? null:objectIterator.next());
    }
    
}
