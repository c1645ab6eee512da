package kr.dravevel.neonote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.evtatec.iink.Engine;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kr.dravevel.evernote.EvernoteSetting;
import kr.dravevel.neonote.renderer.InstantRenderer;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class NeoNoteApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Null until onCreate runs; getAppContext, getDefaultTracker and the page downloader all read
	 * it.
	 */
	public static Context mAppContext;

	/** Pressure calibration control points "x1,y1,x2,y2,x3,y3" of a pen without its own (straight line). */
	public static String DEFAULT_CONTROL_POINT = "0,0,128,128,255,255";

	/** Pressure factors of DEFAULT_CONTROL_POINT, comma separated. */
	public static String DEFAULT_FACTOR = joinFactor( CommonUtils.getCalibrateFactor( 0, 0, 128, 128, 255, 255 ) );

	private static NeoNoteApplication sInstance;

	private static Tracker sTracker;

	private static Engine sEngine;

	private ServiceBindingHelper.ServiceToken mServiceToken;

	/**
	 * Started-minus-stopped activity count; only its moves between 0 and 1 matter.
	 */
	private int mStartedActivities = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
		mAppContext = getApplicationContext();
		EvernoteSetting.context = mAppContext;

		initImageLoader( this );
		// From here on, every activity created reaches onActivityCreated, which binds the pen
		// service if no token is held.
		registerActivityLifecycleCallbacks( this );
	}

	public static Context getAppContext()
	{
		return mAppContext;
	}

	public static synchronized Tracker getDefaultTracker()
	{
		if ( sTracker == null )
		{
			// Built lazily on first use under the class lock, so all callers share one tracker.
			sTracker = GoogleAnalytics.getInstance( mAppContext ).newTracker( mAppContext.getPackageName() );
		}
		return sTracker;
	}

	/** The handwriting engine, shared by every recognition. */
	public static synchronized Engine getEngine()
	{
		if ( sEngine == null )
		{
			// Created once and kept for the process; every later call returns the same instance.
			sEngine = new Engine();
		}
		return sEngine;
	}

	/** Where page error reports upload their files. */
	public static StorageReference getStorageReference()
	{
		return FirebaseStorage.getInstance().getReference();
	}

	/** Where page error reports add their entries. */
	public static DatabaseReference getDatabaseReference()
	{
		return FirebaseDatabase.getInstance().getReference();
	}

	/** Drops the pen service binding; the next activity created binds again. */
	public static void unbindFromService()
	{
		// Both null checks make a repeated call, or a call before onCreate, do nothing.
		if ( sInstance != null && sInstance.mServiceToken != null )
		{
			ServiceBindingHelper.unbindFromService( sInstance.mServiceToken );
			// Clearing the token is what lets the next onActivityCreated bind again.
			sInstance.mServiceToken = null;
		}
	}

	/**
	 * Joins the floats with commas and no spaces, e.g. {1.0, 2.5} gives "1.0,2.5"; an empty array
	 * gives an empty string.
	 */
	private static String joinFactor( float[] factor )
	{
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < factor.length; i++ )
		{
			if ( i > 0 ) sb.append( ',' );
			sb.append( factor[i] );
		}
		return sb.toString();
	}

	private static void initImageLoader( Context context )
	{
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory( true )
				.bitmapConfig( Bitmap.Config.ARGB_8888 )
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( context )
				.imageDownloader( new PageImageDownloader( context ) )
				.defaultDisplayImageOptions( options )
				.build();

		// Initialised once here; downloads and display calls made before this point have no
		// configuration.
		ImageLoader.getInstance().init( config );
	}

	/**
	 * Adds the app's page addresses to the image loader's schemes (drawable:// is the loader's own):
	 * neonote://{notebookType}/{pageNumber}/{pageId}/{width}/{height}/{timestamp}[/{noBackground}[/{backgroundColor}]]
	 * is the page's strokes drawn by InstantRenderer, as PNG.
	 */
	static class PageImageDownloader extends BaseImageDownloader
	{
		static final String SCHEME = "neonote://";

		PageImageDownloader( Context context )
		{
			super( context );
		}

		@Override
		protected InputStream getStreamFromOtherSource( String imageUri, Object extra ) throws IOException
		{
			if ( !imageUri.startsWith( SCHEME ) )
			{
				return super.getStreamFromOtherSource( imageUri, extra );
			}

			String[] part = imageUri.substring( SCHEME.length() ).split( "/" );
			int notebookType = Integer.parseInt( part[0] );
			int pageNumber = Integer.parseInt( part[1] );
			long pageId = Long.parseLong( part[2] );
			int width = Integer.parseInt( part[3] );
			int height = Integer.parseInt( part[4] );
			boolean noBackground = part.length > 6 && Boolean.parseBoolean( part[6] );
			int backgroundColor = part.length > 7 ? Integer.parseInt( part[7] ) : -1;

			Bitmap bitmap = InstantRenderer.createPageBitmap( context, notebookType, pageNumber, pageId, width, height, false, noBackground, backgroundColor );
			if ( bitmap == null )
			{
				// Throwing lets the image loader treat the page as a failed load rather than as an
				// empty image.
				throw new IOException( "no page image for " + imageUri );
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
			// The bitmap can be recycled here because the PNG bytes are already held in out.
			bitmap.recycle();
			return new ByteArrayInputStream( out.toByteArray() );
		}
	}

	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState )
	{
		// Binds only while no token is held, so later activities reuse the same binding.
		if ( mServiceToken == null )
		{
			mServiceToken = ServiceBindingHelper.bindToService( this );
		}
	}

	@Override
	public void onActivityStarted( Activity activity )
	{
		// Post-increment: only the move from 0 to 1 broadcasts. When one activity opens another,
		// the new one starts before the old one stops, so the count goes 1, 2, 1 and nothing is
		// sent.
		if ( mStartedActivities++ == 0 )
		{
			NLog.d( "NeoNoteApplication app_will_enter_foreground" );
			sendBroadcast( new Intent( "kr.dravevel.neonote.broadcast.action.app_will_enter_foreground" ) );
		}
	}

	@Override
	public void onActivityStopped( Activity activity )
	{
		// Pre-decrement: the broadcast is sent only when the last started activity stops.
		if ( --mStartedActivities == 0 )
		{
			NLog.d( "NeoNoteApplication app_did_enter_background" );
			sendBroadcast( new Intent( "kr.dravevel.neonote.broadcast.action.app_did_enter_background" ) );
		}
	}

	@Override
	public void onActivityResumed( Activity activity )
	{
	}

	@Override
	public void onActivityPaused( Activity activity )
	{
	}

	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState )
	{
	}

	@Override
	public void onActivityDestroyed( Activity activity )
	{
	}
}
