package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.Cache;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.model.StorageObject;

public final class GCSFolderIterator extends FolderIterator implements CloudConstants
{
	/**
	 * Debug logging is on unless the property is set to something other than "true".
	 */
	private static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.cloud.gcs.GCSFolderIterator.debug", "true");
	private static final boolean debug = "true".equalsIgnoreCase(DEBUG_PROPERTY);

	private GCSService service;
	private StorageObjectsChunk chunk;
	private FileAttribute[] attributes;
	private int index;
	private boolean recursive;
	private boolean listingComplete;
	private String bucketName;
	private String prefix;
	private Cache cache;
	
	private HashSet<String> seenNames = new HashSet<String>();

	private GCSManager manager;
	private boolean parseGzip;

	protected GCSFolderIterator()
	{
	}

	private GCSFolderIterator( String path, boolean recursive, boolean parseGzip, boolean variableBackupPasswordEnabled )
	{
		this();

		int bucketEndPos = path.indexOf( "/" );

		if( bucketEndPos < 0 )
		{
			bucketName = path;
			prefix = "";
		}
		else
		{
			// Bucket name is the part before the first separator
			bucketName = path.substring( 0, bucketEndPos );
			
			// The rest is the prefix inside the bucket
			prefix = path.substring( bucketEndPos + 1, path.length() );

			// A trailing "/" is dropped, so "bkt/a/b/" gives bucket "bkt" and prefix "a/b". A path
			// with no "/" lists the whole bucket with an empty prefix.
			if( prefix.length() > 0 && path.endsWith( "/" ) )
			{
				prefix = prefix.substring( 0, prefix.length() - 1 );
			}
		}

		// Initialize value
		manager = null;
		attributes = null;
		index = 0;
		listingComplete = false;
		this.recursive = recursive;
		this.parseGzip = parseGzip;
		cache = null;
	}

	public static GCSFolderIterator create( String path, boolean peekMode, boolean recursive, boolean parseGzip, boolean variableBackupPasswordEnabled )
	{
		GCSFolderIterator iterator;
		iterator = new GCSFolderIterator( path, recursive, parseGzip, variableBackupPasswordEnabled );
		return iterator;
	}

	/**
	 * Sets the manager used for listing. A {@link GCSManager} is required; any other manager is reported
	 * with a {@link CloudException}.
	 */
	public final void setCloudManager( final CloudManager manager )
	{
		if( manager instanceof GCSManager )
		{
			this.manager = (GCSManager)manager;
			// The listing service comes from the manager, and the cache is the manager's delegate.
			this.service = this.manager.createConcurrencyManager();
			cache = this.manager.getDelegate();
		}
		else
		{
			// Throws CloudException unchecked, because this method does not declare it.
			throw sneakyThrow( new CloudException("[GCSFolderIterator.setCloudManager] GCSManager is expected!") );
		}
	}

