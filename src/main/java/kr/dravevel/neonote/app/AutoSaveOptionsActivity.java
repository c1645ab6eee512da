package kr.dravevel.neonote.app;

import android.os.Bundle;
import android.view.MenuItem;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.fragment.SettingAutoSaveFragment;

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
}
