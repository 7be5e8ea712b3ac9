/*
 * Builds each HTTP request sent by OneDriveStorageService, with the access token as a Bearer
 * Authorization header. The body depends on the method: none for GET and DELETE; a multipart form
 * carrying the stream for POST with a stream; and the query parameters serialized as JSON for PUT,
 * MOVE and POST without a stream. prepareRequest stores a fixed boundary through setCustomPath for
 * uploads. getContentType reads that value back into the multipart content type, so it must run
 * first or the inherited content type is used.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.restclient.HttpMethod;
import com.ixdaria.afc.cloud.restclient.RestRequestBuilder;
import com.ixdaria.afc.cloud.restclient.RestStorageService2;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public final class OneDriveUploadRequest extends RestRequestBuilder
{

	public OneDriveUploadRequest( RestStorageService2 storageService, HttpMethod requestMethod, String userServer, String resourceName, Map<String, Object> queries, InputStream uploadFile, MediaType mediaType )
	{
		super( storageService, requestMethod, userServer, resourceName, queries, null, uploadFile, mediaType );
		// getContent() later supplies this value as the name of the multipart part that carries
		// the stream.
		content = "file";
	}

	/**
	 * Sets a fixed boundary for the multipart form data of an upload.
	 */
	@Override
	protected final void prepareRequest()
	{
		// Only uploads, meaning POST with a stream, get the custom boundary; every other request
		// leaves it unset.
		if( method == HttpMethod.POST && getStream() != null )
		{
			setCustomPath( "A300x" );
		}
	}

	@Override
	public final boolean isBodyless()
	{
		// Only POST with a stream departs from the inherited answer and reports true.
		if( method != HttpMethod.POST )
		{
			return super.isBodyless();
		}

		if( getStream() != null )
		{
			return true;
		}

		return super.isBodyless();
	}

	/**
	 * Uses the default media type for JSON bodies, and multipart/form-data
	 * with the custom boundary for uploads.
	 */
	@Override
	public final MediaType getContentType()
	{
		// Since && binds tighter than ||, this reads as (POST without a stream) or PUT or MOVE:
		// exactly the cases whose body is JSON.
		if( method == HttpMethod.POST && getStream() == null ||
				method == HttpMethod.PUT ||
				method == HttpMethod.MOVE )
		{
			return getDefaultMediaType();
		}

	  String customBoundary = getCustomPath();
	  // No boundary was stored, for example for GET or DELETE, so the inherited content type is
	  // used.
	  if( customBoundary == null )
	  {
	  	return super.getContentType();
	  }

	  Map<String, String> map = new HashMap<String, String>();
	  map.put( "boundary", customBoundary );
		return new MediaType(
				MediaType.MULTIPART_FORM_DATA_TYPE.getType(),
				MediaType.MULTIPART_FORM_DATA_TYPE.getSubtype(),
				map
		);
	}


	private String getFileName()
	{
		// uploadFile always puts a "file" entry. A request that reaches here without one fails
		// with NullPointerException.
		return queryParams.get( "file" ).toString();
	}

	/**
	 * The access token is sent in the Authorization header.
	 */
	@Override
	protected final String getHeaderName()
	{
		return "Authorization";
	}

	/**
	 * The access token is sent as "Bearer {ACCESS_TOKEN}".
	 */
	@Override
	protected final String getHeaderValue()
	{
		return "Bearer " + getAccessToken();
	}

	@Override
	protected final Object getRequestBody()
	{
		if( method == HttpMethod.GET || method == HttpMethod.DELETE )
		{
			return null;
		}

		if( method == HttpMethod.POST && getStream() != null )
		{
			final FormDataMultiPart form = new FormDataMultiPart();
			final StreamDataBodyPart body = new StreamDataBodyPart(
					getContent(),
					getStream(),
					getFileName(),
					MediaType.APPLICATION_OCTET_STREAM_TYPE
			);
			// The default disposition is replaced by QuotedFormDataContentDisposition so that name
			// and filename are written in double quotes.
			body.setFormDataContentDisposition
			(
					new QuotedFormDataContentDisposition
					(
							FormDataContentDisposition.name( "file" )
							.fileName( getFileName() )
							.build()
					)
			);

			// The part's Content-Disposition and Content-Type are also written into its header map
			// explicitly, using the quoted disposition text.
			final MultivaluedMap<String, String> map = body.getHeaders();
			map.putSingle( "Content-Disposition", body.getContentDisposition().toString() );
	    map.putSingle( "Content-Type", body.getMediaType().toString() );

			final FormDataMultiPart chain = (FormDataMultiPart) form.bodyPart( body );
			return chain;
		}

		if( method == HttpMethod.PUT || method == HttpMethod.POST && getStream() == null || method == HttpMethod.MOVE )
		{
			// A PUT to rename produces {"name":"new.txt"}, and a folder POST produces
			// {"name":"Docs"}.
			ObjectMapper mapper = new ObjectMapper();
		  ByteArrayOutputStream out = new ByteArrayOutputStream();
		  try
		  {
				mapper.writeValue( out, queryParams );
			}
			catch( IOException e )
			{
				// this method declares no exceptions, so the failure is rethrown unchecked
				throw OneDriveUploadRequest.<RuntimeException>sneakyThrow( e );
			}
			// The JSON bytes are decoded as UTF-8, so non-ASCII names stay intact in the returned
			// String body.
			return new String( out.toByteArray(), StandardCharsets.UTF_8 );
	  }

		return null;
	}

	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

}
