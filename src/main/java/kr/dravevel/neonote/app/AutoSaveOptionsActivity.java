/*
 * Hosts SettingAutoSaveFragment on its own screen, with a home button that closes it. Sign-in
 * results that return to this activity are passed on: request code 1001 goes to MsGraphCtrl, and
 * the Evernote OAuth result is rebroadcast.
 */
package kr.dravevel.neonote.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.evernote.client.android.EvernoteSession;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.fragment.SettingAutoSaveFragment;
import kr.dravevel.neonote.one.MsGraphCtrl;

/**
 * The auto-save settings on their own screen, opened from the drawer's last-save line when no
 * auto-save target is set up.
 */
public class AutoSaveOptionsActivity extends BaseActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_auto_save_options );
		// Adds the fragment only on a fresh start; after a recreate the fragment manager restores
		// it, so adding it again would stack a duplicate.
		if ( savedInstanceState == null )
		{
			getSupportFragmentManager().beginTransaction()
					.replace( R.id.setting_frame, new SettingAutoSaveFragment(), SettingAutoSaveFragment.TAG )
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == android.R.id.home )
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/** Sign-in results for the auto-save page, as MainActivity passes them on. */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		if ( requestCode == 1001 )
		{
			// Request code 1001 goes straight to MsGraphCtrl's app object, which finishes the
			// interactive sign-in.
			MsGraphCtrl.getInstance( getApplicationContext() ).app.handleInteractiveRequestRedirect( requestCode, resultCode, data );
		}
		else if ( requestCode == EvernoteSession.REQUEST_CODE_OAUTH )
		{
			// The OAuth result code is rebroadcast under extra evernote_login_result, so whichever
			// receiver listens for this action gets the outcome.
			Intent intent = new Intent( "kr.dravevel.neonote.broadcast.action.evernote_auth_autosetting" );
			intent.putExtra( "evernote_login_result", resultCode );
			sendBroadcast( intent );
		}
	}
}
