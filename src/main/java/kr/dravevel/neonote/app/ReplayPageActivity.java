/*
 * Shows a stored handwritten page and plays it back in two modes: a stroke replay that redraws the
 * page's strokes one by one on a timer, and a voice mode that plays recorded audio memos while
 * recoloring strokes whose start time falls inside a recording. onCreate loads the page's strokes
 * through NoteStore, then waits for the renderer view's layout before drawing and attaching the
 * button, seek bar and touch listeners. Both modes share the renderer view, the seek bar (0 to
 * 1000) and the time texts, and replayMode decides which mode these controls drive. Replay runs in
 * ReplayTask and voice progress in PlayVoice; both are background tasks that read shared fields
 * and post view updates through mHandler. A sliding panel lists the page's audio memos, and edit
 * mode lets the user delete them by swipe or tap.
 */
package kr.dravevel.neonote.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.audio.AudioFile;
import kr.dravevel.neonote.audio.AudioUtil;
import kr.dravevel.neonote.audio.FileCtrl;
import kr.dravevel.neonote.ctrl.SwipeDismissListViewTouchListener;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.ReplayRendererView;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.util.UiUtils;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;
import kr.dravevel.sdk.util.NLog;

public class ReplayPageActivity extends BaseActivity {
	final String TAG = "NeoNote/ReplayActivity";
	private Object mLockNewStrokes = new Object();
	// Touch 방지를 위한 변수
	private boolean TouchDisable = false;

	/**
	 * Read from the launching intent's extras; m_pageId is also the page number that the replay
	 * code filters strokes by.
	 */
	private int m_noteId = 0;
	private int m_pageId = 0;
	private int m_noteType = 0;
	private long mTimeStamp = 0;
	private long m_pageDBId = 0;
	/**
	 * Request code used by startReplayPageActivityForResult.
	 */
	public static final int REQ_REPLAY = 32671;

	/**
	 * The page the voice view currently renders; initVoiceViewWithIndex moves these to the page of
	 * the stroke being played, while m_noteType and m_pageId keep the launch page.
	 */
	private int noteType = 0;
	private int pageNumber = 0;
	/**
	 * Seek bar range; progress is a fraction of the whole in thousandths, and the voice code uses
	 * the same 1000 as a literal.
	 */
	private final int SeekBarMaxValue = 1000;

	/**
	 * true while stroke replay drives the shared controls, false in voice mode.
	 */
	private boolean replayMode = true;
	/**
	 * Records whether playback was running when a seek bar drag began, so releasing the bar can
	 * resume it.
	 */
	private boolean isplaying = false;

	// 동선멈추기 관련변수
	private boolean isReplayLoading = true;
	/**
	 * Set while voice mode builds its view; the mode buttons ignore clicks while either loading
	 * flag is set.
	 */
	private boolean isVoiceLoading = false;
	/**
	 * Loop condition of ReplayTask; clearing it from any thread makes the running task leave its
	 * loop.
	 */
	private boolean isReplayPlaying = false;
	/**
	 * Set by pauseReplayView so that ReplayTask's end keeps the seek bar and screen flag instead
	 * of resetting them.
	 */
	private boolean isReplayPause = false;
	/**
	 * volatile because the background loop reads it to notice that a newer task has replaced it.
	 */
	private volatile ReplayTask mReplayTask;

	/**
	 * Sleep in ms between replayed strokes, cycled by the speed button through 200, 100, 50 and
	 * 25; uiVoiceplay also uses it as its post delay.
	 */
	private int DELAY_TIME = 200;
	/**
	 * Index in mStrokes of the next stroke to replay; the seek code sets it and ReplayTask's
	 * posted runnables advance it on the main thread.
	 */
	private int locationIndex = 0;

	/**
	 * Current voice player, or null after a stop or a completed playback.
	 */
	MediaPlayer mediaplay;
	ArrayList<AudioFile> audioFileArray = new ArrayList<AudioFile>();
	private File mRecordingFile;
	/**
	 * Duration in ms of the loaded recording, kept at least 1 because it is used as a divisor.
	 */
	long Audiogap;
	/**
	 * [0] is the recording's start timestamp and [1] that start plus Audiogap; together they map
	 * audio positions onto stroke timestamps.
	 */
	long[] AudioStartEndTime = new long[2];
	/**
	 * Index in mAudioStrokes of the next stroke to recolor as played during voice playback.
	 */
	int DrawStrokeIndex = 0;

	/**
	 * Strokes of this page in stored order, used by stroke replay.
	 */
	private ArrayList<NNStroke> mStrokes = new ArrayList<NNStroke>();
	/**
	 * Strokes of every page linked to this page's voice memos, loaded once on the first switch to
	 * voice mode.
	 */
	private ArrayList<NNStroke> AllStrokes = new ArrayList<NNStroke>();
	/**
	 * Strokes from AllStrokes that start strictly inside some recording's time span;
	 * nonAudioStrokes holds the rest.
	 */
	private ArrayList<NNStroke> mAudioStrokes = new ArrayList<NNStroke>();
	private ArrayList<NNStroke> nonAudioStrokes = new ArrayList<NNStroke>();

	private ReplayRendererView mReplayRendererView;
	private Handler mHandler;

	private final int NonAudioColor = Color.rgb(25, 25, 25);
	/**
	 * Alpha 51 of 255 is about 20 percent opacity; PlayingColor's 102 is about 40 percent.
	 */
	private final int NonAudioHeightLightColor = Color.argb(51, 25, 25, 25);
	private final int AudioColor = Color.rgb(160, 10, 50);
	private final int PlayingColor = Color.argb(102, 160, 10, 50);
	private final int PlayedColor = Color.rgb(160, 10, 50);

	// 음성 메모 Stroke의 굵기
	private final int AudioLinePre = 1;

	/**
	 * Toggled by btnEdit; swipe deletion and tap deletion in the memo list work only while it is
	 * true.
	 */
	private boolean editMode = false;
	private SwipeDismissListViewTouchListener touchListener;

	private SlidingUpPanelLayout mSlidingPanel;
	private MyArrayAdapter mAudioAdp;

	private TextView txtProgress;
	private TextView txtRemain;
	private ListView listAudioList;
	private Button btnStart;
	private Button btnPause;
	private SeekBar seekbar;
	private Button btnListview;
	private ImageView imgTapStroke;
	private ImageView imgTapVoice;
	private Button btnSpeed;
	private Button btnEdit;
	private Button btnReplayMode;
	private Button btnVoiceMode;

	/**
	 * Set by uiReplay and decides whether the voice tab is enabled.
	 */
	private boolean isExistAudioFile = false;
	private View layTop, layBot;