	public final boolean hasNext()
	{
		if( service == null )
		{
			if( debug ) manager.logDebug( "GCSFolderIterator.hasNext", "service is null" );
			return false;
		}

		// A null attributes array forces a fresh listing; index -1 marks that there is no current
		// batch.
		if( attributes == null )
		{
			// Trigger build file attribute list
			index = -1;
			chunk = null;
		}

		// Still inside the current batch, so no further listing call is needed.
		if( index >= 0 && index < attributes.length )
		{
			// Return true as value in attributes array is ready
			return true;
		}
		else
		{
			// Stops listing once the previous chunk reported completion, and keeps returning false
			// after that.
			if( chunk != null && ( listingComplete || chunk.isListingComplete() ) )
			{
				if( debug ) manager.logDebug( "GCSFolderIterator.hasNext", "isListingComplete() of path \"" + prefix + "\" return true" );
				// Here we return false as all chunk has been read!
				listingComplete = true;
				return false;
			}

			try
			{
				boolean isFound = false;
				
				StorageObjectsChunk originalChunk = chunk;

				if( chunk != null )
					originalChunk.getObjects();
				
				TreeSet<String> commonPrefixes = new TreeSet<String>();

				// Loops until a chunk yields at least one entry or comes back empty. A chunk whose
				// entries are all skipped as duplicates causes another call.
				while( !isFound )
				{
					// Working loop that return value at isFound is true
					if( debug ) manager.logDebug( "GCSFolderIterator.hasNext", "call listObjectsChunked() of path \"" + prefix + "\" to get next chunk of 1024 objects." );
					
					commonPrefixes.clear();
					
					// Asks for up to 1024 objects under "prefix/". A null delimiter lists
					// recursively, "/" lists one level. The call resumes from the prior chunk's
					// last key.
					chunk = service.listObjectsChunked(
						bucketName,
						prefix.equals( "" ) ? prefix : prefix + "/",
						// When delimiter is null, listObjectsChunked behave as recursive mode
						recursive ? null : "/",
						1024L,
					    originalChunk == null ? null : originalChunk.getPriorLastKey()
					);
					
					StorageObject[] objects = chunk.getObjects();
					

					if( chunk.getCommonPrefixes().length > 0 )
					{
						commonPrefixes.addAll( Arrays.asList( chunk.getCommonPrefixes() ) );
					}
					
					// The list is built with NAME_COMPARATOR.
					BackupFileList<FileAttribute> attributeList = new BackupFileList<FileAttribute>( NAME_COMPARATOR );

					if( debug )
					{
						manager.logDebug( "GCSFolderIterator.hasNext", objects.length + " # of objects return in this chunk." );
						for( StorageObject object : objects )
						{
							manager.logDebug( "GCSFolderIterator.hasNext", object.getName() );
						}

						manager.logDebug( "GCSFolderIterator.hasNext", commonPrefixes.size() + " # of common prefixes return in this chunk." );
						for( String commonPrefix : commonPrefixes )
						{
							manager.logDebug( "GCSFolderIterator.hasNext", commonPrefix );
						}
					}

					if( objects.length > 0 || chunk.getCommonPrefixes().length > 0 )
					{
						for( StorageObject object : objects )
						{
							// All item will reach to here when recursive is true ...

							// Manage duplication item (eg. folder with same name as file)
							// eg. C:/testing/1 is a folder, as well as a file also name as C:/testing/1
							String path = object.getName();

							boolean isDir = false;
							boolean existsObject = false;
							String entryName;
							
							if( !recursive )
							{
								// Hang the path to make it as standard value for later comparison
								String tmpPath = path;

								// Strips "prefix/" so that names are relative, for example
								// "a/b/c.txt" under prefix "a" becomes "b/c.txt".
								if( !prefix.equals("") && tmpPath.startsWith( prefix ) )
								{
									// We want to know the path that exclude the parent path
									tmpPath = tmpPath.subSequence( prefix.length() + 1, tmpPath.length() ).toString();
								}

								int pos = tmpPath.indexOf( "/" );

								// A deeper object stands for its first-level folder, which is
								// added only once through seenNames.
								if( pos > 0 )
								{
									// Extract only the directory name before "/"
									// e.g. mydev/ga/platform.drm will be return mydev
									String tmpName = tmpPath.substring( 0, pos );

									if( seenNames.contains( tmpName ) )
									{
										// Ignore if folder already insert to attributeList
										continue;
									}
									else
									{
										entryName = tmpName;
										seenNames.add( entryName );
										isDir = true;
									}

								}
								else if( tmpPath.endsWith( "_$folder$" ) )
								{
									// eg. mydev/ga_$folder$
									// Indicate it is folder, remove the "_$folder$" part from the end
									String tmpName = tmpPath.substring( 0, tmpPath.length() - 9 );
									if( seenNames.contains( tmpName ) )
									{
										continue;
									}
									else
									{
										// An empty folder marker object
										isDir = true; // if it is ends with "name_$folder$" then we known it is a folder
										existsObject = true; // if it is ends with "name_$folder$" then we known it really exists in google storage
										entryName = tmpName;
										seenNames.add( entryName );
										// Ignore any commonPrefixes with a path suffix with same as tmpName
										commonPrefixes.remove( prefix.equals( "" ) 
												? tmpName + "/" 
												: prefix + "/" + tmpName + "/" );
									}
								}
								else
								{
									entryName = tmpPath;
								}

								// Indicate entryName is a folder or not
								FileAttribute att = null;
								
								if( isDir )
								{
									// Time and size come from the object only for marker folders;
									// implied folders get 0.
									att = new GCSFileAttribute( manager.resolvePath( prefix, entryName ), entryName,
											FileType.DIRECTORY, existsObject ? object.getLastModifiedDate().getTime() : 0, existsObject ? object.getContentLength() : 0, 0, false, false );
								}
								else
								{
									if( parseGzip )
									{
										try
										{
											// If the name cannot be parsed, an error event is
											// fired and the entry falls back to a plain file
											// attribute.
											FileAttribute parsedAtt = manager.parseZipName( entryName );

											// Update the full path value as well
											String zipFilePath = manager.resolvePath( prefix, entryName );
											att = new GCSFileAttribute( zipFilePath, parsedAtt );
										}
										catch( CloudException ex )
										{
											String msg = new StringBuilder( "[GCSFolderIterator.hasNext] Failed to parseZipName, " ).append( entryName ).append( ", in " ).append( prefix ).append( ". Treating it file as not gzipped ..." ).toString();
											CloudEventSource eventSource = manager.getEventManager();
											eventSource.fireErrorEvent( msg );
										}
									}

									if( att == null )
									{
										String zipFilePath = manager.resolvePath( prefix, entryName );
										// default settings
										att = new GCSFileAttribute( zipFilePath, entryName, FileType.FILE, object.getLastModifiedDate().getTime(), object.getContentLength(), 0, false, false );
									}
								}

								attributeList.add( att );
								
							}
							else
							{
								// Indicate entryName is a folder or not

								isDir = false;

								// Method getName() will return full path to the file
								// Only treat as folder
								// 1. Object name         = boot.ini_$folder$ (is a folder that using desktop browser to create!)
								
								// The path with bucket name but with the reference of parent path
								// Exclude bucket name
								// eg. testing/mydev/ga/doc1.txt
								if( !prefix.equals( "" ) )
								{
									// Here the relative path may contain "/", because recursive
									// listing does not fold entries into folders.
									if( path.startsWith( prefix ) )
									{
										// We want to know the path that exclude the parent path
										path = path.subSequence( prefix.length() + 1, path.length() ).toString();
									}
								}

								// When parent directory:
								// ".../.blist-sysdata_$folder$" - means this underlying object is actually a folder
								if( path.endsWith( "_$folder$" ) )
								{
									isDir = true; // if it is ends with "name_$folder$" then we known it is a folder
									path = path.substring( 0, path.length() - 9 );
								}

								FileAttribute att = null;

								if( parseGzip && !isDir )
								{
									try
									{
										FileAttribute parsedAtt = manager.parseZipName( path );

										// Update the full path value as well
										String zipFilePath = manager.resolvePath( prefix, path );
										att = new GCSFileAttribute( zipFilePath, parsedAtt );
									}
									catch( CloudException e )
									{
										String msg = new StringBuilder( "[GCSFolderIterator.hasNext] Failed to parseZipName, " ).append( path ).append( ", in " ).append( prefix ).append( ". Treating it file as not gzipped ..." ).toString();
										CloudEventSource eventSource = manager.getEventManager();
										eventSource.fireErrorEvent( msg );
									}
								}

								if( att == null )
								{
									// Full path is the object key as stored, including any
									// "_$folder$" suffix, while the name has that suffix removed.
									att = new GCSFileAttribute( object.getName(), path, isDir ? FileType.DIRECTORY : FileType.FILE, object.getLastModifiedDate().getTime(), object.getContentLength(), 0, false, false );
								}

								attributeList.add( att );
							}
						}

						if( !recursive )
						{
							if( commonPrefixes.size() > 0 )
							{
								// Each common prefix becomes a folder entry, for example
								// "mydev/data/" gives name "data" under prefix "mydev". seenNames
								// is not checked here.
								for( String commonPrefix : commonPrefixes )
								{
									// eg. mydev/data/   return   mydev/data
									String fullPath = commonPrefix.substring( 0, commonPrefix.length() - 1 );

									// Hang the path to make it as standard value for later data processing
									String entryName = prefix.equals("") ? commonPrefix.substring( 0, commonPrefix.length() - 1 ) : commonPrefix.substring( prefix.length() + 1, commonPrefix.length() - 1 );

									attributeList.add( new GCSFileAttribute( fullPath, entryName, FileType.DIRECTORY, 0, 0, 0, false, false ) );
								}
							}
						}

						if( attributeList.size() > 0 )
						{
							isFound = true;
							attributes = new FileAttribute[ attributeList.size() ];
							for( int i = 0; i < attributeList.size(); i++ )
							{
								attributes[ i ] = attributeList.get( i );
							}
							index = 0;
						}
						else if( chunk.isListingComplete() )
						{
							isFound = true;
							attributes = null;
							index = -1;
						}
						originalChunk = chunk;
					}
					else
					{
						// No more object to be able load to attributes
						isFound = true;
						// An empty chunk ends the listing.
						attributes = null;
						index = -1;
					}
				} // while (done)
			
				if( index >= 0 )
				{
					return true;
				}
				else
				{
					// Here we return false as no more FileAttribute is built!!!
					// Here we return false as all chunk has been read!
					listingComplete = true;
					return false;
				}

			}
			catch( ServiceException e )
			{
				// Any failure ends the listing and is passed on to the caller; errors are logged only when
				// debug is on.
				if( debug ) manager.logServiceError( "GCSFolderIterator.hasNext", "listObjectsChunked", e );
				// Here we pass on the service error as no more FileAttribute is built!!!
				listingComplete = true;
				throw sneakyThrow( e );
			}
			catch( Exception e )
			{
				// Any other exception than ServiceException
				if( debug ) manager.logDebug( "GCSFolderIterator.hasNext", "Exception occur: " + e.getMessage() );
				
				// Here we pass on the exception 
				listingComplete = true;
				throw sneakyThrow( e );
			}
			
			
		}

	}

