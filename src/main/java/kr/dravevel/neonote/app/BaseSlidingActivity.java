/*
 * Wraps the activity's content and a behind-view in one SlidingMenu, which becomes the window's
 * content. setBehindContentView and each setContentView variant only fill the menu, and the first
 * of them to run attaches it.
 */
package kr.dravevel.neonote.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A BaseActivity whose content sits above a sliding menu (the drawer).
 */
public class BaseSlidingActivity extends BaseActivity
{
	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Built before super.onCreate so any setContentView reached from there already has a menu
		// to fill.
		mSlidingMenu = new SlidingMenu( this );
		super.onCreate( savedInstanceState );
	}

	public SlidingMenu getSlidingMenu()
	{
		return mSlidingMenu;
	}

	public void setBehindContentView( int layoutResID )
	{
		// Inflated with the menu as parent but not attached, so the layout's root gets layout
		// params from the menu.
		mSlidingMenu.setMenu( getLayoutInflater().inflate( layoutResID, mSlidingMenu, false ) );
		attachSlidingMenu();
	}

	@Override
	public void setContentView( int layoutResID )
	{
		setContentView( getLayoutInflater().inflate( layoutResID, mSlidingMenu, false ) );
	}

	@Override
	public void setContentView( View view )
	{
		mSlidingMenu.setContent( view );
		attachSlidingMenu();
	}

	@Override
	public void setContentView( View view, ViewGroup.LayoutParams params )
	{
		// The given params are dropped; the view takes its place inside the menu.
		setContentView( view );
	}

	private void attachSlidingMenu()
	{
		// The menu is made the window content only once; later calls just swap its content or menu
		// view.
		if ( mSlidingMenu.getParent() == null )
		{
			super.setContentView( mSlidingMenu );
		}
	}

	public void toggle()
	{
		mSlidingMenu.toggle();
	}
}
