package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CPI (install attribution) server, an ad service that can't be had here. It
 * answers POSTs to PATH from the request's values: page=report_sdk with the SDK report, page=applink
 * with the callback_url once a referrer and a device are given, else a CpiResult-shaped error. It
 * keeps every request's values, in order, for a run to read.
 */
public class CpiServerStandIn extends StandInServer
{
	public static final String PATH = "/api/active.php";

	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	public CpiServerStandIn() throws IOException
	{
		super();
	}

	/** The address to set as CpiModel.SITE_URL. */
	public String siteUrl()
	{
		return url() + PATH;
	}

	public synchronized List<Map<String, String>> requests()
	{
		return new ArrayList<Map<String, String>>( requests );
	}

	protected void answer( HttpExchange exchange, String path, Map<String, String> values ) throws IOException
	{
		if( !PATH.equals( path ) || !"POST".equals( exchange.getRequestMethod() ) )
		{
			respond( exchange, 404, "", null );
			return;
		}
		synchronized( this )
		{
			requests.add( values );
		}
		try
		{
			String page = value( values, "page" );
			if( page.equals( "report_sdk" ) )
			{
				if( value( values, "app_id" ).isEmpty() || value( values, "app_secret" ).isEmpty() )
					respond( exchange, 200, error( "101", "app_id or app_secret is empty" ), null );
				else
					respond( exchange, 200, new JSONObject().put( "message", "OK" ).put( "sdk_status", "1" )
							.put( "app_id", values.get( "app_id" ) ).put( "ver", value( values, "ver" ) ).put( "ver_enable", "Y" )
							.put( "debug_mode", value( values, "debug_mode" ) ).put( "sdk_version", value( values, "sdk_version" ) )
							.toString(), null );
			}
			else if( page.equals( "applink" ) )
			{
				if( value( values, "install_referrer" ).isEmpty() || value( values, "device_id" ).isEmpty() )
					respond( exchange, 200, error( "102", "install_referrer or device_id is empty" ), null );
				else
					respond( exchange, 200, value( values, "callback_url" ), null );
			}
			else respond( exchange, 200, error( "100", "unknown page" ), null );
		}
		catch( JSONException e )
		{
			respond( exchange, 500, "", null );
		}
	}

	private static String value( Map<String, String> values, String name )
	{
		String value = values.get( name );
		return value == null ? "" : value;
	}

	private static String error( String code, String message ) throws JSONException
	{
		return new JSONObject().put( "message", message ).put( "err_code", code ).put( "detail", "" ).put( "exception", "" ).toString();
	}
}