	/**
	 * Formatted length of the loaded recording, put back as the remaining time when playback ends.
	 */
	private String voiceRemainText = "";
	/**
	 * Whether the rendering thumbnail was showing when this screen resumed; onBackPressed shows it
	 * again.
	 */
	private boolean isShownThumbnailBeforeResume = false;

	/**
	 * Puts the pageId, noteType and pageDBId extras that onCreate reads; pageDBId selects the page
	 * row whose strokes are loaded.
	 */
	public static void startReplayPageActivity(Context context, long pageDBId, int pageId, int noteType,
			long timeStamp) {
		Intent intent = new Intent(context, ReplayPageActivity.class);
		intent.putExtra("pageId", pageId);
		intent.putExtra("noteType", noteType);
		intent.putExtra("timeStamp", 0L);
		intent.putExtra("pageDBId", pageDBId);
		context.startActivity(intent);
		NLog.d("ReplayPageActivity startReplayPageActivity pageDBId=" + pageDBId + "pageId" + pageId);
	}

	/**
	 * Same extras as startReplayPageActivity, started with REQ_REPLAY; onCreate sets RESULT_OK, so
	 * the caller receives that result however the screen is left.
	 */
	public static void startReplayPageActivityForResult(Activity activity, long pageDBId, int pageId, int noteType,
			long timeStamp) {
		Intent intent = new Intent(activity, ReplayPageActivity.class);
		intent.putExtra("pageId", pageId);
		intent.putExtra("noteType", noteType);
		intent.putExtra("timeStamp", 0L);
		intent.putExtra("pageDBId", pageDBId);
		activity.startActivityForResult(intent, REQ_REPLAY);
		NLog.d("ReplayPageActivity startReplayPageActivityForResult pageDBId=" + pageDBId + "pageId" + pageId);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After the new layout is ready, rebuilds the view for the current mode: a running replay
		// is redrawn up to the seek position, an idle replay shows the whole page, and voice mode
		// shows strokes before DrawStrokeIndex in the played color.
		UiUtils.waitForLayoutPrepared(mReplayRendererView, new UiUtils.LayoutPreparedListener() {
			@Override
			public void onLayoutPrepared(View rootView) {
				if (mStrokes == null) {
					return;
				}

				if (replayMode) {
					if (isReplayPlaying) {
						initReplayViewWithProgress();
					}
					else {
						initReplayView();
					}
				}
				else {
					initVoiceViewWithIndex(DrawStrokeIndex);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(ReplayPageActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_replay_page);
		// The result is OK however the activity finishes.
		setResult(RESULT_OK);
		FrameLayout replay_frame = (FrameLayout) findViewById(R.id.replay_frame);

		// ActionBar CustomTab 초기화
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		layTop = inflater.inflate(R.layout.view_replay_top, null);
		layTop.setLayoutParams(layout);
		actionBar.setCustomView(layTop);
		actionBar.show();

		btnReplayMode = (Button) layTop.findViewById(R.id.btnSplay);
		btnVoiceMode = (Button) layTop.findViewById(R.id.btnVplay);
		imgTapStroke = (ImageView) findViewById(R.id.imgtapbarStroke);
		imgTapVoice = (ImageView) findViewById(R.id.imgtapbarVoice);

		layBot = (View) findViewById(R.id.bot_Layout);

		btnStart = (Button) findViewById(R.id.btn_start);
		btnPause = (Button) findViewById(R.id.btn_pause);
		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		txtProgress = (TextView) findViewById(R.id.txtPlayTime);
		txtRemain = (TextView) findViewById(R.id.txtRemainTime);
		btnListview = (Button) findViewById(R.id.btn_listview);
		btnSpeed = (Button) findViewById(R.id.btn_speed);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		listAudioList = (ListView) findViewById(R.id.list_audio);

		// The adapter starts empty and is filled the first time the list button is pressed.
		mAudioAdp = new MyArrayAdapter(this, R.layout.item_audio_file_list, R.id.textView_audio_file);
		seekbar.setMax(SeekBarMaxValue);

		mReplayRendererView = new ReplayRendererView(this);
		// Added at index 0, so the frame draws it beneath its other children.
		replay_frame.addView(mReplayRendererView, 0);
		mHandler = new Handler();

		listAudioList.setAdapter(mAudioAdp);
		setListViewListener();

		initSlidingPanel();

		// If the extras are missing, the failure is logged and the ids keep their defaults of 0.
		try {
			Intent intent = getIntent();
			m_noteId = intent.getExtras().getInt("noteId");
			m_pageId = intent.getExtras().getInt("pageId");
			m_pageDBId = intent.getExtras().getLong("pageDBId");
			m_noteType = intent.getExtras().getInt("noteType");
			pageNumber = m_pageId;
			noteType = m_noteType;
		} catch (Exception e) {
			NLog.e(TAG, e);
		}
		NLog.d(TAG, TAG + " note/page : " + m_noteId + "/  " + m_pageId);
		NLog.d(TAG, TAG + " mTimeStamp : " + mTimeStamp);

		// Strokes are read synchronously on the main thread from the page row.
		mStrokes = NoteStore.Pages.getPage(getContentResolver(), m_pageDBId).getStrokes();

		// Shows the bottom bar, gives the tabs the replay look and shows the start button.
		uiShow();
		uiReplay();
		uiStop();

		// All drawing and listener setup wait for this callback, so the controls do nothing until
		// it has run.
		UiUtils.waitForLayoutPrepared(mReplayRendererView, new UiUtils.LayoutPreparedListener() {
			@Override
			public void onLayoutPrepared(View rootView) {
				if (mStrokes != null) {
					initReplayView();
				}

				// Dragging pauses playback, by clearing isReplayPlaying or by releasing the
				// player, and releasing the bar resumes from the new position if playback was
				// running.
				seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (replayMode) {
							if (isplaying) {
								isplaying = false;
								// The new ReplayTask recomputes locationIndex from the dragged
								// progress in its onPreExecute.
								startReplay();
								uiStart();
							}
							else {
								// Not playing: redraw up to the dragged position without starting
								// the task.
								initReplayViewWithProgress();
								uiStop();
							}
						}
						else {
							if (isplaying) {
								// The player was released when the drag began, so this creates a
								// new one and seeks it to the new progress.
								startVoicePlay(mRecordingFile);
								uiStart();
							}
							else {
								uiStop();
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (replayMode) {
							// Clearing isReplayPlaying makes the running ReplayTask leave its loop
							// during the drag.
							isplaying = isReplayPlaying;
							isReplayPlaying = false;
						}
						else {
							isplaying = mediaplay != null && mediaplay.isPlaying();
							// Releasing the player makes the next start create a new one
							// positioned at the dragged progress.
							stopVoicePlay();
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					}
				});

				// In voice mode with no memo chosen yet, the first memo in audioFileArray is
				// played; with an empty list nothing starts.
				btnStart.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						uiStart();
						if (replayMode) {
							startReplay();
						}
						else {
							// 현재 등록된 AudioFile이 없을 경우 예외처리 해야함
							if (mRecordingFile == null) {
								if (audioFileArray.size() > 0) {
									NLog.d(TAG, TAG + "audioFile 수 : " + audioFileArray.size());
									startVoicePlay(audioFileArray.get(0).getFile());
								}

							}
							else {
								startVoicePlay(mRecordingFile);
							}
						}

					}
				});

				btnPause.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (replayMode) {
							// isplaying is set when a seekbar drag starts and cleared when that
							// drag restarts replay.
							if (isplaying) {
								startReplay();
								uiStart();
							}
							else {
								// pauseReplayView clears isReplayPlaying, which ends the running
								// task's loop.
								pauseReplayView();
								uiStop();
							}
						}
						else {
							uiStop();
							pauseVoicePlay();
						}
					}
				});

				btnSpeed.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The next speed is chosen by matching the current label against the
						// string resources; a label matching none of them leaves the speed
						// unchanged.
						String curTxt = btnSpeed.getText().toString();
						if (curTxt.equals(getResources().getString(R.string.rp_speed_x1))) {
							btnSpeed.setText(getResources().getString(R.string.rp_speed_x2));
							DELAY_TIME = 100;
						}
						else if (curTxt.equals(getResources().getString(R.string.rp_speed_x2))) {
							btnSpeed.setText(getResources().getString(R.string.rp_speed_x4));
							DELAY_TIME = 50;
						}
						else if (curTxt.equals(getResources().getString(R.string.rp_speed_x4))) {
							btnSpeed.setText(getResources().getString(R.string.rp_speed_x8));
							DELAY_TIME = 25;
						}
						else if (curTxt.equals(getResources().getString(R.string.rp_speed_x8))) {
							btnSpeed.setText(getResources().getString(R.string.rp_speed_x1));
							DELAY_TIME = 200;
						}
					}
				});

				btnListview.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
						// Expands the panel over a blurred snapshot and fills the adapter only
						// while it is empty, with the start time of each memo whose file exists.
						expandPanel();
						if (mAudioAdp.isEmpty()) {
							String filename[] = new String[audioFileArray.size()];
							for (int i = 0; i < audioFileArray.size(); i++) {
								if (audioFileArray.get(i).getFile().exists()) {
									filename[i] = FileCtrl.longToDate(audioFileArray.get(i).getStratTime(getBaseContext()));
									NLog.d(TAG, TAG + " AudioFileList: " + filename[i]);
									mAudioAdp.add(filename[i]);
								}
							}
						}
					}
				});

				btnReplayMode.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// initReplayView clears isReplayLoading only once its posted redraw has
						// run, so clicks in the meantime are ignored.
						if (isReplayLoading || isVoiceLoading) {
							NLog.d("ReplayPageActivity - click replay - loading");
							return;
						}

						if (!replayMode) {
							NLog.d("ReplayPageActivity - replay loading start");
							isReplayLoading = true;
							replayMode = true;
							stopVoicePlay();
							initReplayView();
							uiReplay();
							uiStop();
						}
					}
				});

				btnVoiceMode.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isVoiceLoading || isReplayLoading) {
							NLog.d("ReplayPageActivity - click voice - loading");
							return;
						}

						// Acts only when switching from replay mode; a click while already in
						// voice mode returns.
						if (replayMode) {
							NLog.d("ReplayPageActivity - voice loading start");
							isVoiceLoading = true;
							replayMode = false;
							uiVoiceplay();
							stopReplay();
							uiStop();
						}
						else {
							return;
						}

						// The first switch loads the memo list, removes entries whose file is gone
						// together with their records, collects the page ids linked to each
						// remaining file and loads every stroke of those pages; later switches
						// reuse AllStrokes.
						if (AllStrokes.isEmpty()) {
							audioFileArray = AudioUtil.getAudioFileList(getContentResolver(), m_pageDBId);
							// pageNUm 얻기위한 Array
							ArrayList audioId = new ArrayList();

							Iterator<AudioFile> iterator = audioFileArray.iterator();
							while (iterator.hasNext()) {
								AudioFile audioFile = iterator.next();
								if (audioFile.getFile().exists()) {
									ArrayList pageNum = NoteStore.VoiceMemos.getPageIds(getContentResolver(), audioFile.getFile()
											.getAbsolutePath());
									for (int i = 0; i < pageNum.size(); i++) {
										audioId.add(pageNum.get(i));
									}
								}
								else {
									iterator.remove();
									NoteStore.VoiceMemos.removeVoiceMemo(getContentResolver(), audioFile.getFile()
											.getAbsolutePath());
								}
							}
							try {
								// If interrupted, AllStrokes keeps its empty content and the check
								// below treats the page as having no memos.
								AllStrokes = NoteStore.Strokes.getStrokes(getContentResolver(), audioId);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Test log
							for (int i = 0; i < audioFileArray.size(); i++) {
								Log.d(TAG, TAG + " audioId: " + audioFileArray.get(i).getId() + " pageDBId: "
										+ audioFileArray.get(i).getDBId() + " File path: "
										+ audioFileArray.get(i).getFile());
							}
						}
						// 음성 메모가 없을경우의 예외처리
						if (AllStrokes.isEmpty()) {
							// Redraws the page in its original colors; replayMode stays false.
							initReplayView();
							isVoiceLoading = false;
							return;
						}

						mReplayRendererView.initBackground(noteType, pageNumber);
						mAudioStrokes.clear();
						nonAudioStrokes.clear();

						// A stroke counts as voice when its start lies strictly between some
						// memo's start and end: with a memo spanning 10000 to 70000, a stroke
						// starting at 10000 is not voice but one at 10001 is. Every stroke is
						// classified, but only those on the current page are drawn, and type 2
						// strokes use the translucent color.
						for (int i = 0; i < AllStrokes.size(); i++) {
							boolean isVoice = false;
							for (int j = 0; j < audioFileArray.size(); j++) {
								if (AllStrokes.get(i).ts_dot_start > audioFileArray.get(j).getStratTime(
										getBaseContext())
										&& AllStrokes.get(i).ts_dot_start < audioFileArray.get(j).getEndTime(
												getBaseContext())) {
									isVoice = true;
								}
							}

							if (isVoice) {
								if (AllStrokes.get(i).page_number == pageNumber
										&& AllStrokes.get(i).notebook_type == noteType) {
									sendStrokeToView(AllStrokes.get(i), AudioColor, AudioLinePre, false);
								}

								mAudioStrokes.add(AllStrokes.get(i));
							}
							else {

								if (AllStrokes.get(i).page_number == pageNumber
										&& AllStrokes.get(i).notebook_type == noteType) {
									if (AllStrokes.get(i).type == 2) {
										sendStrokeToView(AllStrokes.get(i), NonAudioHeightLightColor,
												AllStrokes.get(i).mThickness, false);
									}
									else {
										sendStrokeToView(AllStrokes.get(i), NonAudioColor, AllStrokes.get(i).mThickness,
												false);
									}
								}
								nonAudioStrokes.add(AllStrokes.get(i));
							}
						}
						mReplayRendererView.invalidate();

						NLog.d("ReplayPageActivity - voice loading Finish");
						isVoiceLoading = false;
					}
				});

				btnEdit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						changeEditMode();
					}
				});

				mReplayRendererView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});

				// ReplayView가 Touch 됐을 때 일어나야할 동작 정의
				mReplayRendererView.setOnTouchListener(TouchPlayistener);

			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Obtain the shared Tracker instance.
		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(ReplayPageActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		try {
			m_noteId = intent.getExtras().getInt("noteId");
			m_pageId = intent.getExtras().getInt("pageId");
			m_pageDBId = intent.getExtras().getLong("pageDBId");
			m_noteType = intent.getExtras().getInt("noteType");
			pageNumber = m_pageId;
			noteType = m_noteType;

		} catch (Exception e) {
			Log.e(TAG, TAG + e.toString());
		}
		Log.d(TAG, TAG + " note/page : " + m_noteId + "/  " + m_pageId);
		Log.d(TAG, TAG + " mTimeStamp : " + mTimeStamp);

		mStrokes = NoteStore.Pages.getPage(getContentResolver(), m_pageDBId).getStrokes();
		AllStrokes.clear();
		mAudioStrokes.clear();
		nonAudioStrokes.clear();
		mAudioAdp.clear();
		mRecordingFile = null;
		replayMode = true;

		uiShow();
		uiReplay();
		uiStop();

		UiUtils.waitForLayoutPrepared(mReplayRendererView, new UiUtils.LayoutPreparedListener() {
			@Override
			public void onLayoutPrepared(View rootView) {
				if (mStrokes != null) {
					initReplayView();
				}
			}
		});

	}

	/**
	 * In edit mode, both a swipe and a tap on a row go to deleteItem's confirmation dialog.
	 */
	private void setListViewListener() {
		final ListView listAudioList = this.listAudioList;
		touchListener = new SwipeDismissListViewTouchListener(listAudioList,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						return true;
					}

					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {

						// reverseSortedPositions[] 배열에는 현재 삭제된 아이템의 Index가 저장되어 있다.
						for (int position : reverseSortedPositions) {
							deleteItem(position);
						}
					}
				});

		listAudioList.setOnTouchListener(touchListener);
		// Setting this scroll listener is required to ensure that During
		// ListView scrolling,
		// we don't look for swipes.
		touchListener.setEnabled(false);
		listAudioList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				touchListener.setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						&& editMode);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		listAudioList.setClickable(true);
		listAudioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View V, int position, long id) {

				if (editMode) {
					deleteItem(position);
				}
				else {
					// Outside edit mode a tap collapses the panel, releases the current player,
					// rewinds the seek bar and plays the file at the same position in
					// audioFileArray, so list order must match audioFileArray.
					if (mSlidingPanel.isPanelExpanded()) {
						mSlidingPanel.collapsePanel();
					}
					stopVoicePlay();
					seekbar.setProgress(0);
					startVoicePlay(audioFileArray.get(position).getFile());
				}
			}
		});
		// A fully transparent selector, so tapped rows show no highlight.
		listAudioList.setSelector(new PaintDrawable(0x00FFFFFF));
	}

	/**
	 * Adds a delete icon at the right of each row while editMode is on; changeEditMode calls
	 * notifyDataSetChanged so visible rows are redrawn with or without it.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {
		public MyArrayAdapter(Context context, int resouceID, int textviewID) {
			super(context, resouceID, textviewID);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			TextView audiotext = (TextView) v.findViewById(R.id.textView_audio_file);
			audiotext.setTag(Integer.valueOf(position));
			if (editMode) {
				audiotext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_taglist_del, 0);
			}
			else {
				audiotext.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			return v;
		}
	}

	/**
	 * Flips editMode, refreshes the rows and enables swipe deletion to match.
	 */
	private void changeEditMode() {
		if (editMode) {
			editMode = false;
			mAudioAdp.notifyDataSetChanged();
			touchListener.setEnabled(editMode);
			btnEdit.setText(R.string.rp_memo_edit);
		}
		else {
			editMode = true;
			mAudioAdp.notifyDataSetChanged();
			touchListener.setEnabled(editMode);
			btnEdit.setText(R.string.rp_memo_done);
		}
	}

	/**
	 * Asks for confirmation showing the memo's start time; OK removes the list row, the voice memo
	 * record, the file and the audioFileArray entry at that position, and does nothing if the
	 * adapter no longer has that position.
	 */
	private void deleteItem(final int position) {
		AlertDialog.Builder deletePopup = new AlertDialog.Builder(this);
		deletePopup.setMessage(getString(R.string.d_delete_audio_popup,
				FileCtrl.longToDate(audioFileArray.get(position).getStratTime(getBaseContext()))));
		deletePopup.setTitle(R.string.d_delete_audio_popup_title);
		deletePopup.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				NLog.d(TAG, " Delete Audio File");
				dialog.dismiss();
				if (mAudioAdp.getCount() > position) {
					mAudioAdp.remove(mAudioAdp.getItem(position));
					mAudioAdp.notifyDataSetChanged();
					NoteStore.VoiceMemos.removeVoiceMemo(getContentResolver(), audioFileArray.get(position).getFile()
							.getAbsolutePath());
				}
				else {
					return;
				}
				NLog.d(TAG, TAG + "deleteFilename : " + audioFileArray.get(position).getFile().getName() + ";Path : "
						+ audioFileArray.get(position).getFile().getAbsolutePath());

				// Deleting the loaded recording also releases the player and resets the voice
				// controls.
				if (audioFileArray.get(position).getFile().equals(mRecordingFile)) {
					mRecordingFile = null;
					stopVoicePlay();
					uiStop();
					uiVoiceplay();
				}
				// The file is deleted through the entry before the entry is dropped from the list.
				audioFileArray.get(position).delete();
				audioFileArray.remove(position);
				NLog.d(TAG, TAG + "Array list remove delete : ");
			}
		});
		deletePopup.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NLog.d(TAG, "Cancel click");
				dialog.dismiss();
			}
		});
		deletePopup.show();
	}

	/**
	 * While the panel slides, the top bar hides past the halfway point and the bottom player
	 * hides; collapsing or hiding brings the player back with a slide-in animation and clears the
	 * blurred background.
	 */
	private void initSlidingPanel() {
		mSlidingPanel = (SlidingUpPanelLayout) findViewById(R.id.rp_sliding_panel);
		mSlidingPanel.setEnableDragViewTouchEvents(true);

		View dragView = (View) findViewById(R.id.rp_drag_view);
		mSlidingPanel.setDragView(dragView);

		mSlidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			public void onPanelSlide(View panel, float slideOffset) {
				if (slideOffset < 0.5) {
					if (layTop.getVisibility() == View.GONE)
						layTop.setVisibility(View.VISIBLE);
				}
				else {
					if (layTop.getVisibility() == View.VISIBLE)
						layTop.setVisibility(View.GONE);
				}

				if (layBot.getVisibility() != View.GONE) {
					layBot.setVisibility(View.GONE);
				}
			}

			public void onPanelExpanded(View panel) {
			}

			public void onPanelCollapsed(View panel) {

				setPlayerVisible();
				mSlidingPanel.setBackgroundResource(0);
				// If every memo was deleted while in voice mode, collapsing returns to stroke
				// replay.
				if (audioFileArray.size() == 0 && !replayMode) {
					isReplayLoading = true;
					replayMode = true;
					stopVoicePlay();
					initReplayView();
					uiReplay();
					uiStop();
				}
			}

			public void onPanelAnchored(View panel) {
			}

			public void onPanelHidden(View panel) {
				setPlayerVisible();
			}
		});
	}

	private void setPlayerVisible() {
		if (layBot.getVisibility() != View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
			layBot.startAnimation(animation);
			layBot.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Captures the renderer into a bitmap, blurs it in the background and sets it as the panel
	 * background once done; if anything fails, the background is left unchanged.
	 */
	private void expandPanel() {
		mSlidingPanel.expandPanel();
		if (mReplayRendererView == null) {
			return;
		}

		AsyncTask<ReplayRendererView, Void, BitmapDrawable> task = new AsyncTask<ReplayRendererView, Void, BitmapDrawable>() {
			@Override
			protected BitmapDrawable doInBackground(ReplayRendererView... params) {
				BitmapDrawable drawable = null;
				try {
					Bitmap tempBitmap = ImageLoaderUtils.getBitmapFromView(mReplayRendererView);
					Bitmap bitmap = ImageLoaderUtils.createBlurBitmap(ReplayPageActivity.this, tempBitmap, 5);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return drawable;
			}

			@Override
			protected void onPostExecute(BitmapDrawable drawable) {
				if (drawable == null) {
					return;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mSlidingPanel.setBackground(drawable);
				}
				else {
					mSlidingPanel.setBackgroundDrawable(drawable);
				}
			}
		};
		// On API 11 and above plain execute runs tasks one at a time, so the thread pool keeps
		// this from waiting behind a long replay or voice task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mReplayRendererView);
		}
		else {
			task.execute(mReplayRendererView);
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only collapses an expanded panel.
		if (mSlidingPanel.isPanelExpanded()) {
			mSlidingPanel.collapsePanel();
			return;
		}

		if (isShownThumbnailBeforeResume) {
			isShownThumbnailBeforeResume = false;
			ServiceBindingHelper.showRenderingThumb();
		}

		super.onBackPressed();
	}

	/**
	 * Posted to the main thread; draws every stroke whose page_number equals m_pageId in its own
	 * color and thickness, then clears isReplayLoading so the mode buttons respond again.
	 */
	private void initReplayView() {
		mHandler.post(new Runnable() {
			public void run() {
				mReplayRendererView.initBackground(m_noteType, m_pageId);

				for (int i = 0; i < mStrokes.size(); i++) {
					if (mStrokes.get(i).page_number == m_pageId) {
						sendStrokeToView(mStrokes.get(i), mStrokes.get(i).mColor, mStrokes.get(i).mThickness, false);
					}
				}
				mReplayRendererView.invalidate();

				NLog.d("ReplayPageActivity - replay loading finish");
				isReplayLoading = false;
			}
		});
	}

	/**
	 * Maps progress to a stroke index as progress*(n-1)/1000: with 11 strokes and progress 500 the
	 * index is 5, strokes 0 to 4 are drawn and replay continues at 5. Progress at the end yields
	 * n-1, which is reset to 0 so a finished replay starts over; an empty page returns early.
	 */
	private void initReplayViewWithProgress() {
		if (mStrokes.size() == 0)
			return;

		locationIndex = ((seekbar.getProgress()) * (mStrokes.size() - 1)) / SeekBarMaxValue;
		NLog.d("NeoNote/ReplayActivity", TAG + " " + locationIndex + "," + mStrokes.size());
		if (locationIndex == mStrokes.size() - 1) {
			locationIndex = 0;
		}
		mHandler.post(new Runnable() {
			public void run() {
				mReplayRendererView.initBackground(m_noteType, m_pageId);

				for (int i = 0; i < locationIndex; i++) {
					if (mStrokes.get(i).page_number == m_pageId) {
						sendStrokeToView(mStrokes.get(i), mStrokes.get(i).mColor, mStrokes.get(i).mThickness, false);
					}
				}
				mReplayRendererView.invalidate();
			}
		});
	}

	/**
	 * Uses the same progress mapping as initReplayViewWithProgress and clears isReplayPlaying to
	 * end the task's loop; the redraw runs 1000 ms later and uses locationIndex as it stands then.
	 */
	private void pauseReplayView() {
		if (mStrokes.size() == 0)
			return;

		locationIndex = ((seekbar.getProgress()) * (mStrokes.size() - 1)) / SeekBarMaxValue;
		NLog.d("NeoNote/ReplayActivity", TAG + " " + locationIndex + "," + mStrokes.size());
		if (locationIndex == mStrokes.size() - 1) {
			locationIndex = 0;
		}

		isReplayPlaying = false;
		isReplayPause = true;

		mHandler.postDelayed(new Runnable() {
			public void run() {
				mReplayRendererView.initBackground(m_noteType, m_pageId);

				for (int i = 0; i < locationIndex; i++) {
					if (mStrokes.get(i).page_number == m_pageId) {
						sendStrokeToView(mStrokes.get(i), mStrokes.get(i).mColor, mStrokes.get(i).mThickness, false);
					}
				}
				mReplayRendererView.invalidate();
			}
		}, 1000);
	}

	/**
	 * Posted through mHandler, which was created on the main thread, so background tasks can call
	 * it too.
	 */
	private void uiStart() {
		mHandler.post(new Runnable() {
			public void run() {
				btnPause.setVisibility(View.VISIBLE);
				btnStart.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void uiStop() {
		mHandler.post(new Runnable() {
			public void run() {
				btnPause.setVisibility(View.INVISIBLE);
				btnStart.setVisibility(View.VISIBLE);
			}
		});
	}

	private void uiReplay() {
		// Queries the memo list on the calling thread to decide whether the voice tab is enabled.
		isExistAudioFile = AudioUtil.getAudioFileList(getContentResolver(), m_pageDBId).size() > 0 ? true : false;

		mHandler.post(new Runnable() {
			public void run() {
				btnReplayMode.setTextColor(Color.WHITE);
				imgTapStroke.setImageResource(R.drawable.bg_tapbar_stroke_sel);

				if (isExistAudioFile) {
					btnVoiceMode.setEnabled(true);
					btnVoiceMode.setTextColor(Color.BLACK);
					imgTapVoice.setImageResource(R.drawable.bg_tapbar_voice_nor);
				}
				else {
					btnVoiceMode.setEnabled(false);
					btnVoiceMode.setTextColor(getResources().getColor(R.color.black_opacity_30));
					imgTapVoice.setImageResource(R.drawable.bg_tapbar_voice_dis);
				}

				btnSpeed.setVisibility(View.VISIBLE);
				btnListview.setVisibility(View.INVISIBLE);
				seekbar.setProgress(0);

				// Estimates the replay length as 200 ms per stroke: 30 strokes give 6000.
				txtRemain.setText(FileCtrl.secToTimeFormat(mStrokes.size() * 1000 / 5));
				txtProgress.setText("0:00:00");
			}
		});
	}

	/**
	 * After DELAY_TIME ms, switches the tabs to the voice look and creates a player for the chosen
	 * or first memo just to show its length. That player stays in mediaplay at position 0, so
	 * startVoicePlay releases it and creates a fresh one.
	 */
	private void uiVoiceplay() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				seekbar.setProgress(0);
				btnReplayMode.setTextColor(Color.BLACK);
				btnVoiceMode.setTextColor(Color.WHITE);
				imgTapStroke.setImageResource(R.drawable.bg_tapbar_stroke_nor);
				imgTapVoice.setImageResource(R.drawable.bg_tapbar_voice_sel);
				btnSpeed.setVisibility(View.INVISIBLE);
				btnListview.setVisibility(View.VISIBLE);
				seekbar.setProgress(0);
				txtProgress.setText("0:00:00");

				File tempFile = null;
				if (mRecordingFile == null) {
					if (AudioUtil.getAudioFileList(getContentResolver(), m_pageDBId).size() > 0) {
						tempFile = AudioUtil.getAudioFileList(getContentResolver(), m_pageDBId).get(0).getFile();
					}
					else {
						// 오디오 파일이 없을 경우 동작해야 하는 코드
						return;
					}
				}
				else {
					tempFile = mRecordingFile;
				}
				Uri playuri = Uri.parse(tempFile.getAbsolutePath());

				mediaplay = MediaPlayer.create(getBaseContext(), playuri);
				if (mediaplay == null) { return; }
				voiceRemainText = FileCtrl.secToTimeFormat(mediaplay.getDuration());
				txtRemain.setText(voiceRemainText);
			}
		}, DELAY_TIME);
	}

	private void uiShow() {
		layBot.setVisibility(View.VISIBLE);
	}

	/**
	 * Mathod to add strokes to ReplayRendererView invalidate 는 최대한 사용하지 않도록 하여야 한다.
	 * 
	 */
	public void sendStrokeToView(NNStroke stroke, int color, int thick, boolean invalidate) {
		mReplayRendererView.addStroke(stroke, thick, color);
		// Callers pass false while adding many strokes and invalidate once after the loop.
		if (invalidate) {
			mReplayRendererView.invalidate();
		}
	}

	private void startReplay() {
		// The task is stored before it runs, so an older task sees it has been replaced, leaves
		// its loop and skips its final reset.
		ReplayTask replayTask = new ReplayTask();
		mReplayTask = replayTask;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			replayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			replayTask.execute();
		}
	}

	private void stopReplay() {
		// Clearing both flags ends the replay loop and lets the task's onPostExecute reset the
		// seek bar and times.
		isReplayPlaying = false;
		isReplayPause = false;
	}

	/**
	 * 음성 재생 async
	 * */
	private class PlayVoice extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			DrawStrokeIndex = 0;

			uiStart();

			// seekbar 값을 가져와서 전 stroke보다 크면 전 stroke 더해주고 작으면 해당 stroke 만큼만 칠하기
			long strokeLocTime = AudioStartEndTime[0] + ((Audiogap * seekbar.getProgress()) / 1000);
			for (int i = 0; i < mAudioStrokes.size(); i++) {
				if (mAudioStrokes.get(i).ts_dot_start >= strokeLocTime) {
					if (i != 0) {
						DrawStrokeIndex = i - 1;
					}
					else {
						DrawStrokeIndex = i;
					}
					initVoiceViewWithIndex(DrawStrokeIndex);
					return;
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs while the player plays and posts one update per pass; a player released on
				// another thread throws on these calls, which ends the loop through the catch
				// below.
				while (mediaplay != null && mediaplay.isPlaying()) {
					final long currentPossition = mediaplay.getCurrentPosition();
					if (currentPossition <= mediaplay.getDuration()) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// Converts the position to thousandths and back to a timestamp:
								// position 30000 of 60000 gives 500 and start+30000. A stroke that
								// ended before that time is recolored as played, thickness 1 drawn
								// as 2.
								int seekbarLoc = (int) ((currentPossition * 1000) / Audiogap);
								long strokeLocTime = AudioStartEndTime[0] + ((Audiogap * seekbarLoc) / 1000);
								if (mAudioStrokes.size() > DrawStrokeIndex
										&& mAudioStrokes.get(DrawStrokeIndex).ts_dot_end < strokeLocTime) {

									if (mAudioStrokes.get(DrawStrokeIndex).page_number == pageNumber
											&& mAudioStrokes.get(DrawStrokeIndex).notebook_type == noteType) {
										int nStrokeThick = mAudioStrokes.get(DrawStrokeIndex).mThickness;
										if (mAudioStrokes.get(DrawStrokeIndex).mThickness == 1) {
											nStrokeThick = 2;
										}
										sendStrokeToView(mAudioStrokes.get(DrawStrokeIndex), PlayedColor, nStrokeThick,
												false);
										mReplayRendererView.invalidate();
									}
									else {
										// A stroke on another page rebuilds the view for that
										// page, and the decrement cancels the increment below so
										// the same stroke is drawn on the next pass.
										initVoiceViewWithIndex(DrawStrokeIndex);
										NLog.d("NeoNote/ReplayActivity", TAG + " 1장에서실행되면 안되는 거임!!!");
										DrawStrokeIndex--;
									}
									DrawStrokeIndex++;
								}

								// Seekbar, Textview 위치 정리
								seekbar.setProgress(seekbarLoc);
								txtProgress.setText(FileCtrl.secToTimeFormat(currentPossition));
								if (mediaplay != null) {
									txtRemain.setText(FileCtrl.secToTimeFormat(mediaplay.getDuration() - currentPossition));
								}
							}
						});
					}
				}
			} catch (Throwable t) {
				NLog.i(TAG, "Playback Failed");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null player means playback completed or was stopped, so the progress text and seek
			// bar are reset; keep-screen-on is cleared in every case.
			if (mediaplay == null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						txtProgress.setText("0:00:00");
						seekbar.setProgress(0);
						if (!replayMode) {
							txtRemain.setText(voiceRemainText);
						}
					}
				});
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	/**
	 * Returns to the launch page and draws audio strokes in the played color at the thin width and
	 * all other strokes dark; used after playback completes.
	 */
	private void initVoicView() {
		noteType = m_noteType;
		pageNumber = m_pageId;

		mReplayRendererView.initBackground(noteType, pageNumber);

		for (int i = 0; i < mAudioStrokes.size(); i++) {
			if (pageNumber == mAudioStrokes.get(i).page_number
					&& mAudioStrokes.get(i).notebook_type == noteType) {
				sendStrokeToView(mAudioStrokes.get(i), PlayedColor, AudioLinePre, false);
			}
		}

		for (int i = 0; i < nonAudioStrokes.size(); i++) {
			if (pageNumber == nonAudioStrokes.get(i).page_number
					&& nonAudioStrokes.get(i).notebook_type == noteType) {
				if (nonAudioStrokes.get(i).type == 2) {
					sendStrokeToView(nonAudioStrokes.get(i), NonAudioHeightLightColor, nonAudioStrokes.get(i).mThickness,
							false);
				}
				else {
					sendStrokeToView(nonAudioStrokes.get(i), NonAudioColor, nonAudioStrokes.get(i).mThickness, false);
				}
			}
		}
		mReplayRendererView.invalidate();
	}

	/**
	 * Switches to the page of the stroke at position when it is in range, draws earlier audio
	 * strokes as played (thickness 1 drawn as 2), later ones thin in AudioColor and the rest dark.
	 * Runs on the calling thread, and TouchDisable makes taps ignored while it rebuilds.
	 */
	private void initVoiceViewWithIndex(int position) {
		TouchDisable = true;
		if (mAudioStrokes.size() != 0) {
			if (position < mAudioStrokes.size()) {
				noteType = mAudioStrokes.get(position).notebook_type;
				pageNumber = mAudioStrokes.get(position).page_number;
			}
		}

		mReplayRendererView.initBackground(noteType, pageNumber);

		NLog.d("NeoNote/ReplayActivity", TAG + " New background");

		for (int i = 0; i < mAudioStrokes.size(); i++) {
			if (pageNumber == mAudioStrokes.get(i).page_number && i < position
					&& mAudioStrokes.get(i).notebook_type == noteType) {
				int mThickness = 2;
				if (mAudioStrokes.get(i).mThickness != 1) {
					mThickness = mAudioStrokes.get(i).mThickness;
				}
				sendStrokeToView(mAudioStrokes.get(i), PlayedColor, mThickness, false);
			}
			else if (pageNumber == mAudioStrokes.get(i).page_number && i >= position
					&& mAudioStrokes.get(i).notebook_type == noteType) {
				sendStrokeToView(mAudioStrokes.get(i), AudioColor, AudioLinePre, false);
			}
		}

		NLog.d("NeoNote/ReplayActivity", TAG + " add Audio and played Stroke");

		for (int i = 0; i < nonAudioStrokes.size(); i++) {
			if (pageNumber == nonAudioStrokes.get(i).page_number
					&& nonAudioStrokes.get(i).notebook_type == noteType) {
				if (nonAudioStrokes.get(i).type == 2) {
					sendStrokeToView(nonAudioStrokes.get(i), NonAudioHeightLightColor,
							nonAudioStrokes.get(i).mThickness, false);
				}
				else {
					sendStrokeToView(nonAudioStrokes.get(i), NonAudioColor, nonAudioStrokes.get(i).mThickness, false);
				}
			}
		}
		mReplayRendererView.invalidate();
		TouchDisable = false;
	}

	private void startVoicePlay(File f) {

		if(!f.exists()) { return; }
		// A player that already advanced resumes where it paused, whichever file is passed.
		if (mediaplay != null) { // 이미 한번 재생한 음성메모
			if (mediaplay.getCurrentPosition() > 0) {
				mediaplay.start();
				PlayVoice playVoice = new PlayVoice();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					playVoice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					playVoice.execute();
				}
				return;
			}
		}

		// 새로운 음성메모 재생버튼 눌렀을 경우
		if (mediaplay != null) {
			mediaplay.release();
		}
		mRecordingFile = f;
		// Stroke timestamps are compared against this start time to find which strokes were
		// written during the recording.
		AudioStartEndTime[0] = FileCtrl.getStartTime(mRecordingFile);
		Uri playuri = Uri.parse(mRecordingFile.getAbsolutePath());
		mediaplay = MediaPlayer.create(getBaseContext(), playuri);
		if (mediaplay == null) { return; }
		voiceRemainText = FileCtrl.secToTimeFormat(mediaplay.getDuration());
		txtRemain.setText(voiceRemainText);
		// On completion, on the main thread: rebuilds the voice view, releases the player and sets
		// mediaplay to null, which also ends PlayVoice's loop.
		mediaplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						uiStop();
						seekbar.setProgress(0);
						initVoicView();
						mediaplay.release();
						mediaplay = null;

						txtProgress.setText("0:00:00");
						// Seekbar, Textview 위치 정리
						seekbar.setProgress(0);
						if (!replayMode) {
							txtRemain.setText(voiceRemainText);
						}
					}
				});
			}
		});
		Audiogap = mediaplay.getDuration();
		// 재생 시간이 너무 짧거나 해서 재생이 되지 않았을경우를 위한 예외처리 코드
		if (Audiogap == 0) {
			Audiogap = 1;
		}
		AudioStartEndTime[1] = AudioStartEndTime[0] + Audiogap;

		// seekBar의 위치로 이동후 재생
		double barLoc = (double) seekbar.getProgress() / (double) 1000;
		mediaplay.seekTo((int) (barLoc * Audiogap));
		mediaplay.start();
		PlayVoice playVoice = new PlayVoice();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			playVoice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			playVoice.execute();
		}
	}

	private void stopVoicePlay() {
		// Setting null ends PlayVoice's loop and makes the next start create a fresh player.
		if (mediaplay != null) {
			mediaplay.stop();
			mediaplay.release();
			mediaplay = null;
		}
		NLog.d(TAG, "Audio Stop");
	}

	private void pauseVoicePlay() {
		// Keeps the player and its position, so startVoicePlay resumes it.
		if (mediaplay != null && mediaplay.isPlaying()) {
			mediaplay.pause();
		}
		NLog.d(TAG, "Audio pause");
	}

	@Override
	public void onResume() {
		NLog.d("[DetailView] OnResume");
		super.onResume();


		// Restores the position text for a player paused in onPause.
		if (mediaplay != null) {
			if (mediaplay.getCurrentPosition() > 0
					&& mediaplay.getCurrentPosition() < mediaplay.getDuration()) {
				txtProgress.setText(FileCtrl.secToTimeFormat(mediaplay.getCurrentPosition()));
			}
			else {
				txtProgress.setText("0:00:00");
			}
		}

		invalidateOptionsMenu();

		// Hides the rendering thumbnail and remembers whether it was shown, for onBackPressed.
		isShownThumbnailBeforeResume = ServiceBindingHelper.isRenderingThumbShown();
		ServiceBindingHelper.hideRenderingThumb();
	}

	@Override
	public void onPause() {
		NLog.d("[DetailView] onPause");
		// Stops the replay loop, pauses the voice player and shows the start button.
		stopReplay();
		pauseVoicePlay();
		uiStop();
		super.onPause();

	}

	@Override
	public void onDestroy() {
		// Releases the player.
		System.gc();
		stopReplay();
		// Releases the voice player.
		stopVoicePlay();
		super.onDestroy();
	}

	class ReplayTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {

			// onPreExecute runs on the main thread, so the view is redrawn up to the seek position
			// before the loop starts.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			initReplayViewWithProgress();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loop runs until something else clears isReplayPlaying: a pause, stopReplay, a
			// seekbar drag or onPause, or until a newer task replaces this one.
			isReplayPlaying = true;
			isReplayPause = false;
			while (isReplayPlaying && mReplayTask == this) {
				try {
					// The index is advanced on the main thread, so this check can see a stale
					// value and post one extra runnable; the runnable checks the bounds again.
					if (locationIndex < mStrokes.size()) {
						mHandler.post(new Runnable() {
							public void run() {
								if (locationIndex < mStrokes.size()) {

									sendStrokeToView(mStrokes.get(locationIndex),
											mStrokes.get(locationIndex).mColor,
											mStrokes.get(locationIndex).mThickness, false);
									mReplayRendererView.invalidate();
									locationIndex++;

									// Seekbar progress 적용
									if (mStrokes.size() == locationIndex) {
										seekbar.setProgress(SeekBarMaxValue);
									}
									else if (mStrokes.size() > 1) {
										// Progress is 1000*index/(n-1) and times are 200 ms per
										// stroke: with 11 strokes and index 5 the bar is at 500,
										// 1000 ms elapsed and 1000 ms remaining.
										seekbar.setProgress((SeekBarMaxValue * locationIndex)
												/ (mStrokes.size() - 1));
										// Textview progress 적용
										int ts_current = locationIndex * 200;
										txtProgress.setText(FileCtrl.secToTimeFormat(ts_current));
										int ts_remain = (mStrokes.size() - 1 - locationIndex) * 200;
										txtRemain.setText(FileCtrl.secToTimeFormat(ts_remain));
									}
								}
							}
						});

						Thread.sleep(DELAY_TIME);
					}
					else {
						// Once every stroke is drawn and no pause was requested, the bar rewinds
						// and the loop ends.
						if (!isReplayPause) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									seekbar.setProgress(0);
								}
							});
							isReplayPlaying = false;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A replaced task leaves the controls to the newer one.
			if (mReplayTask != this) {
				return;
			}

			uiStop();
			uiShow();

			// After a pause the bar and times keep the paused position; otherwise they reset to
			// the start.
			if (!isReplayPause) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						seekbar.setProgress(0);
						if (replayMode) {
							txtProgress.setText("0:00:00");

							txtRemain.setText(FileCtrl.secToTimeFormat(mStrokes.size() * 1000 / 5));
						}
					}
				});

				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * In voice mode, lifting a finger over an audio stroke highlights it in blue, finds the memo
	 * whose span contains the stroke's start, and restarts playback from that offset. Returns
	 * false so the view's other handlers still receive the events.
	 */
	private final View.OnTouchListener TouchPlayistener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// 음성녹음 Touch 방지
			if (TouchDisable) {
				return false;
			}

			final int action = ev.getActionMasked();

			switch (action) {
			case MotionEvent.ACTION_UP: {
				// touch stroke
				int tx = (int) ev.getX();
				int ty = (int) ev.getY();
				if (!replayMode) {
					NNStroke tmp = AudioUtil.getStrokeWithXY(tx, ty, mAudioStrokes, noteType, pageNumber,
							mReplayRendererView.getHeight(), mReplayRendererView.getWidth());
					if (tmp != null) {

						sendStrokeToView(tmp, Color.BLUE, 2, false);
						mReplayRendererView.invalidate();

						File f = FileCtrl.getFilewithlong(audioFileArray, tmp.ts_dot_start, getBaseContext());
						if (f != null) {

							stopVoicePlay();

							long t = FileCtrl.getTime(f, getBaseContext())[0];
							// Offset in thousandths: stroke start 70000, file start 50000 and
							// length 80000 give 250, and startVoicePlay seeks to that fraction.
							int progress = (int) (((tmp.ts_dot_start - t) * 1000)
									/ FileCtrl.getTimeGap(f, getBaseContext()));
							seekbar.setProgress(progress);
							startVoicePlay(f);
						}

					}
				}
			}
			}
			return false;
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		NLog.d("DetailView: onCreateOptionsMenu entered");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
		// The home button collapses an expanded panel, otherwise acts like back.
		case android.R.id.home:
			if (mSlidingPanel.isPanelExpanded()) {
				mSlidingPanel.collapsePanel();
			}
			else {
				onBackPressed();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
