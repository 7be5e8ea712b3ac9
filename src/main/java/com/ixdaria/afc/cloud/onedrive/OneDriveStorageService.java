/*
 * Wraps the OneDrive Live REST API behind one fixed base address. Each public operation first
 * checks for a token provider, then builds a path array; where a root is allowed it falls back to
 * "me/skydrive". It sends the request through the inherited performRequest and turns the returned
 * entity into a StorageObject, parsing its two timestamps along the way. buildRequest makes every
 * request builder an OneDriveUploadRequest, which sends the query map as a JSON body, as multipart
 * form data, or not at all, depending on the method and stream. A date that cannot be parsed
 * aborts the call with ServiceException2, after printing the message when debugEnabled is set.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.BaseAccessInfo;
import com.ixdaria.afc.cloud.restclient.HttpMethod;
import com.ixdaria.afc.cloud.restclient.OAuthClientTokenProvider;
import com.ixdaria.afc.cloud.restclient.ProxyServer;
import com.ixdaria.afc.cloud.restclient.RestRequestBuilder;
import com.ixdaria.afc.cloud.restclient.RestStorageService2;
import com.ixdaria.afc.cloud.restclient.ServiceException2;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.StorageObjectsChunk;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.ListOfStorageObjectEntity;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.StorageObjectEntity;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.UploadNewFileEntity;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.UserDataEntity;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public final class OneDriveStorageService extends RestStorageService2
{

	public OneDriveStorageService( OAuthClientTokenProvider tokenProvider,
																 BaseAccessInfo accessInfo )
	{
		super( tokenProvider, accessInfo );
	}

	// OneDrive requests use application/json.
	@Override
	public final MediaType getMediaType()
	{
		return MediaType.APPLICATION_JSON_TYPE;
	}

	/**
	 * Reads the signed-in account from the "me" resource and wraps the entity in
	 * OneDriveProxyServer, which exposes its id and identity.
	 */
	@Override
	public final ProxyServer getUserData() throws ServiceException2
	{
		// Every operation makes this check before building any request, so an unauthenticated
		// service fails fast with ServiceException2 and sends nothing.
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.getUserData] OneDriveStorageService is not authenticated" );
		}

		String[] paths = new String[]
		{ "me" };

		UserDataEntity userData = performRequest( HttpMethod.GET, UserDataEntity.class, "https://apis.live.net/v5.0/", paths );
		return new OneDriveProxyServer( OneDriveStorageService.this, userData );
	}

	@SuppressWarnings( "deprecation" )
	public final StorageObject getObjectDetails( String objectId ) throws ServiceException2
	{
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.getObjectDetails] OneDriveStorageService is not authenticated" );
		}

		// Both null and "" select the root, queried through "me/skydrive"; any other id is used as
		// the single path element.
		String[] paths = ( objectId == null || objectId.equals( "" ) ) ? new String[]
		{ "me", "skydrive" } // return root details
				: new String[]
				{ objectId }; // return details by object id

		StorageObjectEntity details = performRequest( HttpMethod.GET, StorageObjectEntity.class, "https://apis.live.net/v5.0/", paths );

		try
		{
			// A new SimpleDateFormat is created per call because the class keeps mutable parse
			// state and is not thread-safe. The pattern expects a numeric zone offset such as
			// 2013-05-01T10:20:30+0000.
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
			// A missing timestamp becomes a null Date rather than a parse failure.
			Date createTime = details.getCreated_time() == null ? null : dateFormat.parse( details.getCreated_time() );
			Date updateTime = details.getUpdated_time() == null ? null : dateFormat.parse( details.getUpdated_time() );
			// Only here is "album" counted as a folder along with "folder"; the other conversions
			// test for "folder" alone.
			return new StorageObject( details.getName(), details.getId(), details.getParent_id(), details.getType().equals( "folder" ) || details.getType().equals( "album" ), details.getSize(), createTime, updateTime, details.getCount() );
		}
		catch( ParseException e )
		{
			StringBuilder message = new StringBuilder();
			message.append( "[OneDriveStorageService.getObjectDetails] " ).append( "Fail to parse date " ).append( "of object: " ).append( details.getName() ).append( ", object id: " ).append( objectId ).append( ", created date: " ).append( details.getCreated_time() ).append( ", updated date: " ).append( details.getUpdated_time() );

			if( debugEnabled )
			{
				System.out.println( message.toString() );
			}

			// The ParseException is kept as the cause, so the caller sees both the offending date
			// strings and the parser's error.
			throw new ServiceException2( message.toString(), e );
		}
	}

	public final StorageObjectsChunk listObjectsChunk( String storageObjectId, final int offset ) throws ServiceException2
	{
		// With an offset of 0, the request carries limit "501" and offset "0", and the chunk is
		// built with offset 0 and size 500. The values are sent as strings.
		final int chunkSize = 500;
		// one extra object is requested beyond the chunk size
		List<StorageObject> objectList = listObjects( storageObjectId, new HashMap<String, Object>()
		{{
			put( "limit", String.valueOf( chunkSize + 1 ) );
			put( "offset", String.valueOf( offset ) );
		}} );
		StorageObjectsChunk objectsChunk = new StorageObjectsChunk( offset, chunkSize, objectList );
		return objectsChunk;
	}

	@SuppressWarnings( "deprecation" )
	public final List<StorageObject> listObjects( String storageObjectId, Map<String, Object> queryMap ) throws ServiceException2
	{
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.listObjects] OneDriveStorageService is not authenticated" );
		}

		// For a given id "abc" the path is {"abc", "files"}; null or "" lists the root through
		// "me/skydrive/files".
		String[] paths = ( storageObjectId == null || storageObjectId.equals( "" ) ) ? new String[]
		{ "me", "skydrive", "files" } // list root contents
				: new String[]
				{ storageObjectId, "files" }; // list contents by object id

		// The query map, for example limit and offset from listObjectsChunk, is passed through
		// unchanged. A null map is also passed on as is.
		ListOfStorageObjectEntity objectList = performRequest( HttpMethod.GET, ListOfStorageObjectEntity.class, null, "https://apis.live.net/v5.0/", paths, queryMap );

		List<StorageObject> result = new ArrayList<StorageObject>();
		// A single formatter serves the whole loop; this is fine because it is confined to this
		// call.
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
		// The first entry whose date fails to parse aborts the whole listing; no partial list is
		// returned.
		for( StorageObjectEntity object : objectList.getData() )
		{
			try
			{
				Date createTime = object.getCreated_time() == null ? null : dateFormat.parse( object.getCreated_time() );
				Date updateTime = object.getUpdated_time() == null ? null : dateFormat.parse( object.getUpdated_time() );
				result.add( new StorageObject( object.getName(), object.getId(), object.getParent_id(), object.getType().equals( "folder" ), object.getSize(), createTime, updateTime, object.getCount() ) );
			}
			catch( ParseException e )
			{
				StringBuilder message = new StringBuilder();
				message.append( "[OneDriveStorageService.listObjects] " ).append( "Fail to parse date, " ).append( "created date: " ).append( object.getCreated_time() ).append( ", updated date: " ).append( object.getUpdated_time() );

				if( debugEnabled )
				{
					System.out.println( message.toString() );
				}

				throw new ServiceException2( message.toString(), e );
			}
		}
		return result;
	}

	/**
	 * Sends DELETE on the object id. The Void result is discarded, so success means only that
	 * performRequest did not throw.
	 */
	public final void deleteObject( String storageObjectId ) throws ServiceException2
	{
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.deleteStorageObject] OneDriveStorageService is not authenticated" );
		}

		String[] paths = new String[]
		{ storageObjectId };

		performRequest( HttpMethod.DELETE, Void.class, "https://apis.live.net/v5.0/", paths );
	}

	@SuppressWarnings( "deprecation" )
	public final StorageObject updateObjectName( String storageObjectId, String newName ) throws ServiceException2
	{
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.updateObjectName] OneDriveStorageService is not authenticated" );
		}

		String[] paths = new String[]
		{ storageObjectId };

		// The map is handed to the request as its queries. For PUT, OneDriveUploadRequest writes
		// its query parameters as the JSON body, for example {"name":"report.txt"}.
		Map<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put( "name", newName );

		// The response is the renamed object, converted below the same way as in getObjectDetails
		// except that albums are not treated as folders.
		StorageObjectEntity object = performRequest( HttpMethod.PUT, StorageObjectEntity.class, null, "https://apis.live.net/v5.0/", paths, queryMap );
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
			Date createTime = object.getCreated_time() == null ? null : dateFormat.parse( object.getCreated_time() );
			Date updateTime = object.getUpdated_time() == null ? null : dateFormat.parse( object.getUpdated_time() );
			return new StorageObject( object.getName(), object.getId(), object.getParent_id(), object.getType().equals( "folder" ), object.getSize(), createTime, updateTime, object.getCount() );
		}
		catch( ParseException e )
		{
			StringBuilder message = new StringBuilder();
			message.append( "[OneDriveStorageService.updateObjectName] " ).append( "fail to parse date, " ).append( "created date: " ).append( object.getCreated_time() ).append( ", updated date: " ).append( object.getUpdated_time() );

			if( debugEnabled )
			{
				System.out.println( message.toString() );
			}

			throw new ServiceException2( message.toString(), e );
		}
	}

	@SuppressWarnings( "deprecation" )
	public final StorageObject moveObjectTo( String storageObjectId, String destinationObjectId ) throws ServiceException2
	{
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.moveObjectTo] OneDriveStorageService is not authenticated" );
		}

		String[] paths = new String[]
		{ storageObjectId };

		Map<String, Object> queryMap = new HashMap<String, Object>();
		// The destination id travels in the JSON body of the custom MOVE request, for example
		// {"destination":"folder.123"}.
		queryMap.put( "destination", destinationObjectId );

		StorageObjectEntity movedObject = performRequest( HttpMethod.MOVE, StorageObjectEntity.class, null, "https://apis.live.net/v5.0/", paths, queryMap );

		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
			Date createTime = movedObject.getCreated_time() == null ? null : dateFormat.parse( movedObject.getCreated_time() );
			Date updateTime = movedObject.getUpdated_time() == null ? null : dateFormat.parse( movedObject.getUpdated_time() );
			return new StorageObject( movedObject.getName(), movedObject.getId(), movedObject.getParent_id(), movedObject.getType().equals( "folder" ), movedObject.getSize(), createTime, updateTime, movedObject.getCount() );
		}
		catch( ParseException e )
		{
			StringBuilder message = new StringBuilder();
			message.append( "[OneDriveStorageService.moveObjectTo] " ).append( "Fail to parse date, " ).append( "created date: " ).append( movedObject.getCreated_time() ).append( ", updated date: " ).append( movedObject.getUpdated_time() );

			if( debugEnabled )
			{
				System.out.println( message.toString() );
			}

			throw new ServiceException2( message.toString(), e );
		}
	}

	@SuppressWarnings( "deprecation" )
	public final StorageObject createFolder( String parentStorageObjectId, String name ) throws ServiceException2
	{
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.createFolder] OneDriveStorageService is not authenticated" );
		}

		// Only null selects the root here. An empty string is used as a path element as it stands,
		// unlike in getObjectDetails and listObjects.
		String[] paths = ( parentStorageObjectId == null ) ? new String[]
		{ "me", "skydrive" } // create under root
				: new String[]
				{ parentStorageObjectId }; // create under the given parent

		Map<String, Object> queryMap = new HashMap<String, Object>();
		// Sent as a POST without a stream, so the name goes out as a JSON body such as
		// {"name":"Docs"}.
		queryMap.put( "name", name );
		StorageObjectEntity folder = performRequest( HttpMethod.POST, StorageObjectEntity.class, null, "https://apis.live.net/v5.0/", paths, queryMap );

		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
			Date createTime = folder.getCreated_time() == null ? null : dateFormat.parse( folder.getCreated_time() );
			Date updateTime = folder.getUpdated_time() == null ? null : dateFormat.parse( folder.getUpdated_time() );
			return new StorageObject( folder.getName(), folder.getId(), folder.getParent_id(), folder.getType().equals( "folder" ), folder.getSize(), createTime, updateTime, folder.getCount() );
		}
		catch( ParseException e )
		{
			StringBuilder message = new StringBuilder();
			message.append( "[OneDriveStorageService.createFolder] " ).append( "Fail to parse date, " ).append( "created date: " ).append( folder.getCreated_time() ).append( ", updated date: " ).append( folder.getUpdated_time() );

			if( debugEnabled )
			{
				System.out.println( message.toString() );
			}

			throw new ServiceException2( message.toString(), e );
		}
	}

	@SuppressWarnings( "deprecation" )
	public final UploadNewFileEntity uploadFile( String folderId, String fileName, InputStream stream ) throws ServiceException2
	{
		try
		{
			if( !hasTokenProvider() )
			{
				throw new ServiceException2( "[OneDriveStorageService.uploadFile] OneDriveStorageService is not authenticated" );
			}

			// Null targets the root's "files" collection; otherwise the file is posted to
			// {folderId, "files"}.
			String[] paths = ( folderId == null ) ? new String[]
			{ "me", "skydrive", "files" } // upload to root
					: new String[]
					{ folderId, "files" }; // upload to the given folder

			Map<String, Object> queryMap = new HashMap<String, Object>();
			// The "file" entry supplies the upload's file name. OneDriveUploadRequest.getFileName
			// reads it back for the multipart part and its content disposition.
			queryMap.put( "file", fileName );

			// Passing a non-null stream with POST makes OneDriveUploadRequest send multipart form
			// data instead of a JSON body.
			return performRequest( HttpMethod.POST, UploadNewFileEntity.class, null, "https://apis.live.net/v5.0/", paths, queryMap, null, stream );
		}
		catch( ServiceException2 e )
		{
			// the failure is rethrown to the caller as it is
			throw OneDriveStorageService.<RuntimeException>sneakyThrow( e );
		}
	}

	@SuppressWarnings( "deprecation" )
	public final InputStream getDownloadInputStream( String objectId ) throws ServiceException2
	{
		if( !hasTokenProvider() )
		{
			throw new ServiceException2( "[OneDriveStorageService.getDownloadInputStream] OneDriveStorageService is not authenticated" );
		}

		// Unlike the listing methods, a download has no root fallback, so a null or empty id is
		// rejected before any request.
		if( objectId == null || objectId.equals( "" ) )
		{
			throw new ServiceException2( "[OneDriveStorageService.getDownloadInputStream] File id cannot be null or empty" );
		}

		String[] paths = new String[]
		{ objectId, "content" };
		// Requests the object's "content" resource and returns the response body as a stream to
		// the caller.
		return performRequest( HttpMethod.GET, InputStream.class, "https://apis.live.net/v5.0/", paths );
	}

	/**
	 * Every request builder is an OneDriveUploadRequest, whatever the method. The properties map
	 * is not passed on and the media type is given as null, so the content type comes from
	 * OneDriveUploadRequest.getContentType.
	 */
	@Override
	protected final RestRequestBuilder buildRequest( HttpMethod method, String server, String resource, Map<String, Object> queries, Map<String, Object> properties, InputStream stream, MediaType mediaType )
	{
		return new OneDriveUploadRequest( OneDriveStorageService.this, method, server, resource, queries, stream, null );
	}

	/**
	 * Because of generic erasure, the cast to T is unchecked and throws the given Throwable as it
	 * is, checked or not, without declaring it. The RuntimeException return type lets callers
	 * write "throw sneakyThrow(e)" so the compiler sees the branch end.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

}
