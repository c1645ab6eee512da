/*
 * Base class for the app's screens. mBaseReceiver is registered from onCreate until onDestroy, so
 * even screens in the background track voice memo recording and pen connection broadcasts. The
 * password prompt receiver is registered only between onResume and onPause, so only the front
 * screen opens PasswordInputActivity. A pen status icon added to the action bar in
 * onCreateOptionsMenu reflects the registered pen and ServiceBindingHelper's connection status;
 * tapping it registers, shows status or connects. Back presses go to the registered listeners
 * before the default behavior.
 */
package kr.dravevel.neonote.app;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.audio.AudioSetting;
import kr.dravevel.neonote.dialog.PenStatusDialogFragment;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * Base of the app's screens: action bar helpers with the pen status icon, back-press listeners,
 * pen connection callbacks, the pen's password prompt and the voice memo recording state.
 */
public class BaseActivity extends FragmentActivity
{
	public interface OnBackPressedListener
	{
		boolean doBackPressed();
	}

	protected Tracker mTracker;

	/** A voice memo is being recorded. */
	public boolean mIsVmRun = false;

	/**
	 * Listeners in the order they were added; procBackPressedListener walks them from the end.
	 */
	private final ArrayList<OnBackPressedListener> mOnBackPressedListeners = new ArrayList<OnBackPressedListener>();

	/**
	 * Null until onCreateOptionsMenu runs, and stays null on screens without an action bar.
	 */
	private ImageView mPenStatusView;

	private final BroadcastReceiver mBaseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if ( AudioSetting.AUDIO_AMP.equals( intent.getAction() ) )
			{
				// sent while recording, with the start time
				mIsVmRun = true;
				return;
			}
			if ( AudioSetting.AUDIO_ACTION.equals( intent.getAction() ) )
			{
				// -1 stopped, -2 storage full
				mIsVmRun = false;
				return;
			}

