/*
 * Serves every path on a free loopback port from construction, hands each request's URL-decoded
 * query and form-body values to answer as one map, then closes the exchange; a body value replaces
 * a same-named query value.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part the stand-in servers share: an HTTP server on 127.0.0.1 at a free port that hands each
 * request's path and values (query and form body together) to answer.
 */
public abstract class StandInServer implements HttpHandler
{
	private final HttpServer server;

	protected StandInServer() throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", this );
		server.start();
	}

	/** http://127.0.0.1:port */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop( 0 );
	}

	protected abstract void answer( HttpExchange exchange, String path, Map<String, String> values ) throws IOException;

	public void handle( HttpExchange exchange ) throws IOException
	{
		Map<String, String> values = parse( exchange.getRequestURI().getRawQuery() );
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for( int n; ( n = in.read( buffer ) ) != -1; ) body.write( buffer, 0, n );
		values.putAll( parse( body.toString( "UTF-8" ) ) );
		try
		{
			answer( exchange, exchange.getRequestURI().getPath(), values );
		}
		finally
		{
			exchange.close();
		}
	}

	/** Sends status and body; a location makes it a redirect. */
	protected static void respond( HttpExchange exchange, int status, String body, String location ) throws IOException
	{
		if( location != null ) exchange.getResponseHeaders().set( "Location", location );
		exchange.getResponseHeaders().set( "Content-Type", body.startsWith( "{" ) ? "application/json" : "text/plain" );
		byte[] bytes = body.getBytes( "UTF-8" );
		exchange.sendResponseHeaders( status, bytes.length == 0 ? -1 : bytes.length );
		OutputStream out = exchange.getResponseBody();
		out.write( bytes );
		out.close();
	}

	private static Map<String, String> parse( String form ) throws IOException
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		if( form == null || form.isEmpty() ) return values;
		for( String pair : form.split( "&" ) )
		{
			int equals = pair.indexOf( '=' );
			String name = equals < 0 ? pair : pair.substring( 0, equals );
			String value = equals < 0 ? "" : pair.substring( equals + 1 );
			values.put( URLDecoder.decode( name, "UTF-8" ), URLDecoder.decode( value, "UTF-8" ) );
		}
		return values;
	}
}
