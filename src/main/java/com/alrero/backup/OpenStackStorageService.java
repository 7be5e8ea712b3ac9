/*
 * Gives backup code access to an OpenStack object store. getUserData fetches a token and copies
 * the credential's region endpoint into storageUrl, and the container and object calls then send
 * requests against that URL through the inherited performRequest, which builds OpenStackRequest
 * instances via buildRequest. Most calls first check that a token provider is set and encode
 * object names through BackupSetActions. Folders exist as zero-byte objects named _$folder$ under
 * the folder path: listings hide them, createFolder writes one and deleting a directory removes
 * only that marker. Listings are paged up to 500 entries, with a returned name used as the next
 * marker.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.BaseAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidAccessInfoException;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.restclient.HttpMethod;
import com.ixdaria.afc.cloud.restclient.ProxyServer;
import com.ixdaria.afc.cloud.restclient.RestRequestBuilder;
import com.ixdaria.afc.cloud.restclient.RestStorageService2;
import com.ixdaria.afc.cloud.restclient.ServiceException2;
import com.ixdaria.afc.cloud.restclient.TokenProvider;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.StorageObjectsChunk;
import com.ixdaria.afc.cloud.restclient.entity.openstack.ContainerEntity;
import com.ixdaria.afc.cloud.restclient.entity.openstack.StorageObjectEntity;
import com.ixdaria.afc.cloud.restclient.entity.openstack.TenantsEntity;
import com.sun.jersey.client.apache4.ApacheHttpClient4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;

/**
 * REST storage service for OpenStack object storage (containers and objects).
 */
public class OpenStackStorageService extends RestStorageService2 {
	/**
	 * host, port and secure are used only by getTenants2 to reach the identity service; storage
	 * calls go to storageUrl instead.
	 */
	private String host;
	private int port;
	private boolean secure;

	/**
	 * Stays null until getUserData runs, so that method must be called after authentication and
	 * before any container or object call.
	 */
	protected String storageUrl;
	protected String lastMarker;

	public OpenStackStorageService(OpenStackCredentials cred, BaseAccessInfo accInfo) {
		// Takes host, port and the SSL flag from the access info itself.
		this(cred, accInfo, accInfo.getHost(), accInfo.getPort(), accInfo.isUseSsl());
	}

	public OpenStackStorageService(OpenStackCredentials cred, BaseAccessInfo accInf, String host, int port, boolean x) {
		super(cred, accInf);

		this.host = host;
		this.port = port;
		this.secure = x;
		this.lastMarker = null;
	}

	@Override
	public final MediaType getMediaType() {
		return MediaType.APPLICATION_JSON_TYPE;
	}

