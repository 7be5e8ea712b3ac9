/*
 * Walks an SFTP directory listing and turns each LsEntry into a FileAttribute lazily, one per call
 * to next. For each entry it builds the full path through the manager and asks the manager for the
 * real attribute of symbolic links; otherwise it builds one from the listing. When gzipped is set,
 * regular files are replaced with the attribute parsed from their compressed name. Results are
 * also stored in a cache keyed by the listed entry's full path. setCloudManager must be called
 * before next, since both the manager and the cache come from it.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.Cache;
import com.jcraft.jsch.ChannelSftp.LsEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SFtpFolderIterator extends FolderIterator implements CloudConstants
{
    /**
     * Used when no list is given, so iteration yields nothing; being unmodifiable, remove on it
     * throws UnsupportedOperationException, and one instance is shared by all iterators.
     */
    private static List<LsEntry> emptyEntries = Collections.unmodifiableList( new ArrayList<LsEntry>() );

    String folderPath;
    boolean gzipped;
    boolean resolveLinks;
    List entries;                                // this is the resource for this iterator
    private Iterator<FileAttribute> attributeIterator;
    SftpManager sftpManager;                    // this is the cloud manager, we need it to get the attributes
    Cache attributeCache;

    protected SFtpFolderIterator()
    {
    }

    private SFtpFolderIterator(String path, boolean gzip, boolean resolve, List list)
    {
        this ();

        this.folderPath = path;
        this.gzipped = gzip;
        this.resolveLinks = resolve;

        if ( list == null )
            this.entries = emptyEntries;
        else
            this.entries = list;  // we store the entries list, for later use
        this.attributeIterator = new Iterator<FileAttribute>()
        {
            private Iterator iterator;
            {
                // Created once when the inner iterator is constructed, so it walks the list held
                // in entries at that moment.
                iterator = entries.iterator();
            }

            @Override
            public boolean hasNext()
            {
                return ( this.iterator.hasNext() );
            }

            private FileAttribute nextAttribute()
            {
                // Guards against next being called before setCloudManager.
                if ( sftpManager == null )
                    throw new NullPointerException( "[SFtpFolderIterator.next] CloudManager is null!" );

                LsEntry entry = (LsEntry) iterator.next();

                FileAttribute cloudAttribute = null;

                String fullPath = sftpManager.resolvePath( folderPath, entry.getFilename() );

                // Links are looked up through the manager so the attribute describes the target;
                // on failure the error is printed and the listing entry is used instead.
                if ( entry.getAttrs().isLink() )
                {
                    try
                    {
                        SFtpFileAttribute sftpAttribute;

                        if ( ( sftpAttribute = (SFtpFileAttribute) ( sftpManager.getAttribute( folderPath, entry.getFilename(), null, gzipped, resolveLinks ) ) ) != null )
                            cloudAttribute = sftpAttribute;
                    }
                    catch ( Exception e )
                    {
                        System.out.println( "[SFtpFolderIterator.next] Failed to get real attribute of link: " + sftpManager.resolvePath( folderPath, entry.getFilename() ) );
                        e.printStackTrace();
                    }
                }

                // Only attributes built from the listing entry are cached here; a resolved link is
                // cached only if the gzip step below replaces it.
                if ( cloudAttribute == null )
                {
                    cloudAttribute = new SFtpFileAttribute( sftpManager.resolvePath( folderPath, entry.getFilename() ), entry, gzipped, resolveLinks );
                    attributeCache.put( fullPath, cloudAttribute );
                }

                try
                {
                    // Only regular files are renamed; directories keep their listed name.
                    if ( gzipped && cloudAttribute.getFileSystemObjectType() == FileType.FILE )
                    {
                        FileAttribute zipAttribute = sftpManager.parseZipName( cloudAttribute.getName() );
                        String zipPath = sftpManager.resolvePath( folderPath, zipAttribute.getName() );
                        cloudAttribute = new SFtpFileAttribute( zipPath, zipAttribute );
                        // cached under the path of the listed entry
                        attributeCache.put( fullPath, cloudAttribute );
                    }
                }
                catch ( CloudException e )
                {
                    // A name that does not parse keeps its listed form and fires an error event
                    // instead of ending the iteration.
                    String errMsg = "[SFtpFolderIterator.next] Failed to parseZipName, " + cloudAttribute.getName() + ", in " + folderPath + ". Treating this file as not gzipped ...";
                    sftpManager.logDebug( "SFtpFolderIterator.next", errMsg );
                    CloudEventSource eventSource = sftpManager.getEventManager();
                    eventSource.fireErrorEvent( errMsg );
                }

                return ( cloudAttribute );
            }

            public void remove()
            {
                // Removes from the backing list passed to createIterator.
                this.iterator.remove();
            }

            @Override
            public FileAttribute next()
            {
                return ( nextAttribute() );
            }
        };
    }

    @Override
    public final boolean hasNext()
    {
        return ( this.attributeIterator.hasNext() );
    }

    public static SFtpFolderIterator createIterator(String folderPath, boolean ignore, boolean gzipped, boolean resolveLinks, List entries)
    {
        // The ignore argument is not used.
        return ( new SFtpFolderIterator ( folderPath, gzipped, resolveLinks, entries ) );
    }

    public final void setCloudManager(CloudManager cloudManager)
        throws CloudException
    {
        if ( cloudManager instanceof SftpManager )
        {
            this.sftpManager = (SftpManager) cloudManager;
            // The cache comes from the manager, so an attribute cache exists only after this call.
            this.attributeCache = sftpManager.createConcurrencyManager();
        }
        else
            throw new CloudException( "[SFtpFolderIterator.setCloudManager] SFtpManager is expected!" );
    }

    @Override
    public final Object next()
    {
        return ( this.attributeIterator.next() );
    }

}
