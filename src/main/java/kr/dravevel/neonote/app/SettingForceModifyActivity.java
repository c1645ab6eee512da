/*
 * Lets the user adjust pen-pressure calibration by dragging three control points on a press graph
 * while writing on a rendered page with the connected pen. At start it reads the device's stored
 * control points, keeps a snapshot of them and picks a status label from their positions. Pen dots
 * from the bound service are drawn into the DrawableView. Every drag recomputes the calibration
 * factors, saves them, sends them to the pen controller and redraws. On destroy, unless save was
 * pressed, the snapshot is written back; it also finishes itself when a connection broadcast
 * reports status 4.
 */
package kr.dravevel.neonote.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.renderer.DrawableView;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.service.IPenDotReceiver;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.widget.PressGraphView;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.util.NLog;

/**
 * Most of the page and gesture listener callbacks are left empty; the click listener serves the
 * init and save buttons.
 */
public class SettingForceModifyActivity extends BaseActivity implements
		DrawablePage.DrawablePageListener, DrawableView.DrawableViewGestureListener, View.OnClickListener {

	public Tracker mTracker;

	// Render view 관련변수
	public DrawableView mRenderView;
	private TextView text_back;

	// 현재 노트 타입
	private int currNotebook = -1;
	// 현재 페이지 번호
	private int currPageNumber = -1;

	PressGraphView mPressGraphView;
	private TextView text_calibration_status;
	private TextView text_calibration_point;
	/**
	 * Control points as stored when the screen opened; onDestroy writes them back unless save was
	 * pressed, which undoes any drags.
	 */
	int saveCPX1;
	int saveCPY1;
	int saveCPX2;
	int saveCPY2;
	int saveCPX3;
	int saveCPY3;

	/**
	 * Defaults parsed from DEFAULT_CONTROL_POINT, applied only by the init button.
	 */
	int initCPX1;
	int initCPY1;
	int initCPX2;
	int initCPY2;
	int initCPX3;
	int initCPY3;
	/**
	 * Set only by the save button; onDestroy reads it to choose between restoring the snapshot and
	 * keeping what is stored.
	 */
	private boolean saveOn = false;
	
	/**
	 * Whether the stored factor was flagged as default at open, restored together with the
	 * snapshot.
	 */
	boolean saveIsDefault = false;
	
	private TextView btn_init;
	private TextView btn_save;
	boolean alertOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Raised before super.onCreate and lowered only at the end of onDestroy, so it spans the
        // whole lifetime of this screen.
        Constant.isCalibrationOn = true;
		super.onCreate(savedInstanceState);

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(SettingForceModifyActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.view_setting_force_modify);

		// init runs before the dot receiver is registered, so the views the receiver touches
		// already exist when dots arrive.
		init();

		ServiceBindingHelper.registerPenDotReceiver(mDotReceiver);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.dravevel.neonote.broadcast.action.write_page_changed");
		LocalBroadcastManager.getInstance(this).registerReceiver(mNotePageChangedReceiver, intentFilter);

		// Announces the rendering page as ready with force_ready true; onDestroy sends the same
		// action with false.
		Intent tempIntent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_ready");
		tempIntent.putExtra("kr.dravevel.neonote.broadcast.extra.force_ready", true);

		LocalBroadcastManager.getInstance(this).sendBroadcast(tempIntent);

		IntentFilter intentFilterPenStatus = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
		// Connection status comes through a system-wide receiver, unlike the page-change receiver
		// registered with LocalBroadcastManager.
		registerReceiver(mReceiverPenStatus, intentFilterPenStatus);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Every receiver registered in onCreate is unregistered here, so no dot or broadcast
		// reaches the finished activity.
		ServiceBindingHelper.unregisterPenDotReceiver(mDotReceiver);
		unregisterReceiver(mReceiverPenStatus);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotePageChangedReceiver);

		Intent tempIntent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_ready");
		tempIntent.putExtra("kr.dravevel.neonote.broadcast.extra.force_ready", false);

		LocalBroadcastManager.getInstance(this).sendBroadcast(tempIntent);

		clearResources();


        Constant.isCalibrationOn = false;

        // Leaving without save restores the snapshot. Since drags persist at once, this writes
        // over them with the points, default flag and recomputed factor from open time.
        if(saveOn == false)
        {
        	float[] tempValue = CommonUtils.getCalibrateFactor(saveCPX1,
    				saveCPY1, saveCPX2, saveCPY2, saveCPX3, saveCPY3);

    		PrefHelper
    				.getInstance(this)
    				.setDefaultSetCalibrateFactor(
    						PenCtrl.getInstance().getConnectedDevice(), saveIsDefault);

    		PrefHelper
    				.getInstance(this)
    				.setCalibrateFactor(
    						PenCtrl.getInstance().getConnectedDevice(), tempValue);

    		PrefHelper
    				.getInstance(this)
    				.setCalibrateControlPoint(
    						PenCtrl.getInstance().getConnectedDevice(), saveCPX1,
    						saveCPY1, saveCPX2, saveCPY2, saveCPX3, saveCPY3);

    		// The user profile receives the points on both branches, but here it gets the restored
    		// snapshot.
    		ServiceBindingHelper.saveProfileUserCalibration(saveCPX1, saveCPY1,
    				saveCPX2, saveCPY2, saveCPX3, saveCPY3);

    		PenCtrl.getInstance().setCalibrate2(tempValue);
        }
        else
        {
        	// Save path: the stored string already holds the latest points, because each drag or
        	// init press saved them. It must hold six comma-separated integers, or parsing throws.
        	String[] tempStr = PrefHelper
    				.getInstance(this)
    				.getCalibrateControlPoint(
    						PenCtrl.getInstance().getConnectedDevice()).split(",");

    		int cpX1 = Integer.parseInt(tempStr[0]);
    		int cpY1 = Integer.parseInt(tempStr[1]);
    		int cpX2 = Integer.parseInt(tempStr[2]);
    		int cpY2 = Integer.parseInt(tempStr[3]);
    		int cpX3 = Integer.parseInt(tempStr[4]);
    		int cpY3 = Integer.parseInt(tempStr[5]);
    		
    		ServiceBindingHelper.saveProfileUserCalibration(cpX1, cpY1,
    				cpX2, cpY2, cpX3, cpY3);
        }
	}

	@Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every activity started from here slides in from the bottom.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
    }
	
	/**
	 * Render view의 백그라운드 작업을 멈추고 자원을 정리함.
	 */
	public void clearResources() {
		if (mRenderView != null) {
			mRenderView.stopBackgroundJobs();

			mRenderView.clear();
		}
	}

	private void init() {

		mPressGraphView = (PressGraphView) findViewById(R.id.press_graph_view);
		text_calibration_status = (TextView) findViewById(R.id.text_calibration_status);
		text_calibration_point = (TextView) findViewById(R.id.text_calibration_point);
		text_calibration_point.setVisibility(Configuration.DEVELOPER_MODE ? View.VISIBLE : View.GONE);
		// The stored string is ordered X1,Y1,X2,Y2,X3,Y3, so even indexes are X values and odd
		// indexes are Y values.
		String[] tempStr = PrefHelper
				.getInstance(this)
				.getCalibrateControlPoint(
						PenCtrl.getInstance().getConnectedDevice()).split(",");

		saveCPX1 = Integer.parseInt(tempStr[0]);
		saveCPX2 = Integer.parseInt(tempStr[2]);
		saveCPX3 = Integer.parseInt(tempStr[4]);
		saveCPY1 = Integer.parseInt(tempStr[1]);
		saveCPY2 = Integer.parseInt(tempStr[3]);
		saveCPY3 = Integer.parseInt(tempStr[5]);
		
		tempStr = NeoNoteApplication.DEFAULT_CONTROL_POINT.split(",");
		
		initCPX1 = Integer.parseInt(tempStr[0]);
		initCPX2 = Integer.parseInt(tempStr[2]);
		initCPX3 = Integer.parseInt(tempStr[4]);
		initCPY1 = Integer.parseInt(tempStr[1]);
		initCPY2 = Integer.parseInt(tempStr[3]);
		initCPY3 = Integer.parseInt(tempStr[5]);

		saveIsDefault = PrefHelper
				.getInstance(this)
				.isDefaultSetCalibrateFactor(
						PenCtrl.getInstance().getConnectedDevice());
		// The default flag wins first. Otherwise, Y values of 120,130,110 give status 4, since
		// 130-110=20 and 130-120=10 are both under 25. With Y values of 50,200,250, Y2 is over
		// 127, giving status 2. Anything else gives status 3.
		if(saveIsDefault)
		{
			text_calibration_status.setText(R.string.calibration_status_1);
		}
		else if(Math.abs(saveCPY2 - saveCPY3) < 25 &&   Math.abs(saveCPY2 - saveCPY1) < 25)
		{
			text_calibration_status.setText(R.string.calibration_status_4);
		}
		else if(saveCPY2 > 127)
		{
			text_calibration_status.setText(R.string.calibration_status_2);
		}
		else
			text_calibration_status.setText(R.string.calibration_status_3);
		
		setPointSText(saveCPX1, saveCPY1, saveCPX2, saveCPY2, saveCPX3, saveCPY3);

		mPressGraphView.setControlPoint(saveCPX1, saveCPY1, saveCPX2, saveCPY2,
				saveCPX3, saveCPY3);

		mPressGraphView
				.setControlPointListener(new PressGraphView.ControlPointListener() {

					@Override
					public void limitAlert() {

					}

					@Override
					public void changeControlPoint(final int cPX1, final int cPY1,
							final int cPX2, final int cPY2, final int cPX3,
							final int cPY3) {

						// The factor is computed from the new points before they are stored, so
						// the saved and applied values come from the same inputs.
						float[] tempValue = CommonUtils.getCalibrateFactor(cPX1,
								cPY1, cPX2, cPY2, cPX3, cPY3);

						// The status and point labels are changed inside runOnUiThread, so the
						// text views are touched on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The same thresholds as in init, minus the default branch,
								// because any drag clears the default flag below.
								if(Math.abs(cPY2 - cPY3) < 25 &&   Math.abs(cPY2 - cPY1) < 25)
								{
									text_calibration_status.setText(R.string.calibration_status_4);
								}
								else if(cPY2 > 127)
								{
									text_calibration_status.setText(R.string.calibration_status_2);
								}
								else
									text_calibration_status.setText(R.string.calibration_status_3);
								setPointSText(cPX1, cPY1, cPX2, cPY2, cPX3, cPY3);
							}
						});
						// Each change is saved at once and marked as not default. That is why
						// onDestroy must restore the snapshot when save was not pressed.
						PrefHelper
								.getInstance(SettingForceModifyActivity.this)
								.setDefaultSetCalibrateFactor(
										PenCtrl.getInstance()
												.getConnectedDevice(), false);

						PrefHelper
								.getInstance(SettingForceModifyActivity.this)
								.setCalibrateFactor(
										PenCtrl.getInstance()
												.getConnectedDevice(), tempValue);

						PrefHelper
								.getInstance(SettingForceModifyActivity.this)
								.setCalibrateControlPoint(
										PenCtrl.getInstance()
												.getConnectedDevice(), cPX1,
										cPY1, cPX2, cPY2, cPX3, cPY3);

						// The new factor goes to the pen controller, then the frame buffer is
						// redrawn so strokes already on the page show it.
						PenCtrl.getInstance().setCalibrate2(tempValue);
						if (mRenderView != null && mRenderView.m_page != null) {
							mRenderView.m_page.RedrawFrameBuffer(true);
						}
						NLog.d("setControlPointListener cPX1="+cPX1+
								"cPY1="+cPY1+
								"cPX2="+cPX2+
								"cPY2="+cPY2+
								"cPX3="+cPX3+
								"cPY3="+cPY3);
					}
				});

		// Render view
		mRenderView = (DrawableView) findViewById(R.id.render_view);
		mRenderView.init(this, this);

		// Both values start at -1; a page-change broadcast or a dot from another page triggers the
		// real render.
		this.render(currNotebook, currPageNumber);

		text_back = (TextView) findViewById(R.id.text_back);
		
		btn_init = (TextView) findViewById(R.id.btn_init);
		btn_init.setOnClickListener(this);
		
		btn_save  = (TextView) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
	}

	/**
	 * Stops background jobs, sets the paper size and offset for the notebook and page, loads its
	 * strokes, fits them to the current view size and sets the zoom to 5.
	 */
	public void render(int notebook, int page){
		mRenderView.stopBackgroundJobs();

        float pageWidth       = PageSizeProvider.getInstance().getWidth  (notebook, page );
        float pageHeight      = PageSizeProvider.getInstance().getHeight (notebook, page );
        float pageXCoordinate = PageSizeProvider.getInstance().getDx(notebook, page );
        float pageYCoordinate = PageSizeProvider.getInstance().getDy(notebook, page );

        mRenderView.setPaperSizeAndOffset(pageWidth, pageHeight, pageXCoordinate, pageYCoordinate);

        mRenderView.m_page.initStroke(notebook, page);
        // If the view has not been laid out yet, its width and height are 0; the dot receiver
        // drops dots in that case.
        mRenderView.m_page.onViewSizeChanged(mRenderView.getWidth(), mRenderView.getHeight(), 0, 0);
        mRenderView.setScale(5.0f);
        
	}


	private BroadcastReceiver mNotePageChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"kr.dravevel.neonote.broadcast.action.write_page_changed".equals(intent.getAction())) { // It
																			// can
																			// be
																			// ignored...
				return;
			}

			// Confirms the ready state again for each page change while this screen is open.
			Intent tempIntent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_ready");
			tempIntent.putExtra("kr.dravevel.neonote.broadcast.extra.force_ready", true);

			LocalBroadcastManager.getInstance(SettingForceModifyActivity.this).sendBroadcast(tempIntent);

			// Missing extras fall back to -1, the same value as before anything has rendered.
			int currNotebook = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -1);
			int currPageNumber = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.page_number", -1);

			// 4 sync
			SettingForceModifyActivity.this.currNotebook  = currNotebook;
			SettingForceModifyActivity.this.currPageNumber = currPageNumber;
			// render background
			SettingForceModifyActivity.this.render(SettingForceModifyActivity.this.currNotebook
					,SettingForceModifyActivity.this.currPageNumber);
		}
	};


	@Override
	public void onCatchSingleTab() {

	}


	/**
	 * Dots from a note or page other than the current one re-render that page and hide the back
	 * text before the dot is drawn.
	 */
	private IPenDotReceiver mDotReceiver = new IPenDotReceiver.Stub() {

		@Override
		public void onDotReceived(final int sectionId, final int ownerId, final int noteId, final int pageId, final int x, final int y, final int fx, final int fy, final int pressure, final long timestamp, final int dotType) throws RemoteException {

			if (mRenderView == null) {
				return;
			}

			if (currNotebook != noteId || currPageNumber != pageId) {
				currNotebook = noteId;
				currPageNumber = pageId;
				SettingForceModifyActivity.this.render(currNotebook, currPageNumber);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						text_back.setVisibility(View.INVISIBLE);
					}
				});

			}


			// Drops dots while the view has no size, since they could not be mapped onto the page.
			if(mRenderView.getHeight() == 0 || mRenderView.getWidth() == 0){
				return;
			}

			// fx and fy are hundredths added to the whole coordinate; x=10 with fx=25 gives 10.25.
			float stroke_x = x + (float) fx / 100.0f;
			float stroke_y = y + (float) fy / 100.0f;

			// A pen-down dot opens a stroke with the global pen type, thickness and colour, a
			// pen-up dot closes it and scrolls to its area, and any other dot extends it.
			if (DotType.isPenActionDown(dotType)) { // begin
				// stroke
				GlobalValue tempValue = GlobalValue.getInstance();
				mRenderView.CreateStroke(tempValue.gPenType,
						tempValue.gPenThickness, tempValue.gColor, 0);

				mRenderView.AddPointToCurrStroke(stroke_x, stroke_y,
						pressure, timestamp, 0);
			} else if (DotType.isPenActionUp(dotType)) {
				// add a point
				mRenderView.CloseCurrStroke(stroke_x, stroke_y, pressure,
						timestamp, 0);
				mRenderView.moveToActiveArea(x , y );
			} else {
				// add a point
				mRenderView.AddPointToCurrStroke(stroke_x, stroke_y,
						pressure, timestamp, 0);
			}

			// postInvalidate requests a redraw from any thread.
			if (mRenderView != null) {
				mRenderView.postInvalidate();
			}

		}
	};

	private BroadcastReceiver mReceiverPenStatus = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"kr.dravevel.neonote.broadcast.action.connection".equals(intent.getAction())) {
				return;
			}

			// 4: 연결 끊김
			int status = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 4);
			switch (status) {
			case 4:
				finish();
				break;
			}
		}

	};

	@Override
	public void onFinish() {

	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
			// Init resets the graph to the defaults, saves them flagged as default and applies the
			// factor. The snapshot is left alone, so leaving without save still restores it.
			case R.id.btn_init:
				{
					mPressGraphView.setControlPoint(initCPX1, initCPY1, initCPX2, initCPY2,
							initCPX3, initCPY3);
					mPressGraphView.invalidate();
					float[] tempValue = CommonUtils.getCalibrateFactor(initCPX1, initCPY1,
							initCPX2, initCPY2, initCPX3, initCPY3);
					PrefHelper
							.getInstance(this)
							.setDefaultSetCalibrateFactor(
									PenCtrl.getInstance().getConnectedDevice(), true);

					PrefHelper
							.getInstance(this)
							.setCalibrateFactor(
									PenCtrl.getInstance().getConnectedDevice(), tempValue);

					PrefHelper
							.getInstance(this)
							.setCalibrateControlPoint(
									PenCtrl.getInstance().getConnectedDevice(), initCPX1,
									initCPY1, initCPX2, initCPY2, initCPX3, initCPY3);

					PenCtrl.getInstance().setCalibrate2(tempValue);
					
					text_calibration_status.setText(R.string.calibration_status_1);
					setPointSText(initCPX1, initCPY1, initCPX2, initCPY2, initCPX3, initCPY3);
				}
				break;
			// Save only raises the flag and finishes; onDestroy then keeps the stored points and
			// sends them to the profile.
			case R.id.btn_save:
				{
					saveOn = true;
					finish();
				}
		}
		
	}
	
	private void setPointSText(int cpX1, int cpY1, int cpX2, int cpY2, int cpX3, int cpY3)
	{
		// Produces text like "(x1,y1) (x2,y2) (x3,y3)"; the label is shown only in developer mode.
		String calibration_point = String.format("(%d,%d) (%d,%d) (%d,%d)", cpX1, cpY1, cpX2, cpY2, cpX3, cpY3);
		text_calibration_point.setText(calibration_point);
	}
}
