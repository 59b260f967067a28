/*
 * Shows the terms text from a raw resource with accept and refuse buttons, records the choice, and
 * reports it to Unity. Either button, or the back key as a refusal, writes ACCEPT or REFUSE to the
 * private file ServiceConfirm. It then finishes the activity and sends onAndroidServiceReceived
 * with the same word to the object named by the ServiceObject extra.
 */
package com.garravan.userjoy.android.teamofservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garravan.userjoy.blueodyssey.R;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TeamOfService extends Activity
{
	private static final String TAG = "Team of Service";
	
	private String SendObject = null;
	
	private Button RefuseButton;
	private Button AcceptButton;
	private TextView ServiceText;
	
	/**
	 * ServiceObject is the intent-extra key, ServiceConfirm names the file, and the last two are
	 * the recorded answers.
	 */
	public static final String ServiceObject = "ServiceObject";	
	public static final String ServiceConfirm = "ServiceConfirm";
	public static final String ServiceRefuse = "REFUSE";
	public static final String ServiceAccept = "ACCEPT";
	
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
        setContentView( R.layout.teamofservice );
        SendObject = getIntent().getStringExtra( ServiceObject );
        ServiceText = ( TextView )findViewById( R.id.TeamOfServiceText );
        RefuseButton = ( Button )findViewById( R.id.ServiceBeRefuse );
        AcceptButton = ( Button )findViewById( R.id.ServiceBeAccept );
        
        ServiceText.setText( readTextFromResource( R.raw.service ) );
        
        RefuseButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				RefuseButton.setBackgroundResource( R.raw.buttonpress );
				OverrideServiceConfirm( ServiceRefuse );
				finish();
				// finish only schedules the close, so this message is still sent after it.
				UnityPlayer.UnitySendMessage( SendObject, "onAndroidServiceReceived", ServiceRefuse );
			}
		} );
        
        AcceptButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				AcceptButton.setBackgroundResource( R.raw.buttonpress );
				OverrideServiceConfirm( ServiceAccept );
				finish();
				UnityPlayer.UnitySendMessage( SendObject, "onAndroidServiceReceived", ServiceAccept );
			}
		} );
        
        Log.i( TAG, "TeamOfService Create" );
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Back counts as a refusal and is consumed: bRet short-circuits the return so super never
		// sees the key.
		boolean bRet = false;
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			bRet = true;
			OverrideServiceConfirm( ServiceRefuse );
			finish();
			UnityPlayer.UnitySendMessage( SendObject, "onAndroidServiceReceived", ServiceRefuse );
		}
		
		return bRet || super.onKeyDown( keyCode, event );
	}
	
	/**
	 * MODE_PRIVATE replaces earlier contents, so the file holds only the latest answer; failures
	 * are only printed and Unity is still told.
	 */
	private void OverrideServiceConfirm( String Confirm )
	{
		FileOutputStream outputStream;
		try
		{
			outputStream = openFileOutput( ServiceConfirm, Context.MODE_PRIVATE );			
			outputStream.write( Confirm.getBytes() );
			outputStream.close();
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the resource byte by byte into memory and decodes it with the platform default
	 * charset; on a read error it returns whatever was read so far.
	 */
	private String readTextFromResource( int resourceID )
	{
		InputStream raw = getResources().openRawResource( resourceID );
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i = 0;
		try
		{
			i = raw.read();
			while( i != -1 )
			{
				stream.write( i );
				i = raw.read();
			}
			raw.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return stream.toString();
	}
}