			// A connection broadcast with no status extra reads as -1, which refreshes the icon
			// but calls neither hook.
			int status = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.status", -1 );
			NLog.d( "BaseActivity connection status=" + status );
			updateActionBarPenStatusIcon();
			// Status 5 calls onPenConnected, and status 3 or 4 calls onPenDisconnected; any other
			// value only refreshes the icon.
			if ( status == 5 )
			{
				onPenConnected();
			}
			else if ( status == 3 || status == 4 )
			{
				onPenDisconnected();
			}
		}
	};

	/** A pen that asks for its password while this screen is in front gets the password prompt. */
	private final BroadcastReceiver mPasswordRequestReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// When the extras are missing, the prompt gets 0 and 11.
			PasswordInputActivity.startPasswordInputActivity( BaseActivity.this,
					intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.arg1", 0 ),
					intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.arg2", 11 ) );
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		mTracker = NeoNoteApplication.getDefaultTracker();
		IntentFilter filter = new IntentFilter( "kr.dravevel.neonote.broadcast.action.connection" );
		filter.addAction( AudioSetting.AUDIO_ACTION );
		filter.addAction( AudioSetting.AUDIO_AMP );
		// Registered here and unregistered in onDestroy; the pairing must stay matched or
		// unregisterReceiver throws.
		registerReceiver( mBaseReceiver, filter );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateActionBarPenStatusIcon();
		// Refreshing on resume covers connection changes missed while another screen was in front.
		registerReceiver( mPasswordRequestReceiver, new IntentFilter( "kr.dravevel.neonote.broadcast.action.password_request" ) );
	}

	@Override
	protected void onPause()
	{
		// Unregistering before super.onPause keeps the pair matched with the registration in
		// onResume.
		unregisterReceiver( mPasswordRequestReceiver );
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver( mBaseReceiver );
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		if ( getActionBar() == null )
		{
			return super.onCreateOptionsMenu( menu );
		}
		// A new view is made each time the menu is created, so mPenStatusView always points at the
		// one shown.
		mPenStatusView = new ImageView( this );
		mPenStatusView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onConnectionOptionSelected();
			}
		} );
		mPenStatusView.setOnLongClickListener( new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick( View v )
			{
				onLongClickConnectionOptionSelected();
				return true;
			}
		} );
		MenuItem item = menu.add( Menu.NONE, R.id.action_pen_status, Menu.NONE, R.string.action_pen_status );
		item.setActionView( mPenStatusView );
		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		updateActionBarPenStatusIcon();
		// Returning true makes the menu, with the pen item, display.
		super.onCreateOptionsMenu( menu );
		return true;
	}

	/** Shows the pen's state on the action bar: not registered, connected, disconnected or connecting. */
	public void updateActionBarPenStatusIcon()
	{
		// Before the menu exists there is no icon, so calls from onResume or the receiver do
		// nothing.
		if ( mPenStatusView == null )
		{
			return;
		}
		// A missing stored pen takes precedence over any connection status.
		PenInfo penInfo = NoteStore.Pens.getPenInfo( getContentResolver() );
		int status = ServiceBindingHelper.getConnectionStatus();
		if ( penInfo == null )
		{
			mPenStatusView.setImageResource( R.drawable.btn_pen_nonregistered_selector );
		}
		else if ( status == 5 )
		{
			mPenStatusView.setImageResource( R.drawable.btn_pen_connect_selector );
		}
		else if ( status == 1 )
		{
			mPenStatusView.setImageResource( R.drawable.progress_pen_connecting );
			( (AnimationDrawable) mPenStatusView.getDrawable() ).start();
		}
		else
		{
			mPenStatusView.setImageResource( R.drawable.btn_pen_disconnected_selector );
		}
	}

	/** Pen icon tapped: register a pen, show the connected pen's status, or connect the registered pen. */
	public void onConnectionOptionSelected()
	{
		// Checked in order: no stored pen opens the intro, status 5 shows the status dialog,
		// status 1 does nothing, and anything else tries to connect.
		if ( NoteStore.Pens.getPenInfo( getContentResolver() ) == null )
		{
			IntroActivity.startIntroActivity( this );
		}
		else if ( ServiceBindingHelper.getConnectionStatus() == 5 )
		{
			PenStatusDialogFragment.showPenStatusDlg( getSupportFragmentManager() );
		}
		else if ( ServiceBindingHelper.getConnectionStatus() != 1 )
		{
			connectRegisteredPen();
		}
	}

	/** Pen icon held: the connected pen's status. */
	public void onLongClickConnectionOptionSelected()
	{
		if ( ServiceBindingHelper.isDeviceConnected() )
		{
			PenStatusDialogFragment.showPenStatusDlg( getSupportFragmentManager() );
		}
	}

	/**
	 * Empty hooks for subclasses, called from mBaseReceiver on status 5 or on status 3 and 4.
	 */
	public void onPenConnected()
	{
	}

	public void onPenDisconnected()
	{
	}

	/**
	 * Connects the registered pen unless a pen is already connected.
	 * @return false when no pen is registered
	 */
	public boolean connectRegisteredPen()
	{
		PenInfo penInfo = NoteStore.Pens.getPenInfo( getContentResolver() );
		// A stored pen with a null or empty address counts as not registered.
		if ( penInfo == null || penInfo.macAddress == null || penInfo.macAddress.length() == 0 )
		{
			return false;
		}
		// Returns true even when a pen is already connected and nothing new is started.
		if ( !ServiceBindingHelper.isDeviceConnected() )
		{
			ServiceBindingHelper.connectDevice( penInfo.macAddress );
		}
		return true;
	}

	public void addOnBackPressedListener( OnBackPressedListener listener )
	{
		// Adding the same listener twice is ignored, so it is never asked twice per press.
		if ( !mOnBackPressedListeners.contains( listener ) )
		{
			mOnBackPressedListeners.add( listener );
		}
	}

	public void removeOnBackPressedListener( OnBackPressedListener listener )
	{
		mOnBackPressedListeners.remove( listener );
	}

	/** Offers the back press to the listeners, latest first; true when one of them took it. */
	public boolean procBackPressedListener()
	{
		// The newest listener is asked first, and the first one that returns true stops the walk.
		for ( int i = mOnBackPressedListeners.size() - 1; i >= 0; i-- )
		{
			if ( mOnBackPressedListeners.get( i ).doBackPressed() )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		if ( procBackPressedListener() )
		{
			return;
		}
		// The default back behavior runs only when no listener took the press.
		super.onBackPressed();
	}

	public void setActionBarUpButton( int drawableId )
	{
		ActionBar actionBar = getActionBar();
		if ( actionBar != null )
		{
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setHomeAsUpIndicator( drawableId );
		}
	}

	/** Keeps the content below an overlaid action bar. */
	public void setEnableActionBarPadding( boolean enable )
	{
		int padding = 0;
		TypedValue tv = new TypedValue();
		// When disabled or unresolved, the padding is 0. When resolved, an actionBarSize of 56dp
		// at density 2.0 gives 112px. Only the top padding changes; the other sides keep their
		// values.
		if ( enable && getTheme().resolveAttribute( android.R.attr.actionBarSize, tv, true ) )
		{
			padding = TypedValue.complexToDimensionPixelSize( tv.data, getResources().getDisplayMetrics() );
		}
		ViewGroup content = (ViewGroup) findViewById( android.R.id.content );
		content.setPadding( content.getPaddingLeft(), padding, content.getPaddingRight(), content.getPaddingBottom() );
	}

	public void setBackgroundColor( int color )
	{
		getWindow().getDecorView().setBackgroundColor( color );
	}

	public void setBackgroundResource( int resId )
	{
		getWindow().getDecorView().setBackgroundResource( resId );
	}
}