	public final Object next()
	{
		// Throws NoSuchElementException when no batch is loaded or the batch is used up.
		if( attributes == null || index == attributes.length )
		{
			throw new NoSuchElementException( "[GCSFolderIterator.next] No more elements" );
		}
		else
		{
			FileAttribute att = attributes[ index++ ];
			
			if( !( att instanceof GCSFileAttribute ) )
			{
				// Plain attributes are wrapped so that each one carries a full path for the cache.
				att = new GCSFileAttribute( manager.resolvePath( prefix, att.getName() ), att );
			}
			
			if( cache != null )
			{
				GCSFileAttribute gcsAtt = (GCSFileAttribute)att;
				cache.put( gcsAtt.getFullPath(), gcsAtt );
			}
			
			return att;
		}
	}

	// Throws a checked exception from a method that does not declare it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Orders entries by name, with null names first. A null attribute throws RuntimeException.
	 */
	private static final Comparator<FileAttribute> NAME_COMPARATOR = new Comparator()
	{
		/**
		 * compare() for name comparison.
		 *
		 * @param o1 - FileAttribute object 1
		 * @param o2 - FileAttribute object 2
		 * @return an int < 0 if filename for att1 is "less than" filename for att2
		 *         an int = 0 if filename for att1 is "equal to" filename for att2
		 *         an int > 0 if filename for att1 is "greater than" filename for att2
		 */
		public int compare( Object o1, Object o2 )
		{
			// ensure parameters are cast to FileAttribute types
			FileAttribute att1 = (FileAttribute)o1;
			FileAttribute att2 = (FileAttribute)o2;

			// parameters need to be FileAttribute type and not null
			if( att1 != null && att2 != null )
			{
				String name1 = att1.getName();
				String name2 = att2.getName();
				if( name1 == null )
				{
					// Two nulls are equal.
					if( name2 == null )
					{
						return 0;
					}
					// att1 is less than att2 when att1's name is null and att2's name is not.
					return -1;
				}
				// att1 is greater than att2 when att2's name is null and att1's name is not.
				if( name2 == null )
				{
					return 1;
				}
				// att1 is greater than, equal to, or less than att2 based on lexicographical string comparison of their names
				return name1.compareTo( name2 );
			}
			else
			{
				// mismatch parameters of methods comparison class
				throw new RuntimeException( "[GCSFolderIterator.FileAttribute_FILENAME_CMP.compare] att1 and att2 cannot be null" );
			}
		}
	};
}
