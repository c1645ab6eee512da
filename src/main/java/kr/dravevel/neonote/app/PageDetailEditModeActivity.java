/*
 * Provides a full-screen editor for one notebook page, where strokes can be drawn with a pen or
 * highlighter, selected, recoloured, resized, deleted, undone and saved back to the note database.
 * onCreate reads the page identity from the intent, temporarily disconnects any connected pen,
 * restores pen and highlighter settings from preferences and starts an asynchronous stroke load
 * into the EditableView. Tool buttons switch the view between ZOOM, SELECTOR, PEN and HIGHLIGHT
 * modes, and the colour picker panel reads and writes the colour and thickness state for the
 * current mode. The view reports selection, undo/redo availability and progress through listener
 * callbacks, which are marshalled onto the UI thread. Saving runs on a background thread that
 * writes changed strokes, sets the activity result and either reloads the page or leaves;
 * onDestroy reopens the page detail screen and reconnects the pen.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.dialog.ColorPickerCustomView;
import kr.dravevel.neonote.dialog.EditTutorialDialogFragment;
import kr.dravevel.neonote.dialog.ExProgressDialog;
import kr.dravevel.neonote.hwr.BackgroundHwrCtrl;
import kr.dravevel.neonote.hwr.HwrPageInfo;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.DrawableView;
import kr.dravevel.neonote.renderer.EditableView;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.renderer.structure.EditablePage;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * Acts as listener for the page, the view's gestures, the editable page, the colour picker and the
 * tutorial dialog, so the editing engine drives this activity's toolbar and picker state through
 * these callbacks.
 */
