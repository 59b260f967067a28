/*
 * Answers the game login server's OAuth paths and Facebook's dialog and Graph "me" paths from maps
 * of what it issued; login data, codes and refresh tokens are removed when used, so each works
 * once, while access and Facebook tokens stay valid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's login server and for Facebook's login dialog and Graph "me" call
 * (sign-in services that can't be had here), on one port. It answers from what it is sent and
 * remembers what it issued: login data, a login code for the data, tokens for the code, new tokens
 * for a refresh token, a game account for an access token, a Facebook token and its id, and a game
 * account for that id. What it did not issue gets code 0 with an error_msg. Its login pages answer
 * with the redirect that a user's login would end in.
 */
public class LoginServerStandIn extends StandInServer
{
	public static final int TOKEN_LIFETIME = 3600;

	/** How many of the next access tokens are issued already expired. */
	public int expiredTokens = 0;

	/** The expires_in, in seconds, of the access tokens it issues. */
	public int tokenLifetime = TOKEN_LIFETIME;

	private final Map<String, String> accountByData = new HashMap<String, String>();
	private final Map<String, String> accountByCode = new HashMap<String, String>();
	private final Map<String, String> accountByRefresh = new HashMap<String, String>();
	private final Map<String, String> accountByAccess = new HashMap<String, String>();
	private final Map<String, String> facebookIdByToken = new HashMap<String, String>();
	private int accounts = 0;

	public LoginServerStandIn() throws IOException
	{
		super();
	}

	protected synchronized void answer( HttpExchange exchange, String path, Map<String, String> values ) throws IOException
	{
		try
		{
			if( path.equals( "/oauth/request_token" ) && values.containsKey( "login_type" ) )
			{
				String data = issue( "data" );
				accountByData.put( data, "uj-" + ( ++accounts ) );
				ok( exchange, new JSONObject().put( "data", data ) );
			}
			else if( path.equals( "/oauth/login" ) )
			{
				String account = accountByData.remove( values.get( "data" ) );
				String code = account == null ? "NA&error_msg=" + URLEncoder.encode( "unknown login data", "UTF-8" ) : issue( "code" );
				if( account != null ) accountByCode.put( code, account );
				respond( exchange, 302, "", values.get( "redirect_uri" ) + "?code=" + code );
			}
			else if( path.equals( "/oauth/access_token" ) )
			{
				String account = "refresh_token".equals( values.get( "grant_type" ) ) ? accountByRefresh.remove( values.get( "refresh_token" ) )
						: accountByCode.remove( values.get( "code" ) );
				if( account == null ) failed( exchange, "unknown " + values.get( "grant_type" ) );
				else ok( exchange, tokens( account ) );
			}
			else if( path.equals( "/oauth/user" ) )
			{
				String account = accountByAccess.get( values.get( "access_token" ) );
				if( account == null ) failed( exchange, "unknown access_token" );
				else ok( exchange, new JSONObject().put( "game_account", account ) );
			}
			else if( path.equals( "/oauth/social_user" ) )
			{
				String id = values.get( "social_id" );
				if( !facebookIdByToken.containsValue( id ) ) failed( exchange, "unknown social_id" );
				else ok( exchange, new JSONObject().put( "game_account", "fb-" + id ) );
			}
			else if( path.equals( "/dialog/oauth" ) )
			{
				// Unlike Facebook's dialog, which shows a login page first, this redirects at once
				// with a new token, and its expires_in is always TOKEN_LIFETIME, never
				// tokenLifetime.
				String token = issue( "fbtoken" );
				facebookIdByToken.put( token, Integer.toString( 1000 + facebookIdByToken.size() ) );
				respond( exchange, 302, "", values.get( "redirect_uri" ) + "#access_token=" + token + "&expires_in=" + TOKEN_LIFETIME );
			}
			else if( path.equals( "/me" ) )
			{
				String id = facebookIdByToken.get( values.get( "access_token" ) );
				// An unknown token gives only error.message, where Graph's error also carries type
				// and code; a known token gives only the id.
				if( id == null ) respond( exchange, 400, new JSONObject().put( "error", new JSONObject().put( "message", "Invalid OAuth access token." ) ).toString(), null );
				else respond( exchange, 200, new JSONObject().put( "id", id ).toString(), null );
			}
			else respond( exchange, 404, "", null );
		}
		catch( JSONException e )
		{
			respond( exchange, 500, "", null );
		}
	}

	private JSONObject tokens( String account ) throws JSONException
	{
		String access = issue( "access" );
		String refresh = issue( "refresh" );
		accountByAccess.put( access, account );
		accountByRefresh.put( refresh, account );
		int expiresIn = expiredTokens > 0 ? -tokenLifetime : tokenLifetime;
		if( expiredTokens > 0 ) expiredTokens--;
		return new JSONObject().put( "access_token", access ).put( "refresh_token", refresh ).put( "token_type", "bearer" ).put( "expires_in", expiresIn );
	}

	private static String issue( String kind )
	{
		return kind + "-" + UUID.randomUUID();
	}

	private static void ok( HttpExchange exchange, JSONObject answer ) throws IOException, JSONException
	{
		respond( exchange, 200, answer.put( "code", 1 ).toString(), null );
	}

	private static void failed( HttpExchange exchange, String message ) throws IOException, JSONException
	{
		respond( exchange, 200, new JSONObject().put( "code", 0 ).put( "error_msg", message ).toString(), null );
	}
}