	/**
	 * Called for its side effect. getAccessToken may fetch a token, after which the credential's
	 * region endpoint becomes storageUrl. No proxy data is returned.
	 */
	public ProxyServer getUserData() throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.getUserData] OpenStackStorageService is not authenticated");
		}

		// Fetching the access token also resolves the region endpoint used as storage URL
		OpenStackCredentials credentials = (OpenStackCredentials) tokenProvider;
		credentials.getAccessToken();
		storageUrl = credentials.getRegionEndpoint();
		return null;
	}

	/**
	 * Returns tenant names mapped to tenant ids, read from the identity service's tenants list.
	 */
	public final Map<String, String> getTenants2() throws InvalidAccessInfoException, ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.getTenants] OpenStackStorageService is not authenticated");
		}

		IAccessInfo accessInfo = this.accessInfo;
		if (accessInfo instanceof OpenStackAccessInfo) {
			String[] resourcePath = new String[] {};

			String strUrl = (this.secure ? "https://" : "http://") + this.host + ":" + this.port + "/v2.0" + "/tenants";
			TenantsEntity tenantsResponse = performRequest(HttpMethod.GET, TenantsEntity.class, strUrl, resourcePath);

			final List<TenantsEntity.Tenant> tenants = tenantsResponse.getTenants();
			Map<String, String> map = new HashMap<String, String>();
			for (TenantsEntity.Tenant tenant : tenants) {
				// If two tenants share a name, the later one in the response replaces the earlier
				// one.
				map.put(tenant.getName(), tenant.getId());
			}
			return map;
		}
		// Any access info that is not OpenStackAccessInfo is rejected.
		throw new InvalidAccessInfoException(accessInfo);
	}

	public OpenStackCredentials getCredential() {
		return (OpenStackCredentials) super.getTokenProvider();
	}

	public final List<ContainerEntity> listContainers() throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.listContainers] OpenStackStorageService is not authenticated");
		}

		String[] resourcePath = new String[] {};
		Map<String, Object> queryParams = new HashMap<String, Object>();
		// The json format makes the server return a list that maps to ContainerEntity objects.
		queryParams.put("format", "json");

		return super.performRequest(HttpMethod.GET, List.class, ContainerEntity.class, this.storageUrl, resourcePath, queryParams);
	}

	public final boolean createContainer(String name) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.createContainer] OpenStackStorageService is not authenticated");
		}

		String[] resourcePath = new String[] { name };

		Map headers = new HashMap();
		// Apache HttpClient 4 sets Content-Length on its own and rejects a request that already
		// has one, so the header is added by hand only for other clients.
		if (!(this.client instanceof ApacheHttpClient4)) {
			headers.put("Content-Length", "0");
		}

		// A PUT on the bare container name creates it. true is returned whenever performRequest
		// does not throw.
		super.performRequest(HttpMethod.PUT, Void.class, null, this.storageUrl, resourcePath, null, headers);
		return true;
	}

	/**
	 * Looks up one object or pseudo-directory with a prefix listing limited to one entry. Returns
	 * null when the first hit is not exactly the requested path.
	 */
	public final StorageObject getObjectDetails(String containerName, String objPath, String objName) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.getObjectDetails] OpenStackStorageService is not authenticated");
		}

		String[] resourcePath = new String[] { containerName };

		String objectPath = null;
		// Joins with exactly one slash: docs and a.txt, or docs/ and a.txt, both give docs/a.txt.
		// A null, empty or "/" parent gives just a.txt.
		if (objPath == null || objPath.equals("") || objPath.equals("/")) {
			objectPath = objName;
		} else {
			if (objPath.endsWith("/")) {
				objectPath = objPath + objName;
			} else {
				objectPath = objPath + "/" + objName;
			}
		}

		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("format", "json");
		queryParams.put("delimiter", "/");
		// The prefix is sent unencoded. With delimiter "/", a directory comes back as a subdir
		// entry ending in a slash.
		queryParams.put("prefix", objectPath);
		queryParams.put("limit", "1");

		List<StorageObjectEntity> entities = super.performRequest(HttpMethod.GET, List.class, StorageObjectEntity.class, this.storageUrl, resourcePath,
				queryParams);

		if (entities.size() == 0) {
			return null;
		}

		StorageObjectEntity entity = (StorageObjectEntity) entities.get(0);
		boolean bIsDirectory = false;
		String subDir = entity.getSubdir();

		String objectName = null;
		// A subdir such as docs/sub/ loses its trailing slash, giving docs/sub, and is flagged as
		// a directory.
		if (subDir != null) {
			bIsDirectory = true;
			objectName = subDir.substring(0, subDir.length() - 1);
		} else {
			objectName = entity.getName();
		}

		// A prefix also matches longer names, so asking for file could return file2; such a hit
		// yields null instead of the wrong object.
		if (!objectName.equals(objectPath) && !(objectName + "/").equals(objectPath)) {
			return null;
		}

		// Only the last segment is returned as the name, so docs/sub becomes sub.
		int index = objectName.lastIndexOf("/");
		if (index >= 0) {
			objectName = objectName.substring(index + 1, objectName.length());
		}

		try {
			SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			simpleDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Directories report size 0, and a missing last_modified gives a null date instead of
			// a parse error.
			return new StorageObject(objectName, null, null, bIsDirectory, bIsDirectory ? 0L : entity.getBytes(), null,
					entity.getLast_modified() == null ? null : parseLastModified(simpleDateFormatter, entity.getLast_modified()));
		} catch (ParseException e) {
			String msg = "[OpenStackStorageService.getObjectDetails] Fail to parse date, last_modified: " + entity.getLast_modified();
			if (this.debugEnabled) {
				System.out.println(msg);
			}
			throw new ServiceException2(msg, e);
		}
	}

	/**
	 * Cuts the fraction to three digits before parsing. Lenient SSS parsing would read .123456 as
	 * 123456 milliseconds, about two minutes too late, while .123 is read correctly.
	 */
	private static Date parseLastModified(SimpleDateFormat formatter, String lastModified) throws ParseException {
		int dot = lastModified.indexOf('.');
		if (dot >= 0 && lastModified.length() > dot + 4) {
			lastModified = lastModified.substring(0, dot + 4);
		}
		return formatter.parse(lastModified);
	}

	/**
	 * Lists one level of a container below objectName. Each entry is turned into a StorageObject
	 * named by its last path segment.
	 */
	private List<StorageObject> listObjects(String containerName, String objectName, int limit, String marker) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.listObjects] OpenStackStorageService is not authenticated");
		}

		String path = null;
		// Empty, null or "/" means the container root, so no prefix is sent.
		if (objectName == null || objectName.equals("") || objectName.equals("/")) {
			path = null;
		} else {
			try {
				// Any trailing slash is removed before encoding and one slash is added after it.
				// For a name that encoding leaves unchanged, a/b/ and a/b both give the prefix
				// a/b/.
				if (objectName.endsWith("/")) {
					objectName = objectName.substring(0, objectName.length() - 1);
				}
				objectName = BackupSetActions.urlEncodePath(objectName);
				path = objectName + "/";
			} catch (IOException e) {
				throw new ServiceException2("[OpenStackStorageService.listObjects] Failed to encode access token in UTF-8 format", e);
			}
		}

		String[] resourcePath = new String[] { containerName };

		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("format", "json");
		queryParams.put("delimiter", "/");

		if (path != null) {
			queryParams.put("prefix", path);
		}

		// A limit of zero or less is left out, which lets the server apply its own default page
		// size.
		if (limit > 0) {
			queryParams.put("limit", limit);
		}

		if (marker != null && !marker.equals("")) {
			// Markers are bare names, so the prefix is put in front. With prefix a/b/ and marker
			// x, the listing resumes after a/b/x.
			queryParams.put("marker", (path != null ? path : "") + marker);
		}

		List<StorageObjectEntity> entities = super.performRequest(HttpMethod.GET, List.class, StorageObjectEntity.class, this.storageUrl, resourcePath,
				queryParams);

		List<StorageObject> objects = new ArrayList<StorageObject>();
		// A new formatter is made for each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		simpleDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (StorageObjectEntity entity : entities) {
			// Folder marker objects are hidden, so the result can be shorter than the requested
			// limit.
			if (entity != null && entity.getName() != null && entity.getName().endsWith("_$folder$")) {
				continue;
			}

			try {
				// Object Name
				boolean bIsDirectory = false;
				String subDir = entity.getSubdir();

				String objName = null;
				if (subDir != null) {
					bIsDirectory = true;
					objName = subDir.substring(0, subDir.length() - 1);
				} else {
					objName = entity.getName();
				}

				int index = objName.lastIndexOf("/");
				if (index >= 0) {
					objName = objName.substring(index + 1, objName.length());
				}

				StorageObject obj = new StorageObject(objName, null, null, bIsDirectory, bIsDirectory ? 0L : entity.getBytes(), null,
						entity.getLast_modified() == null ? null : parseLastModified(simpleDateFormatter, entity.getLast_modified()));
				objects.add(obj);
			} catch (ParseException e) {
				String msg = "[OpenStackStorageService.listObjects] Fail to parse date, last_modified: " + entity.getLast_modified();
				if (this.debugEnabled) {
					System.out.println(msg);
				}
				// One bad date aborts the whole listing with a ServiceException2.
				throw new ServiceException2(msg, e);
			}
		}
		return objects;
	}

	/**
	 * Asks for 502 entries and keeps at most 500. When 500 are kept, the 500th entry's short name
	 * becomes the next marker; a shorter page returns a null marker, which marks the end. If
	 * exactly 500 entries remain, the following call returns an empty chunk.
	 */
	public final StorageObjectsChunk listObjectsChunk(String containerName, String objectName, String chunkMarker) throws ServiceException2 {
		int profileLimit = 500;
		int loopLimit = 502;
		int ajustedLimit = 500;

		List<StorageObject> objects = listObjects(containerName, objectName, loopLimit, chunkMarker);

		List<StorageObject> objList = new ArrayList<StorageObject>();
		StorageObject lastObj = null;
		int index = 0;
		for (StorageObject obj : objects) {
			objList.add(obj);
			++index;

			if (index >= ajustedLimit) {
				lastObj = obj;
				break;
			}
		}

		if (lastObj == null) {
			return new StorageObjectsChunk(chunkMarker, profileLimit, objList, null);
		} else {
			return new StorageObjectsChunk(chunkMarker, profileLimit, objList, lastObj.getName());
		}
	}

	/**
	 * Creates a folder by uploading an empty marker object at container/encodedFolder/_$folder$.
	 */
	public final boolean createFolder(String containerName, String folderName) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.createFolder] OpenStackStorageService is not authenticated");
		}

		if (folderName == null || folderName.equals("")) {
			throw new IllegalArgumentException("[OpenStackStorageService.createFolder] folder name cannot be null or empty.");
		}

		String path = null;
		try {
			path = BackupSetActions.urlEncodePath(folderName);
		} catch (IOException e) {
			throw new ServiceException2("[OpenStackStorageService.createFolder] Failed to encode access token in UTF-8 format", e);
		}

		String[] resourcePath = new String[] { containerName, path, "_$folder$" };

		Map headers = new HashMap();
		if (!(this.client instanceof ApacheHttpClient4)) {
			headers.put("Content-Length", "0");
		}

		// An empty stream still gives the PUT a body, so OpenStackRequest marks it as
		// octet-stream.
		InputStream inputStream = new ByteArrayInputStream(new byte[0]);
		super.performRequest(HttpMethod.PUT, Void.class, null, this.storageUrl, resourcePath, null, headers, inputStream);
		return true;
	}

	/**
	 * Deletes a file by its encoded name. For a directory, only its _$folder$ marker is deleted;
	 * objects below it are not removed.
	 */
	public final boolean deleteStorageObject(String containerName, String objectName, boolean bIsDir) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.deleteStorageObject] OpenStackStorageService is not authenticated");
		}

		if (objectName == null || objectName.equals("")) {
			throw new IllegalArgumentException("[OpenStackStorageService.deleteStorageObject] storage object name cannot be null or empty.");
		}

		String objName = null;
		try {
			objName = BackupSetActions.urlEncodePath(objectName);
		} catch (IOException e) {
			throw new ServiceException2("[OpenStackStorageService.deleteStorageObject] Failed to encode access token in UTF-8 format", e);
		}

		String[] resourcePath = null;
		if (!bIsDir) {
			resourcePath = new String[2];
			resourcePath[0] = containerName;
			resourcePath[1] = objName;
			super.performRequest(HttpMethod.DELETE, String.class, this.storageUrl, resourcePath);
		} else {
			resourcePath = new String[3];
			resourcePath[0] = containerName;
			resourcePath[1] = objName;
			resourcePath[2] = "_$folder$";

			super.performRequest(HttpMethod.DELETE, String.class, this.storageUrl, resourcePath);
		}

		return true;
	}

	/**
	 * Copies within one container on the server side: a zero-length PUT to the encoded destination
	 * with X-Copy-From naming the source.
	 */
	public final boolean copyStorageObject(String containerName, String objNameFrom, String objNameTo) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.copyStorageObject] OpenStackStorageService is not authenticated");
		}

		if (objNameFrom == null || objNameFrom.equals("")) {
			throw new IllegalArgumentException("[OpenStackStorageService.copyStorageObject] storage object name (from) cannot be null or empty.");
		}

		if (objNameTo == null || objNameTo.equals("")) {
			throw new IllegalArgumentException("[OpenStackStorageService.copyStorageObject] storage object name (to) cannot be null or empty.");
		}

		String newObjName = null;
		try {
			newObjName = BackupSetActions.urlEncodePath(objNameTo);
		} catch (IOException e) {
			throw new ServiceException2("[OpenStackStorageService.copyStorageObject] Failed to encode access token in UTF-8 format", e);
		}

		String[] resourcePath = new String[] { containerName, newObjName };

		Map headers = new HashMap();
		// The source goes into the header as container/name without passing through urlEncodePath.
		headers.put("X-Copy-From", containerName + "/" + objNameFrom);
		if (!(this.client instanceof ApacheHttpClient4)) {
			headers.put("Content-Length", "0");
		}

		InputStream inputStream = new ByteArrayInputStream(new byte[0]);
		super.performRequest(HttpMethod.PUT, Void.class, null, this.storageUrl, resourcePath, null, headers, inputStream);
		return true;
	}

	/**
	 * Returns the response body stream of a GET on the encoded object path; the caller reads the
	 * content from it and must close it.
	 */
	public final InputStream getDownloadInputStream(String containerName, String objectName) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.getDownloadInputStream] OpenStackStorageService is not authenticated");
		}

		if (objectName == null || objectName.equals("")) {
			throw new IllegalArgumentException("[OpenStackStorageService.getDownloadInputStream] storage object name cannot be null or empty.");
		}

		String objName = null;
		try {
			objName = BackupSetActions.urlEncodePath(objectName);
		} catch (IOException e) {
			throw new ServiceException2("[OpenStackStorageService.getDownloadInputStream] Failed to encode access token in UTF-8 format", e);
		}

		String[] resourcePath = new String[2];
		resourcePath[0] = containerName;
		resourcePath[1] = objName;
		InputStream is = super.performRequest(HttpMethod.GET, InputStream.class, null, this.storageUrl, resourcePath);

		return is;
	}

	/**
	 * Uploads the stream as the object body and returns the server's response text.
	 */
	public final String uploadFile(String containerName, String objectName, InputStream is) throws ServiceException2 {
		if (!hasTokenProvider()) {
			throw new ServiceException2("[OpenStackStorageService.uploadFile] OpenStackStorageService is not authenticated");
		}

		if (objectName == null || objectName.equals("")) {
			throw new IllegalArgumentException("[OpenStackStorageService.uploadFile] storage object name cannot be null or empty.");
		}

		String objName = null;
		try {
			objName = BackupSetActions.urlEncodePath(objectName);
		} catch (IOException e) {
			throw new ServiceException2("[OpenStackStorageService.uploadFile] Failed to encode access token in UTF-8 format", e);
		}

		String[] resourcePath = new String[2];
		resourcePath[0] = containerName;
		resourcePath[1] = objName;

		String str = null;
		str = super.performRequest(HttpMethod.PUT, String.class, null, this.storageUrl, resourcePath, null, null, is);
		return str;
	}

	/**
	 * Every request made through performRequest is built as an OpenStackRequest, so it carries the
	 * X-Auth-Token header.
	 */
	@Override
	protected RestRequestBuilder buildRequest(HttpMethod httpMethod, String host, String protocol, Map<String, Object> queryParams, Map<String, Object> headers,
			InputStream inputStream, MediaType mediaType) {
		return new OpenStackRequest(this, httpMethod, host, protocol, queryParams, headers, inputStream, null);
	}

	/**
	 * The provider is always the OpenStackCredentials passed to the constructor, so
	 * getCredential's cast holds.
	 */
	@Override
	public TokenProvider getTokenProvider() {
		return getCredential();
	}
}