public class PageDetailEditModeActivity extends BaseActivity implements DrawablePage.DrawablePageListener, DrawableView.DrawableViewGestureListener, 
																		EditablePage.EditablePageListener, ColorPickerCustomView.OnColorPickerChangedListener, EditTutorialDialogFragment.OnGuideDlgDismissListener
{	
	/**
	 * Request code passed to startActivityForResult by the static starter below, so a caller can
	 * recognise results coming from this editor.
	 */
	public static final int REQ_EDITMODE_CHANGE = 32666 + 3;
	/**
	 * The extra keys written here must match those read in onCreate; a zero notebook id, type or
	 * page id is only logged there, not rejected.
	 */
	public static void startPageDetailEditModeActivityForResult(Activity fromActivity, long notebookId, int notebookType, int pageNumber, long pageId, boolean isNewTask) {
		Intent intent = new Intent(fromActivity, PageDetailEditModeActivity.class);
		intent.putExtra("notebook_id", notebookId);
		intent.putExtra("notebook_type", notebookType);
		intent.putExtra("page_number", pageNumber);
		intent.putExtra("pageDBId", pageId);
		
		// FLAG_ACTIVITY_NEW_TASK is added only when the caller asks for it; otherwise the editor
		// opens in the caller's task.
		if(isNewTask) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		fromActivity.startActivityForResult(intent, REQ_EDITMODE_CHANGE);
		
	}
	
	private boolean mSoftIconShow = true;
	private long notebookId = 0;
	private int notebookType = 0;
	public long pageDBId = 0;
	/**
	 * Page index on the printed notebook, used with notebookType to look up paper size and
	 * offsets; pageDBId is the database row of the page.
	 */
	private int pageNumber = 0;
	private long modifiedDate = 0;
	
	private ExProgressDialog mDialog;
	
	public EditableView mRenderView;
	
	private ImageView imgBackButton;
	private ImageView imgUndoButton;
	private ImageView imgRedoButton;
	private ImageView imgSelectButton;
	private ImageView imgPencilButton;
	private ImageView imgPencil2Button;
	private ImageView imgBinButton;
	private ImageView imgPasteButton;
	private ImageView imgCopyButton;
	private ImageView imgColorPicker;
	private TextView saveButton;
	
	private boolean isPressedSelect;
	private boolean isPressedPencil;
	private boolean isPressedPencil2 = false;
	
	private EditablePage.SelectedType selectedType = EditablePage.SelectedType.NONE;
	/**
	 * Opaque ARGB pen colour; onCreate overwrites it from the colour history at the saved
	 * preference index.
	 */
	private int penColor = 0xff191919;
	/**
	 * A thickness level index into Constants.PEN_THICKNESS_LEVEL_VALUE, not a pixel width.
	 */
	private int penThickness = 1;
	/**
	 * Highlighter colour always carries a reduced alpha once onCreate or the picker sets it, so
	 * strokes stay see-through.
	 */
	private int highlightColor = 0x10191919;
	private int highlightThickness = 1;
	
	/**
	 * True whenever the last onSelected callback reported a type other than NONE; colour and
	 * thickness changes in SELECTOR mode only apply while this is set.
	 */
	boolean m_bSelected = false;
	
	private ProgressDialog mProgressDialog;
	private ColorPickerCustomView colorPickerView;
	
	private BroadcastReceiver noteserverReceiver;
	/**
	 * Set when onCreate disconnected a live pen, so onDestroy knows to reconnect it.
	 */
	private boolean isPenDisconnected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		// Slide-in animation for entry; onFinish plays the matching slide-out.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
		
		// Obtain the shared Tracker instance.
		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		mTracker.setScreenName(PageDetailEditModeActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		setContentView(R.layout.activity_page_detail_editmode);
		
		// A connected pen is disconnected while editing, after clearing the DISCONNECT_DIALOG_SHOW
		// flag; isPenDisconnected records this for onDestroy.
		if(ServiceBindingHelper.isDeviceConnected() ) {
			isPenDisconnected = true;
			Configuration.DISCONNECT_DIALOG_SHOW = false;
			ServiceBindingHelper.disconnectDevice();
		}
        
		Intent intent = getIntent();
		this.notebookId = intent.getLongExtra("notebook_id", 0);
		this.notebookType = intent.getIntExtra("notebook_type", 0);
		this.pageNumber = intent.getIntExtra("page_number", 0);
		this.pageDBId = intent.getLongExtra("pageDBId", 0);
		
		// Missing extras default to 0 and are only logged, so rendering still proceeds with
		// whatever values arrived.
		if(this.notebookId == 0 || this.notebookType == 0 || this.pageDBId == 0){
			NLog.e("PageDetailEditModeActivity] onCreate - Invalid arguments for page rendering: notebookId("+this.notebookId+"), "
					+ "notebookType("+this.notebookType+"), pageNumber("+this.pageNumber+"), pageId("+this.pageDBId+")");
		}
		// A negative type is replaced with the stored notebook's type, read through the content
		// resolver.
		if(this.notebookType < 0){
			this.notebookType = NoteStore.Notebooks.getNote(getContentResolver(), this.notebookId).type;
			
			NLog.d("PageDetailEditModeActivity] onCreate - Invalid notebookType. get notebookType from Notebook Info. new notebookType : " + this.notebookType);
		}
		
		if(getActionBar() != null) getActionBar().hide();
		
		int[][] colorSet = CommonUtils.getColorHistory(this);
		this.penColor = colorSet[PrefHelper.getInstance(this).getEditPenColorIndex()][0];
		this.penThickness = PrefHelper.getInstance(this).getEditPenSize();
		// Keeps the RGB of the chosen history colour and replaces its alpha with 0x33; for example
		// 0xFF191919 & 0x00FFFFFF gives 0x00191919, and OR 0x33000000 gives 0x33191919. Since &
		// binds tighter than |, no brackets are needed.
		this.highlightColor = colorSet[PrefHelper.getInstance(this).getEditHighlightColorIndex()][0] & 0x00FFFFFF | 0x33000000;
		this.highlightThickness = PrefHelper.getInstance(this).getEditHighlightSize();

		// The picker and buttons are set up before the render view so imgPencilButton and the
		// other fields exist when view callbacks start arriving.
		this.initColorPicker();
		this.initEditButton();
		
		this.mRenderView = (EditableView)findViewById(R.id.render_view);
		// The view is configured with pen and highlighter settings before renderPage starts the
		// asynchronous stroke load.
		this.mRenderView.init(this, PageDetailEditModeActivity.this);
		this.mRenderView.setEditablePageListener(this);
		this.mRenderView.setPen(penColor, Constants.PEN_THICKNESS_LEVEL_VALUE[PrefHelper.getInstance(this).getEditPenSize()]);
		this.mRenderView.setHighlight(highlightColor, Constants.PEN_THICKNESS_LEVEL_VALUE[PrefHelper.getInstance(this).getEditHighlightSize()]);
        this.renderPage();
        
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        this.mDialog = new ExProgressDialog(this);
		this.mDialog.setCancelable(false);
		
		// Refreshes paper geometry when a note download for this notebook type finishes, since
		// page size and offsets can change once the download lands.
		this.noteserverReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(!intent.getAction().equals("kr.dravevel.neonote.broadcast.action.note_download_state"))
					return ;
				
				// The default -2 makes an intent without a type extra fall through to the mismatch
				// return for any non-negative notebook type.
				int notebookType = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -2);
				if(notebookType != PageDetailEditModeActivity.this.notebookType){
					return ;
				}
				
				int downloadState = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", -1);
				// Only download state 3 triggers a redraw; both the view and its page must still
				// exist, as clearResources may already have nulled the view.
				if(downloadState == 3){ // finish downloadstate
					if(PageDetailEditModeActivity.this.mRenderView != null && PageDetailEditModeActivity.this.mRenderView.m_page != null){
						float width = PageSizeProvider.getInstance().getWidth(PageDetailEditModeActivity.this.notebookType, PageDetailEditModeActivity.this.pageNumber);
						float height = PageSizeProvider.getInstance().getHeight(PageDetailEditModeActivity.this.notebookType, PageDetailEditModeActivity.this.pageNumber);
						float dx = PageSizeProvider.getInstance().getDx(PageDetailEditModeActivity.this.notebookType, PageDetailEditModeActivity.this.pageNumber);
						float dy = PageSizeProvider.getInstance().getDy(PageDetailEditModeActivity.this.notebookType, PageDetailEditModeActivity.this.pageNumber);
						
						PageDetailEditModeActivity.this.mRenderView.setPaperSizeAndOffset(width, height, dx, dy);
						// Frame buffer is rebuilt after the new size and offset are applied so the
						// page is drawn with the updated geometry.
						PageDetailEditModeActivity.this.mRenderView.m_page.RedrawFrameBuffer(true, true);
					}
				}
			}
		};
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("kr.dravevel.neonote.broadcast.action.note_download_state");
		this.registerReceiver(this.noteserverReceiver, ifilter);
		
		System.gc();
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Background loading or rendering in the view is halted whenever the activity leaves the
		// foreground.
		if(mRenderView != null) mRenderView.stopBackgroundJobs();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Applies a colour only when both extras are present; -1 marks a missing index (white is -1
		// as a colour, so the colour's presence is checked).
		if(requestCode == 32666 && resultCode == Activity.RESULT_OK) {
			int color = data.getIntExtra("color", -1);
			int colorIndex = data.getIntExtra("colorIndex", -1);
			// Only applied when the picker view exists, since the result may arrive after views
			// are gone.
			if(data.hasExtra("color") && colorIndex != -1 && colorPickerView != null) {
				colorPickerView.changeColor(color, colorIndex);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	private void initColorPicker(){
		imgColorPicker = (ImageView) findViewById(R.id.imgColorPicker);
		imgColorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openColorPicker();
			}
		});
		// The picker button stays hidden until a pen or highlighter mode shows it via
		// showColorPickerButton.
		imgColorPicker.setVisibility(View.GONE);
		
		// The picker panel starts invisible; openColorPicker fades it in and closeColorPicker
		// hides it.
		colorPickerView = (ColorPickerCustomView) findViewById( R.id.colorPickerView );
		colorPickerView.setOnColorPickerChangedListener(this);
		colorPickerView.setActivity( this );
		colorPickerView.setVisibility( View.INVISIBLE );
	}
	
	private void initEditButton() {
		saveButton = (TextView) findViewById(R.id.edit_btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// EditMode에서 변경된 내용을 저장
				save(false);
			}
		});
		imgBackButton = (ImageView) findViewById(R.id.imgX);
		imgBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		imgUndoButton = (ImageView) findViewById(R.id.edit_button_undo);
		// Undo, redo and delete start disabled; onActivateUndo, onActivateRedo and onSelected
		// enable them as the view reports state.
		imgUndoButton.setEnabled(false);
		imgUndoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// undo
				mRenderView.unDo();
			}
		});
		imgRedoButton = (ImageView) findViewById(R.id.edit_button_redo);
		imgRedoButton.setEnabled(false);
		imgRedoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// redo
				mRenderView.reDo();
			}
		});
		
		imgSelectButton = (ImageView) findViewById(R.id.edit_button_select);
		imgSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 선택 버튼
				isPressedSelect = !isPressedSelect;
				if(isPressedSelect) {
					isPressedPencil = isPressedPencil2 = false;
					// Entering selection hides the picker; it reopens from onSelected once strokes
					// are actually selected.
					hideColorPickerButton();
					mRenderView.setMode(EditablePage.EditMode.SELECTOR);
					imgSelectButton.setImageResource(R.drawable.btn_edit_select_focus);
					imgPencilButton.setImageResource(R.drawable.btn_edit_pen);
					imgPencil2Button.setImageResource(R.drawable.btn_edit_highlight);
				} else {
					mRenderView.setMode(EditablePage.EditMode.ZOOM);
					imgSelectButton.setImageResource(R.drawable.btn_edit_select);
				}
			}
		});
		imgPencilButton = (ImageView) findViewById(R.id.edit_button_pencil);
		imgPencilButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 펜 버튼
				isPressedPencil = !isPressedPencil;
				if(isPressedPencil) {					
					isPressedSelect = isPressedPencil2 = false;
					mRenderView.setMode(EditablePage.EditMode.PEN);
					imgSelectButton.setImageResource(R.drawable.btn_edit_select);
					imgPencilButton.setImageResource(R.drawable.btn_edit_pen_focus);
					imgPencil2Button.setImageResource(R.drawable.btn_edit_highlight);
					// Opening the picker also re-reads the pen colour from preferences and pushes
					// it to the view, so the picker and view start in agreement.
					openColorPicker();
				} else {
					hideColorPickerButton();
					mRenderView.setMode(EditablePage.EditMode.ZOOM);
					imgPencilButton.setImageResource(R.drawable.btn_edit_pen);
				}
			}
		});
		imgPencil2Button = (ImageView) findViewById(R.id.edit_button_pencil2);
		imgPencil2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 형광펜 버튼
				isPressedPencil2 = !isPressedPencil2;
				if(isPressedPencil2) {
					isPressedSelect = isPressedPencil = false;
					mRenderView.setMode(EditablePage.EditMode.HIGHLIGHT);
					imgSelectButton.setImageResource(R.drawable.btn_edit_select);
					imgPencilButton.setImageResource(R.drawable.btn_edit_pen);
					imgPencil2Button.setImageResource(R.drawable.btn_edit_highlight_focus);
					openColorPicker();
				} else {
					hideColorPickerButton();
					mRenderView.setMode(EditablePage.EditMode.ZOOM);
					imgPencil2Button.setImageResource(R.drawable.btn_edit_highlight);
				}
			}
		});
		imgBinButton = (ImageView) findViewById(R.id.edit_button_bin);
		imgBinButton.setEnabled(false);
		// 선택 삭제
		imgBinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the current selection inside the view; the change is only written to the
				// database when save runs.
				mRenderView.delete();
				
			}
		});
	}
	
	private void renderPage()
	{
		EditableView editableView = this.mRenderView;
		if ( editableView == null ) return ;
		// Any running load is stopped before geometry changes and a new async load begins, so two
		// loads do not feed the same view.
		editableView.stopBackgroundJobs();
		editableView.setPaperSizeAndOffset( PageSizeProvider.getInstance().getWidth( this.notebookType, this.pageNumber ),
				PageSizeProvider.getInstance().getHeight(  this.notebookType, this.pageNumber ), 
				PageSizeProvider.getInstance().getDx(  this.notebookType, this.pageNumber ),  
				PageSizeProvider.getInstance().getDy(  this.notebookType, this.pageNumber ) );
		NLog.d("PageRenderFragment => renderPage( noteBookId : " + notebookId + ", notebookType : " + this.notebookType + ", pageNumber : " + this.pageNumber + ")" );
		// The notebook id is narrowed to int for the loader; pageDBId identifies the exact page
		// row.
		editableView.loadPageStrokesAsync( (int)this.notebookId, this.notebookType, this.pageNumber, false, this.pageDBId, true );
	}
	
	/**
	 * 화면 세로로 돌리고, 200ms 후에 편집안내 표시
	 */
	private void showEditGuide() {
		// Does nothing when the preference says the guide was already dismissed.
		if (!PrefHelper.getInstance(this).getShowEditGuide()) return;
		
		// Portrait is locked while the guide shows; onGuideDlgDismiss releases it back to
		// unspecified.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 가이드 화면 띄운다.(DialogFragment 형태로)
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				EditTutorialDialogFragment dlialod = new EditTutorialDialogFragment();
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.add( dlialod, "edit_tutorial_dialog_fragment" );
				// commitAllowingStateLoss lets the delayed transaction commit even if state was
				// saved during the 200 ms wait.
				transaction.commitAllowingStateLoss();
			}
		}, 200);
	}

	/**
	 * Save 버튼 및 기타버튼 눌렀을 경우 호출
	 * @param isLastSave
	 */
	private void save(final boolean isLastSave)
	{
		// With no changed stroke ids and no pending temp undo there is nothing to write; a manual
		// save still reports success, while a final save returns silently.
		if ( mRenderView.getChangeIdList().size() == 0 && mRenderView.getTempUndoSize() == 0 ) {
			// 변경한 내용이 없습니다.
			if (isLastSave == false) CommonUtils.showToast( this, R.string.t_page_save_success );
			return;
		}
		// Database writes run on a daemon thread, with every UI step posted back through
		// runOnUiThread.
		Thread insertThread = new Thread ( new Runnable()
		{
			@Override
			public void run()
			{
				// 다이얼로그 보여줌(기다리세요), mainthread 에서만 실행 가능
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						showProgressDialg(getResources().getString( R.string.edit_save_loading ));
					}
				});
				
				// Pending temp undo work is processed before the change list is read, so the list
				// used below reflects it.
				if ( mRenderView.getTempUndoSize() > 0)
				{
					mRenderView.processSelectUndo( false );	
				}
				
				// mChangeList에 변경한 stroke의 id를 담고있는 상태.
				ArrayList<Long> mChangeList = mRenderView.getChangeIdList();
				
				ArrayList<Long> uniqueChangelist	= new ArrayList<Long>();		// 중복된 Change 이력을 제거하기 위한 테이블
				HashMap<Long, NNStroke> deleteStrokes		= new HashMap<Long, NNStroke>();			// 삭제된 Stroke 저장
				HashMap<Long, Long> isertStrokeIds	= new HashMap<Long, Long>();		// 추가된 Stroke의 ID 저장, Key값은 이전의 임시 id, Value는 추가 후 실제 DB의 id
				int retValue = 0;
				long newId = 0;
				
				// 중복된 Change 이력을 제거한 uniqueChangelist에 데이터 저장
				for(Long changedId : mChangeList) {
					if( !uniqueChangelist.contains(changedId) )
						uniqueChangelist.add(changedId);
				}
				
				// 기존의 Stroke
				LinkedList<NNStroke> mArchived = new LinkedList<NNStroke>();
				mArchived.addAll( mRenderView.getArchivedStrokes() );
				
				// 새로 만든 Stroke
				LinkedList<NNStroke> mInserted = new LinkedList<NNStroke>();
				mInserted.addAll( mRenderView.getNewStrokes() );
				
				ContentResolver cr = getContentResolver();
				// 수정 사항, 삭제 사항, 필기 변화를 DB에 반영한다.
				for (NNStroke n : mArchived)
				{
					if(uniqueChangelist.contains(n._id)) {
						if(n.isDelete){
							deleteStrokes.put(n._id, n);
							NoteStore.Strokes.deleteWriteStroke(PageDetailEditModeActivity.this, cr, n);
						} else {
							NoteStore.Strokes.updateWriteStroke(PageDetailEditModeActivity.this, cr, n, false);
						}
						retValue = 1;
					}
				}
				// New strokes get the notebook type and page id before insertion, and their
				// temporary id is mapped to the database id returned. New strokes already deleted
				// are never written, only recorded, and do not by themselves make the result OK.
				for(NNStroke n : mInserted) {
					if(uniqueChangelist.contains(n._id)) {
						if(!n.isDelete) {
							n.notebook_type = notebookType;
							n.page_id = pageDBId;
							newId = NoteStore.Strokes.updateWriteStroke(PageDetailEditModeActivity.this, cr, n, true);
							isertStrokeIds.put(n._id, newId);
							retValue = 1;
						} else {
							deleteStrokes.put(n._id, n);
						}
					}
				}
				
				// The page's edit date is updated on every save that reaches this point, even when
				// no stroke was written.
				NoteStore.Pages.updatePageEditDate( cr, pageDBId );
				
				if ( retValue != 0)
				{
					// A real write also queues the page for background handwriting recognition via
					// BackgroundHwrCtrl.
					setResult( RESULT_OK );
					
					HwrPageInfo pageInfo = new HwrPageInfo(notebookType, pageNumber);
					pageInfo.pageId = pageDBId;
					BackgroundHwrCtrl.getInstance(PageDetailEditModeActivity.this).addTranscribe(pageInfo);
				}
				else
				{
					setResult( RESULT_CANCELED );
				}
				
				if (isLastSave == false) {
					// The view receives the temp-to-database id map and the deleted strokes before
					// reloading from the database, so its in-memory state lines up with the rows
					// just written.
					mRenderView.setInsertStrokes( isertStrokeIds );
					mRenderView.addDeleteStrokes( deleteStrokes );

					// DB에서 스트로크를 다시 가져온다
					mRenderView.loadPageStrokesAsync( (int)notebookId, notebookType, pageNumber, true, pageDBId, false, true );
					
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							hideProgressDialg(true);
						}
					});
					
		        } else {
		        	// Last save
		        	runOnUiThread( new Runnable() {
						@Override
						public void run() {
				        	hideProgressDialg( true );
				        	
					        // Calls the superclass directly so the unsaved-changes dialog in this
					        // class's onBackPressed is skipped after a final save.
					        PageDetailEditModeActivity.super.onBackPressed();
						}
					});
		        }
			}
		});
		insertThread.setDaemon(true);
		insertThread.start();
	}
	private void showProgressDialg(String strMsg) {
		// Message is set before the dialog is shown so the spinner appears with its text.
		mProgressDialog.setMessage( strMsg );
		if ( mProgressDialog != null ) mProgressDialog.show();
	}

	private void hideProgressDialg(boolean isSuccess) {
		// Dismisses only a showing dialog, so a repeat call does nothing; the success toast
		// depends only on the flag.
		if ( mProgressDialog != null && mProgressDialog.isShowing() ) mProgressDialog.dismiss();
		if( isSuccess ) {
			CommonUtils.showToast( this, R.string.t_page_save_success); // 데이터 저장되었습니다.
		}
		
	}
	
	//	color picker
	
	private void showColorPickerButton() {
		// The fade-in runs only on a hidden-to-visible change, while the icon is refreshed on
		// every call.
		if(imgColorPicker != null && imgColorPicker.getVisibility() != View.VISIBLE) {
			imgColorPicker.clearAnimation();
			imgColorPicker.startAnimation( AnimationUtils.loadAnimation(this, android.R.anim.fade_in) );
			imgColorPicker.setVisibility( View.VISIBLE );
		}
		this.refreshColorPickerIcon();
	}
	
	private void hideColorPickerButton() {
		// The picker panel is closed first so it never stays open while its button is gone.
		this.closeColorPicker();
		if(imgColorPicker != null && imgColorPicker.getVisibility() == View.VISIBLE) {
			imgColorPicker.clearAnimation();
			imgColorPicker.startAnimation( AnimationUtils.loadAnimation(this, android.R.anim.fade_out) );
			imgColorPicker.setVisibility( View.GONE );
		}
	}
	
	private void refreshColorPickerIcon() {
		if(mRenderView == null || mRenderView.getMode() == null) return ;
		Bitmap icon = null;
		if (mRenderView.getMode() == EditablePage.EditMode.PEN) {
			icon = ColorPickerCustomView.createPickerIcon(this, penColor, penThickness, false);
			
		} else if (mRenderView.getMode() == EditablePage.EditMode.HIGHLIGHT) {
			// Restores full opacity for the icon: 0x33191919 & 0x00FFFFFF is 0x00191919, and
			// subtracting 0x01000000 wraps to 0xFF191919 in 32-bit int arithmetic.
			icon = ColorPickerCustomView.createPickerIcon(this, (highlightColor & 0x00FFFFFF) - 0x01000000, highlightThickness, false);
			
		} else if( m_bSelected ) 
		{
			// With mixed attributes or an empty selection the icon is built from colour 0 and
			// thickness 0.
			if (selectedType == EditablePage.SelectedType.DIFF_ATTR) icon = ColorPickerCustomView.createPickerIcon(this, 0, 0, false);
			else if(selectedType != EditablePage.SelectedType.NONE) {
				// 아이콘 표시
				if (mRenderView.getSelecetStrokes().size() == 0) {
					icon = ColorPickerCustomView.createPickerIcon(this, 0, 0, false);
				} else {
					// Color -1 and thickness -2 are the values passed to createPickerIcon when
					// that attribute is not shared by the selection; EQUAL_THICK_ATTR leaves color
					// at -1.
					int color = -1;
					int thickness = -2;
					
					if (selectedType == EditablePage.SelectedType.EQUAL_All_ATTR)
					{
						color = mRenderView.getSelecetStrokes().get(0).mColor;
						thickness = CommonUtils.thicknessToLevel(mRenderView.getSelecetStrokes().get(0).mThickness);
					}
					else if (selectedType == EditablePage.SelectedType.EQUAL_COLOR_ATTR)
					{
						color = mRenderView.getSelecetStrokes().get(0).mColor;
						thickness = -2;
					}
					else if (selectedType == EditablePage.SelectedType.EQUAL_THICK_ATTR)
					{
						thickness = CommonUtils.thicknessToLevel(mRenderView.getSelecetStrokes().get(0).mThickness);
					}
					icon = ColorPickerCustomView.createPickerIcon(this, color, thickness, false);
				}
			}
		}
		
		// Outside PEN, HIGHLIGHT or an active selection, icon stays null and the button image is
		// cleared.
		imgColorPicker.setImageBitmap(icon);
	}
	
	private void openColorPicker() {
		if(mRenderView == null || mRenderView.getMode() == null) return ;
		int[][] colorSet = CommonUtils.getColorHistory(this);
		// For drawing modes the colour is re-read from the history at the saved index and
		// re-applied to the view, so the picker, field and view share one value.
		if (mRenderView.getMode() == EditablePage.EditMode.PEN) {
			penColor = colorSet[PrefHelper.getInstance(this).getEditPenColorIndex()][0];
			colorPickerView.set(penColor, penThickness, ColorPickerCustomView.PickerType.PEN);
			mRenderView.setPen(penColor, Constants.PEN_THICKNESS_LEVEL_VALUE[PrefHelper.getInstance(this).getEditPenSize()]);
		} else if (mRenderView.getMode() == EditablePage.EditMode.HIGHLIGHT) {
			highlightColor = colorSet[PrefHelper.getInstance(this).getEditHighlightColorIndex()][0] & 0x00FFFFFF | 0x33000000;
			colorPickerView.set(highlightColor, highlightThickness, ColorPickerCustomView.PickerType.HIGHLIGHT);
			mRenderView.setHighlight(highlightColor, Constants.PEN_THICKNESS_LEVEL_VALUE[PrefHelper.getInstance(this).getEditHighlightSize()]);
		} else {
			// For a selection, the picker is loaded with the attributes the selected strokes
			// share, using -1 or -2 and picker type NONE where they differ; all values come from
			// the first selected stroke.
			if (selectedType == EditablePage.SelectedType.DIFF_ATTR) colorPickerView.set(-1, -2, ColorPickerCustomView.PickerType.NONE);
			else if(selectedType != EditablePage.SelectedType.NONE) {
				if (mRenderView.getSelecetStrokes().size() == 0) {
					colorPickerView.set(-1, -2, ColorPickerCustomView.PickerType.NONE);
				} else {
					int color = -1;
					int thickness = -2;
					ColorPickerCustomView.PickerType pickerType = ColorPickerCustomView.PickerType.NONE;
					// stroke type 2 : 형광펜
					if (selectedType == EditablePage.SelectedType.EQUAL_All_ATTR)
					{
						color = mRenderView.getSelecetStrokes().get(0).mColor;
						// Stroke type 2 selects the highlighter picker, any other type the pen
						// picker.
						pickerType = (mRenderView.getSelecetStrokes().get(0).type == 2) ? ColorPickerCustomView.PickerType.HIGHLIGHT : ColorPickerCustomView.PickerType.PEN;
						thickness = CommonUtils.thicknessToLevel(mRenderView.getSelecetStrokes().get(0).mThickness);
					}
					else if (selectedType == EditablePage.SelectedType.EQUAL_COLOR_ATTR)
					{
						color = mRenderView.getSelecetStrokes().get(0).mColor;
						pickerType = (mRenderView.getSelecetStrokes().get(0).type == 2) ? ColorPickerCustomView.PickerType.HIGHLIGHT : ColorPickerCustomView.PickerType.PEN;
					}
					else if (selectedType == EditablePage.SelectedType.EQUAL_THICK_ATTR)
					{
						thickness = CommonUtils.thicknessToLevel(mRenderView.getSelecetStrokes().get(0).mThickness);
					}
					colorPickerView.set(color, thickness, pickerType);
				}
			}
		}
		
		// The fade-in animation runs only if the panel is not already visible.
		if(colorPickerView.getVisibility() != View.VISIBLE) {
			colorPickerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
			colorPickerView.setVisibility( View.VISIBLE );
		}
		
	}
	
	private void closeColorPicker() {
		if(colorPickerView.getVisibility() == View.VISIBLE) {
			colorPickerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			colorPickerView.setVisibility( View.GONE );
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// With no recorded changes the activity closes immediately; otherwise the user chooses
		// save, discard or cancel.
		if ( mRenderView.getChangeIdList().size() == 0
				&& mRenderView.getTempUndoSize() == 0 )
		{
			super.onBackPressed();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = getString( R.string.edit_dlg_save_title );
		String message = getString( R.string.edit_dlg_save_msg );
		builder.setTitle( title );
		builder.setMessage( message );
		builder.setPositiveButton( R.string.edit_dlg_bt_save,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();

					// save(true) writes the changes and then closes the activity itself from the
					// UI thread.
					save( true );
				}
			} );
		builder.setNeutralButton( R.string.edit_dlg_bt_notsave,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
						
						// Discarding calls the superclass so this override's prompt is not shown
						// again.
						PageDetailEditModeActivity.super.onBackPressed();
					}
				}); 
		builder.setNegativeButton( R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
					}
				} );
		
		builder.show();
	}
	
	@Override
	public void onFinish()
	{
    	// Paired with the slide-in in onCreate; the page slides out to the bottom.
    	overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is removed here, matching its lifetime to the
		// activity.
		this.unregisterReceiver(this.noteserverReceiver);
		
		// Leaving the editor always reopens the page detail screen for the same notebook and page.
		PageDetailActivity.startPageDetailActivity(this, notebookId, pageDBId);
		imgColorPicker.setOnClickListener(null);
		this.clearResources();
		
		// Only a pen that onCreate disconnected is reconnected, with CONNECTION_TOAST_SHOW set to
		// true beforehand.
		if(isPenDisconnected) {
			Configuration.CONNECTION_TOAST_SHOW = true;
			connectRegisteredPen();
		}
	}
	
	/**
	 * Stops background work, clears the view and drops the reference; the download receiver and
	 * several callbacks check mRenderView for null because of this.
	 */
	public void clearResources()
	{
		if (this.mRenderView != null) {
			this.mRenderView.stopBackgroundJobs();
			this.mRenderView.clear();
			this.mRenderView = null;
		}
	}
	
	@Override
	public void onSelected( final EditablePage.SelectedType t)
	{
		// Selection state is stored on the calling thread, while all widget changes are posted to
		// the UI thread; b captures the value at call time for the posted code.
		selectedType = t;
		m_bSelected = ( selectedType != EditablePage.SelectedType.NONE );
		final boolean b = m_bSelected;
		
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if ( imgCopyButton != null ) {
					if ( m_bSelected ) imgCopyButton.setEnabled( true );
					else imgCopyButton.setEnabled( false );
				}
				imgBinButton.setEnabled( b );
				
				// With a selection the select button shows its cancel icon; without one, its icon
				// depends on whether SELECTOR mode is still active.
				if ( b ) imgSelectButton.setImageResource( R.drawable.btn_edit_select_cancel_focus );
				else {
					if(mRenderView.getMode() == EditablePage.EditMode.SELECTOR)
						imgSelectButton.setImageResource( R.drawable.btn_edit_select_focus );
					else 
						imgSelectButton.setImageResource( R.drawable.btn_edit_select );
				}
				
				if(mRenderView == null || mRenderView.getMode() == null) return ;
				NLog.d("mRenderView.getMode()=" + mRenderView.getMode());
				// Only in SELECTOR mode does selection drive the picker: clearing the selection
				// hides it, a new selection opens it with the shared attributes.
				if (mRenderView.getMode() == EditablePage.EditMode.SELECTOR) {
					if(t == EditablePage.SelectedType.NONE) {
						hideColorPickerButton();
					} else {
						openColorPicker();
					}
				} 
			}
		});
	}

	@Override
	public void onActivateUndo( final boolean b )
	{
		// The view may report from a worker thread, so button state is set through runOnUiThread.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				imgUndoButton.setEnabled( b );
			}
		});
	}

	@Override
	public void onActivateRedo( final boolean b )
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				imgRedoButton.setEnabled( b );
			}
		});
	}
	
	@Override
    public void onCatchSingleTab() {
    }

	@Override
	public void onRequestProgress( final boolean isStart )
	{
			// The isShowing checks keep repeated start or stop requests from showing twice or
			// dismissing a closed dialog.
			if ( isStart ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						NLog.d("onRequestProgress isStart=" + isStart + "mDialog.isShowing=" + mDialog.isShowing());
						if(!mDialog.isShowing()) mDialog.show();
					}
				});
			} else {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						NLog.d("onRequestProgress isStart=" + isStart + "mDialog.isShowing=" + mDialog.isShowing());
						if(mDialog.isShowing()) mDialog.dismiss();
					}
				});
			}
	}
	

