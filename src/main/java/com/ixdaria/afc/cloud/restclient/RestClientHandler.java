package com.ixdaria.afc.cloud.restclient;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.TerminatingClientHandler;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Jersey client handler over HttpURLConnection. Unlike the stock handler it also sends methods
 * that HttpURLConnection refuses (such as MOVE), and answers with an UrlConnectionResponse.
 */
public final class RestClientHandler extends TerminatingClientHandler
{
	public ClientResponse handle( final ClientRequest request ) throws ClientHandlerException
	{
		try
		{
			return send( request );
		}
		catch ( IOException e )
		{
			throw new ClientHandlerException( e );
		}
	}

	private ClientResponse send( final ClientRequest request ) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		final String method = request.getMethod();
		setRequestMethod( connection, method );

		for ( Map.Entry<String, List<Object>> header : request.getHeaders().entrySet() )
		{
			StringBuilder value = new StringBuilder();
			for ( Object o : header.getValue() )
			{
				if ( value.length() > 0 ) value.append( ',' );
				value.append( ClientRequest.getHeaderValue( o ) );
			}
			connection.setRequestProperty( header.getKey(), value.toString() );
		}

		if ( request.getEntity() != null )
		{
			final RequestEntityWriter writer = getRequestEntityWriter( request );
			if ( connection.getRequestProperty( "Content-Type" ) == null && writer.getMediaType() != null )
			{
				connection.setRequestProperty( "Content-Type", writer.getMediaType().toString() );
			}
			connection.setDoOutput( true );
			if ( writer.getSize() > 0 )
			{
				connection.setFixedLengthStreamingMode( writer.getSize() );
			}
			else
			{
				connection.setChunkedStreamingMode( 0 );
			}
			final OutputStream out = connection.getOutputStream();
			try
			{
				writer.writeRequestEntity( out );
			}
			finally
			{
				out.close();
			}
		}

		final int status = connection.getResponseCode();
		final String reason = connection.getResponseMessage();
		final InBoundHeaders headers = new InBoundHeaders();
		for ( Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet() )
		{
			if ( header.getKey() != null )
			{
				headers.put( header.getKey(), header.getValue() );
			}
		}
		final InputStream entity = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new UrlConnectionResponse( this, new Response.StatusType()
		{
			public int getStatusCode()
			{
				return status;
			}

			public Response.Status.Family getFamily()
			{
				switch ( status / 100 )
				{
					case 1: return Response.Status.Family.INFORMATIONAL;
					case 2: return Response.Status.Family.SUCCESSFUL;
					case 3: return Response.Status.Family.REDIRECTION;
					case 4: return Response.Status.Family.CLIENT_ERROR;
					case 5: return Response.Status.Family.SERVER_ERROR;
					default: return Response.Status.Family.OTHER;
				}
			}

			public String getReasonPhrase()
			{
				return reason;
			}
		}, entity, method, headers, connection );
	}

	/**
	 * HttpURLConnection only accepts the standard HTTP methods; any other one is written into its
	 * method field directly.
	 */
	private static void setRequestMethod( final HttpURLConnection connection, final String method ) throws IOException
	{
		try
		{
			connection.setRequestMethod( method );
		}
		catch ( ProtocolException e )
		{
			try
			{
				Field field = HttpURLConnection.class.getDeclaredField( "method" );
				field.setAccessible( true );
				field.set( connection, method );
				for ( Class<?> c = connection.getClass(); c != null; c = c.getSuperclass() )
				{
					try
					{
						Field delegate = c.getDeclaredField( "delegate" );
						delegate.setAccessible( true );
						Object inner = delegate.get( connection );
						if ( inner instanceof HttpURLConnection ) field.set( inner, method );
						break;
					}
					catch ( NoSuchFieldException nsfe )
					{
						// not declared at this level of the wrapper
					}
				}
			}
			catch ( ReflectiveOperationException | RuntimeException re )
			{
				throw e;
			}
		}
	}
}
