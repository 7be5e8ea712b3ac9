package com.ixdaria.afc.cloud;

import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.Cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.impl.rest.httpclient.RestStorageService;
import org.jets3t.service.model.StorageObject;

/**
 * Cloud folder iteration implementation based on AFC folder iteration mechanism
 */
public final class RestCloudFolderIterator
extends FolderIterator
implements CloudConstants
{
	///////////////////////////////////////////
	//
	// Static members

	// For plug-in debugging
	private static final String debugProperty =
			System.getProperty("com.ixdaria.afc.cloud.ctyun.RestCloudFolderIterator.debug", "true");
	/**
	 * Debug output needs both the system property and RestCloudManager.debugEnabled; the property
	 * defaults to "true", so by default debugEnabled alone decides.
	 */
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty) && RestCloudManager.debugEnabled;

	////////////////////////////////////////////
	//
	// Members

	// cloud related

	// cloud bucket name taken from the folder path
	// e.g. bucket1 given bucket1/folder1
	private String bucket;

	// folder prefix of the folder after cloud bucket name, if any
	// e.g. folder1/folder2 given bucket1/folder1/folder2, or
	// e.g. "" (empty string) given bucket1
	private String prefix;

	// true to list all objects under the prefix without a delimiter,
	// otherwise only the first level is listed
	private boolean flat;
	/**
	 * Attributes built from one listing chunk, handed out by next() in order; null before the
	 * first fetch and after a chunk that yielded nothing.
	 */
	private FileAttribute[] pendingAttributes; // pocket of extracted attributes from a chunk
	/**
	 * Position of the next attribute in pendingAttributes; kept at -1 while nothing is pending.
	 */
	private int index;
	/**
	 * Once set, hasNext() stops fetching chunks and returns false after the pending attributes run
	 * out.
	 */
	private boolean listingDone; // true if listing already done

	private RestCloudManager cloudManager;
	private RestStorageService service;
	private StorageObjectsChunk currentChunk;

	// track seen directories for non-flat mode
	private HashSet<String> seenDirectories = new HashSet<String>();

	// attribute cache
	private Cache attributeCache;

	// GZIP related
	private boolean parseZip;
	private boolean verbose;

	///////////////////////////////////////////

	// internal use only
	protected RestCloudFolderIterator()
	{
		// empty constructor
	}

	// internal use only
	private RestCloudFolderIterator(String path, // cloud path without URI prefix but has cloud bucket name
			boolean flat, boolean parseZip, boolean verbose)
	{
		// Splits the path at its first "/": "bucket1/folder1/" gives bucket "bucket1" and prefix
		// "folder1", and "bucket1" gives an empty prefix.
		this();

		// separate bucket and prefix
		int slash = path.indexOf("/");
		if (slash < 0)
		{ // no "/" found, path has no prefix
			bucket = path;
			prefix = "";
		}
		else
		{ // has prefix in path
			bucket = path.substring(0, slash);
			prefix = path.substring(slash + 1, path.length());

			// Only one trailing "/" is dropped, so "b/f//" leaves prefix "f/".
			if (prefix.length() > 0 && path.endsWith("/"))
				prefix = prefix.substring(0, prefix.length() - 1);
		}

		cloudManager = null;
		service = null;
		pendingAttributes = null;
		index = 0;
		listingDone = false;

		this.flat = flat;
		this.parseZip = parseZip;
		this.verbose = verbose;

		attributeCache = null;
	}

	// for calling during instantiation
	public static RestCloudFolderIterator create(
			String path, // cloud path without URI prefix but has cloud bucket name
			boolean calculateSize, // ignored
			boolean flat, // true to list all objects under the prefix without a delimiter
			boolean extractAsZIP, // parse file names as gzipped
			boolean formatZIP
	)
	{
		// calculateSize is not used; formatZIP is passed on as the verbose flag.
		return new RestCloudFolderIterator(path, flat, extractAsZIP, formatZIP);
	}

	// binds this iterator to a RestCloudManager
	@SneakyThrows
	public final void setCloudManager(CloudManager cloudManager)
	{
		// Any other CloudManager type is rejected, because listing needs the RestStorageService
		// and attribute cache that only RestCloudManager supplies.
		if (cloudManager instanceof RestCloudManager)
		{
			this.cloudManager = (RestCloudManager) cloudManager;
			service = this.cloudManager.getStorageService();
			attributeCache = this.cloudManager.getAttributeCache();
		}
		else
		{
			// CloudException is checked, and @SneakyThrows lets it through without a throws
			// clause.
			throw new CloudException(getClass().getSimpleName() + ".setCloudManager] "
					+ "RestCloudManager is expected!");
		}
	}

	///////////////////////////////////////////
	//
	// AbstractCloudFolderIterator Implementation

	@Override
	@SneakyThrows
	public final boolean hasNext()
	{
		// has no service, simply means no object available
		if (service == null)
		{
			if (debugEnabled)
				RestCloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "service is null");
			// An iterator with no bound manager acts as an empty listing rather than throwing.
			return false;
		}

		// first time invoke
		if (pendingAttributes == null)
		{
			currentChunk = null;
			// A negative index together with a null currentChunk marks the first call, so the next
			// check is skipped and a chunk is fetched.
			index = -1; // just first time
		}

		// regular, pending attributes exists
		if (index >= 0 && index < pendingAttributes.length)
			return true;

		// exclude first time invoke
		if (currentChunk != null)
		{ // reach the end already
			// Listing ends only once the service reports a complete listing after the current
			// chunk has been used up.
			if (listingDone || currentChunk.isListingComplete())
			{
				if (debugEnabled)
					RestCloudManager.logDebug(getClass().getSimpleName() + ".hasNext",
							"isListingComplete() of path \"" + prefix + "\" return true");

				listingDone = true;
				return false;
			}
		}

		// retrieve next chunk
		while (true)
		{
			// reuse last chunk key to get next chunk
			StorageObjectsChunk lastChunk = currentChunk; // store last chunk
			try
			{
				// retrieve next chunk
				if (debugEnabled)
					RestCloudManager.logDebug(getClass().getSimpleName() + ".hasNext",
							"call listObjectsChunked() of path \"" + prefix + "\" to get next chunk of "
									+ RestCloudManager.getListChunkSize() + " objects.");

				// The prefix gets a trailing "/" so that "folder1" does not also match "folder10".
				// A null delimiter lists every level; "/" lists only the first level. The prior
				// last key resumes from where the previous chunk stopped.
				currentChunk = service.listObjectsChunked(bucket,
						prefix.equals("") ? prefix : prefix + "/", flat ? null : "/",
						RestCloudManager.getListChunkSize(), lastChunk == null ? null : lastChunk.getPriorLastKey());
				StorageObject[] objects = currentChunk.getObjects();

				if (debugEnabled)
				{
					RestCloudManager.logDebug(getClass().getSimpleName() + ".hasNext",
							objects.length + " # of objects return in this chunk.");
					for (StorageObject object : objects)
						RestCloudManager.logDebug("RestCloudFolderIterator.hasNext", object.getName());
				}

				String[] commonPrefixes = currentChunk.getCommonPrefixes();

				if (debugEnabled)
				{
					RestCloudManager.logDebug(getClass().getSimpleName() + ".hasNext",
							commonPrefixes.length + " # of common prefixes return in this chunk.");
					for (String prefix : commonPrefixes)
						RestCloudManager.logDebug("RestCloudFolderIterator.hasNext", prefix);
				}

				ArrayList<FileAttribute> pocket = new ArrayList<FileAttribute>();

				if (objects.length > 0)
				{

					// pool objects to supply attributes
					for (StorageObject object : objects)
					{
						// In non-flat mode a deeper object such as "a/b.txt" is reported once as
						// directory "a"; seenDirectories removes duplicates across chunks.
						String name = object.getName();
						if (!flat)
						{
							String dirName = name;
							boolean directory = false;

							// remove leading prefix
							if (!prefix.equals("") && dirName.startsWith(prefix))
								dirName = dirName.subSequence(prefix.length() + 1, dirName.length())
										.toString(); // + 1 is to remove the "/" as well

							// The object whose name equals the prefix (the folder marker itself)
							// becomes empty and is skipped.
							if (!dirName.equals(""))
							{
								int separator = dirName.indexOf("/");
								// A separator at index 0 is not treated as a directory, so such a
								// name is kept whole and reported as a file.
								if (separator > 0)
								{
									dirName = dirName.substring(0, separator);

									// check if directory already seen
									if (seenDirectories.contains(dirName))
									{
										continue; // directory already seen
									}

									// add directory to seen set and create directory attribute
									seenDirectories.add(dirName);
									directory = true;
								}

								// create attribute for file or directory
								FileAttribute attribute = createAttribute(object.getName(), dirName,
										directory ? FileType.DIRECTORY : FileType.FILE,
										object.getLastModifiedDate().getTime(), object.getContentLength(), 0,
										parseZip, verbose);

								pocket.add(attribute);
							}
						}
						else
						{
							boolean directory = false;

							// remove leading prefix
							if (!prefix.equals(""))
							{
								// remove prefix from object name
								String objectName = name;
								// Every object name then loses prefix plus one character; this
								// relies on the listing prefix ending in "/".
								if (name.startsWith(prefix))
									objectName =
											objectName.subSequence(prefix.length() + 1, objectName.length()).toString(); // + 1 is to remove the "/" as well
								name = objectName;
							}

							// add file entry
							if (!name.equals(""))
							{
								// removing trailing "/" if there is
								if (name.endsWith("/"))
								{
									// In flat mode a key ending in "/" is taken as a directory
									// marker and loses that slash.
									name = name.substring(0, name.length() - 1); // remove trailing "/"
									directory = true;
								}

								// create attribute for file or directory
								FileAttribute attribute = createAttribute(object.getName(),
										name,
										directory ? FileType.DIRECTORY : FileType.FILE,
										object.getLastModifiedDate().getTime(), object.getContentLength(), 0,
										parseZip, verbose);

								pocket.add(attribute);
							}
						}
					} // for

				} // if (objects.length > 0)

				// verify common prefix
				if (!flat && commonPrefixes.length > 0)
				{

					// add all common prefixes to pool
					for (String commonPrefix : commonPrefixes)
					{

						// prepare info for attribute
						String dirName = commonPrefix;
						// A common prefix with no inner "/" after the folder prefix is removed is
						// still created as FileType.FILE.
						boolean directory = false;

						// if prefixed with folder prefix, then remove it
						if (!prefix.equals(""))
						{
							// remove prefix from object name
							if (dirName.startsWith(prefix))
								dirName = dirName.subSequence(prefix.length() + 1, dirName.length())
										.toString(); // + 1 is to remove the "/" as well

						}

						// check if containing sub directory
						int separator = dirName.indexOf("/");
						if (separator > 0)
						{
							dirName = dirName.substring(0, separator);

							// check if directory already seen
							if (seenDirectories.contains(dirName))
							{
								continue; // directory already seen
							}

							// add directory to seen set
							seenDirectories.add(dirName);
							directory = true;
						}

						// The attribute path is the common prefix without its trailing "/", while
						// dirName is its first path segment.
						String name = commonPrefix;

						// removing trailing "/"
						if (commonPrefix.length() > 0 && commonPrefix.endsWith("/"))
							name = commonPrefix.substring(0, commonPrefix.length() - 1); // remove trailing "/"

						// create attribute for file or directory
						FileAttribute attribute = createAttribute(name, dirName,
								directory ? FileType.DIRECTORY : FileType.FILE, 0, 0, 0, parseZip, verbose);

						pocket.add(attribute);
					}
				}

				// An empty chunk ends the fetch loop only once the service reports a complete
				// listing; index -1 then makes hasNext() report the end and stop.
				if (pocket.size() > 0)
				{
					// converting pocket to pending attribute list
					pendingAttributes = pocket.toArray(new FileAttribute[pocket.size()]);
					index = 0; // has something to supply

					break; // done
				}
				else
				{
					// has nothing to supply
					pendingAttributes = null;
					// Must stay negative so the check below reports the end of the listing.
					index = -1; // must be negative

					if (currentChunk.isListingComplete())
						break; // done
				}
			}
			catch (ServiceException e)
			{
				if (debugEnabled)
				{
					cloudManager.logServiceError(getClass().getSimpleName() + ".hasNext", "listObjectsChunked", e);
					e.printStackTrace();
				}
				// Any listing failure is passed on to the caller, and later calls return false
				// without retrying.
				listingDone = true;

				throw e;
			}
			catch (Exception e)
			{
				if (debugEnabled)
				{
					RestCloudManager.logDebug(getClass().getSimpleName() + ".hasNext",
							"Exception occur: " + e.getMessage());
					e.printStackTrace();
				}
				listingDone = true;

				throw e;
			}
		}

		// return if directory has more files available
		if (index >= 0)
			return true;
		else
		{ // directory reach the end
			listingDone = true;

			return false;
		}
	}

	/**
	 * Create a FileAttribute to be returned
	 * 
	 * @param filePath full cloud file path with bucket name but not including its URL prefix.
	 * @param fileName file name of the cloud file or directory.
	 * @param fileType FileType of file or directory of FileType.FILE or FileType.DIRECTORY
	 *          respectively.
	 * @param lastModified UNIX time of last modification time in milliseconds from Epoch.
	 * @param length content length of the cloud object.
	 * @param crc not used, 0 is always passed on.
	 * @param extractAsZIP boolean - true if file names are parsed as gzipped.
	 * @param verbose boolean - passed on to the RestCloudFileAttribute.
	 * @return RestCloudFileAttribute
	 */
	private RestCloudFileAttribute createAttribute(
			String filePath, // full cloud file path with bucket name but not including its URL prefix
			String fileName, // file name of the cloud file or directory
			FileType fileType, // FileType of file or directory of FileType.FILE or FileType.DIRECTORY
													// respectively
			long lastModified, // UNIX time of last modification time in milliseconds from Epoch
			long length, // content length of the cloud object
			int crc, // not used
			boolean extractAsZIP, // true if file names are parsed as gzipped
			boolean verbose
	)
	{
		// Stays null unless a ZIP-named file parses; failures fall back to the plain name below.
		RestCloudFileAttribute attribute = null;

		// check if need to parse file name as gzipped,
		// and prepare file attribute accordingly
		try
		{
			if (extractAsZIP && fileType.isFile())
			{ // parse out file name only as zipped for file type
				// Only files are parsed as zipped names; directories always keep their raw names.
				FileAttribute zipped = cloudManager.parseZipName(fileName);
				attribute = new RestCloudFileAttribute(cloudManager //
						.resolvePath(prefix, zipped.getName()), // full cloud file path
						zipped);
			}
		}
		catch (CloudException e)
		{
			String message = "[RestCloudFolderIterator.hasNext] Failed to parseZipName, " + fileName
					+ ", in " + prefix + ". Treating it file as not gzipped ...";
			// A name that cannot be parsed is reported as an error event and the file is still
			// listed under its original name.
			cloudManager.getEventManager().fireErrorEvent(message);
		}

		// taking original name as the file name
		if (attribute == null)
		{
			attribute = new RestCloudFileAttribute(filePath, // full cloud file path with bucket name but
																											 // not including its URL prefix
					fileName, // file name without path and URL like 'file1.txt' in 'file path' of
										// '/bucket/.../file1.txt'
					fileType, // FileType enum object of FileType.FILE or FileType.DIRECTORY
					lastModified, // file modification time as UNIX time in milliseconds from Epoch
					length, // content length of the cloud object
					0,
					extractAsZIP,
					verbose
			);
		}

		return attribute;
	}

	@Override
	public final Object next()
	{
		// index is never checked for -1, so callers must get true from hasNext() before calling
		// next().
		if (pendingAttributes == null || index == pendingAttributes.length)
			throw new NoSuchElementException(
					"[" + getClass().getSimpleName() + ".next] no more elements");

		FileAttribute attribute = pendingAttributes[index++];

		// wrap attributes that are not yet RestCloudFileAttribute with their full path
		FileAttribute result =
				attribute instanceof RestCloudFileAttribute ? attribute : new RestCloudFileAttribute(
						cloudManager.resolvePath(prefix, attribute.getName()), attribute);

		if (attributeCache != null)
		{
			// The cast holds because result is always a RestCloudFileAttribute by this point.
			RestCloudFileAttribute cfa = (RestCloudFileAttribute) result;
			// Cached under its full path so later attribute lookups can skip a remote call.
			attributeCache.put(cfa.getFullPath(), cfa);
		}

		return result;
	}
}