//	ColorPickerCustomView 리스너
	@Override
	public void onColorChanged(int index) {
		if(mRenderView == null || mRenderView.getMode() == null) return ;
		// index selects a row of the colour history. In PEN and HIGHLIGHT modes the new colour is
		// applied to the view and its index stored as a preference; the highlighter colour is
		// forced to 0x33 alpha first.
		if (mRenderView.getMode() == EditablePage.EditMode.PEN) {
			penColor = CommonUtils.getColorHistory(this)[index][0];
			mRenderView.setPen( penColor, Constants.PEN_THICKNESS_LEVEL_VALUE[penThickness] );
			PrefHelper.getInstance(this).setEditPenColorIndex(index);
			NLog.d("mRenderView.getMode()=" + mRenderView.getMode() + "penColor=" + penColor);
		} else if (mRenderView.getMode() == EditablePage.EditMode.HIGHLIGHT ) {
			highlightColor = CommonUtils.getColorHistory(this)[index][0];
			highlightColor = highlightColor & 0x00FFFFFF | 0x33000000;
			mRenderView.setHighlight( highlightColor, Constants.PEN_THICKNESS_LEVEL_VALUE[highlightThickness] );
			PrefHelper.getInstance(this).setEditHighlightColorIndex(index);
			NLog.d("mRenderView.getMode()=" + mRenderView.getMode() + "highlightColor=" + highlightColor);
		}
		else if ( mRenderView.getMode() == EditablePage.EditMode.SELECTOR ) {
			// Recolouring a selection makes every selected stroke share one colour, so DIFF_ATTR
			// becomes EQUAL_COLOR_ATTR and EQUAL_THICK_ATTR becomes EQUAL_All_ATTR.
			if (m_bSelected) {
				int[][] colorSet = CommonUtils.getColorHistory(this);
				mRenderView.changeColor(colorSet[index][0]);	
				if (selectedType == EditablePage.SelectedType.DIFF_ATTR) selectedType = EditablePage.SelectedType.EQUAL_COLOR_ATTR;
				else if (selectedType == EditablePage.SelectedType.EQUAL_THICK_ATTR) selectedType = EditablePage.SelectedType.EQUAL_All_ATTR;
			}
		}
	}

	@Override
	public void onThicknessLevelChanged(int level) 
	{
		if(mRenderView == null || mRenderView.getMode() == null) return ;
		// level indexes Constants.PEN_THICKNESS_LEVEL_VALUE for the actual width given to the
		// view, and the level itself is saved as the preference.
		if (mRenderView.getMode() == EditablePage.EditMode.PEN) {
			penThickness = level;
			mRenderView.setPen( penColor, Constants.PEN_THICKNESS_LEVEL_VALUE[penThickness] );
			PrefHelper.getInstance(this).setEditPenSize(penThickness);
			NLog.d("mRenderView.getMode()=" + mRenderView.getMode() + "penThickness=" + penThickness);
		} else if (mRenderView.getMode() == EditablePage.EditMode.HIGHLIGHT) {
			highlightThickness = level;
			mRenderView.setHighlight( highlightColor, Constants.PEN_THICKNESS_LEVEL_VALUE[highlightThickness] );
			PrefHelper.getInstance(this).setEditHighlightSize(highlightThickness);
			NLog.d("mRenderView.getMode()=" + mRenderView.getMode() + "highlightThickness=" + highlightThickness);
		} else  if ( mRenderView.getMode() == EditablePage.EditMode.SELECTOR )
		{
			// Resizing a selection makes thickness shared, so DIFF_ATTR becomes EQUAL_THICK_ATTR
			// and EQUAL_COLOR_ATTR becomes EQUAL_All_ATTR.
			if ( m_bSelected ) 
			{
				mRenderView.changeThickness( Constants.PEN_THICKNESS_LEVEL_VALUE[level] );
				if (selectedType == EditablePage.SelectedType.DIFF_ATTR) selectedType = EditablePage.SelectedType.EQUAL_THICK_ATTR;
				else if (selectedType == EditablePage.SelectedType.EQUAL_COLOR_ATTR) selectedType = EditablePage.SelectedType.EQUAL_All_ATTR;
			}
		}
	}

	@Override
	public void onClosed() 
	{
		// When the picker panel closes, its button reappears with an icon reflecting the colour
		// and thickness just chosen.
		showColorPickerButton();
		refreshColorPickerIcon();
	}

	@Override
	public void onGuideDlgDismiss() {
		// Undoes the portrait lock set by showEditGuide.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
}
