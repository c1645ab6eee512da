/*
 * Parses the push message stored in PrefHelper and shows its title in a dialog. The message's "u"
 * field holds a second JSON text with the target. "Ok" broadcasts a menu jump when a menu is set
 * and opens PushWebviewActivity when a URL is set, doing both if both are present. Closing the
 * dialog by any path marks the push read and finishes the activity.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * Shows the stored push message over the running app. "Ok" opens what the push names (a menu of
 * MainActivity, a notice, or a web page); either button marks the push read.
 */
public class PushDialogActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		String title = "";
		String weburl = "";
		int gomenu = -1;
		int notinumber = -1;
		// The defaults stand for whatever is not parsed. If "u" is missing, getString throws, so
		// the title may be set while the URL stays empty and the menu stays -1; "Ok" then opens
		// nothing.
		try
		{
			JSONObject root = new JSONObject( PrefHelper.getInstance( this ).getPushMsgInfo() );
			title = root.optString( "title" );
			JSONObject json = new JSONObject( root.getString( "u" ) );
			weburl = json.optString( "weburl" );
			gomenu = json.optInt( "menu", -1 );
			notinumber = json.optInt( "notinumber", -1 );
		}
		catch ( JSONException e )
		{
			NLog.e( "PushDialogActivity " + e );
		}

		// Final copies so the anonymous listener can capture them.
		final String url = weburl;
		final int menu = gomenu;
		final int number = notinumber;
		new AlertDialog.Builder( this )
				.setMessage( title )
				.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						if ( menu > -1 )
						{
							Intent intent = new Intent( "kr.dravevel.neonote.broadcast.action.push_go_menu" );
							intent.putExtra( "kr.dravevel.neonote.broadcast.extra.push_gomenu", menu );
							intent.putExtra( "kr.dravevel.neonote.broadcast.extra.push_notinumber", number );
							sendBroadcast( intent );
						}
						if ( url.length() > 0 )
						{
							Intent intent = new Intent( PushDialogActivity.this, PushWebviewActivity.class );
							intent.putExtra( "weburl", url );
							startActivity( intent );
						}
					}
				} )
				.setNegativeButton( R.string.close, null )
				.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					// Runs after either button as well as on back, so every way out records the
					// push as read.
					@Override
					public void onDismiss( DialogInterface dialog )
					{
						PrefHelper.getInstance( PushDialogActivity.this ).setPushIsRead( true );
						finish();
					}
				} )
				.show();
	}
}
