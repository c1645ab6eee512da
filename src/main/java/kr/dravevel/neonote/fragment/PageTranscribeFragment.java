/*
 * Shows the stored handwriting transcription of one page and starts a new recognition run on a
 * background thread when the page changed after the last result, a run is forced, or the chosen
 * language changed. On API 23 and later it first needs storage permission; the permission callback
 * continues through the same language check as onActivityCreated. When no language is set, it
 * swaps itself for the settings fragment on the back stack. A selection menu on the result text
 * turns selected words into page tags. The volatile cancel flag is shared by onPause, the progress
 * dialog and the recognizer's progress callback.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.hwr.AnalyzeResponseHandler;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrResult;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;

public class PageTranscribeFragment extends Fragment {
    public static final String TAG = "PageTranscribeFragment";

    /**
     * Set in onCreate and used in onSuccess to send a "Transcribe" event, so it must be set before
     * any run finishes.
     */
    public Tracker mTracker;

    /**
     * Database id of the page; every query, tag insert and transcription update uses it, so init
     * must run before the fragment is created.
     */
    private long					pageDBId;
    private TextView				textResult;
    private TextView btnSetting;
    /**
     * Written on the recognizer's callback thread in onSuccess and read later inside a UI-thread
     * runnable to fill textResult.
     */
    public String 					hwrResult = "";
    private ProgressDialog 			mProgressDialog;
    /**
     * Assigned only in showResult and never cleared, so once any run has started, every later
     * onPause sets cancel.
     */
    private Thread 					hwrThread;

    private AlertDialog.Builder dialogBuilder;
    /**
     * The language this fragment last acted on, first read from preferences in onCreate; comparing
     * it with the current preference shows whether settings changed the language.
     */
    private String mLangPack = null;

    /**
     * Stores the page id only, with no load or query; it has to be called before the fragment
     * reaches onActivityCreated, which may query by this id.
     */
    public void init(long pageDBId) {
        this.pageDBId = pageDBId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        NeoNoteApplication application = (NeoNoteApplication) activity.getApplication();

        // Obtain the shared Tracker instance.
        mTracker = NeoNoteApplication.getDefaultTracker();

        // A screen-view hit is sent on every onCreate, including when the fragment is created
        // again.
        mTracker.setScreenName(PageTranscribeFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Because this snapshot matches the preference on first creation, onActivityCreated then
        // finds no change and does not force a run.
        PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
        this.mLangPack = prefHelper.getHwrUsingLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a null view is returned, textResult stays unassigned; showResult checks it before
        // each setText.
        if (this.getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
            // Don't display this fragment in onCreateView by the system when other fragments are open.
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_transcribe_page, container, false);

        this.textResult = (TextView) view.findViewById(R.id.result);
        // Replaces the default text-selection menu: it adds a tag item and removes paste, so only
        // the tag action is handled here.
        this.textResult.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The selection can be made backwards, so start may exceed end; with start 8 and
                // end 3, min and max give substring(3, 8).
                int			min	= Math.min(textResult.getSelectionStart(), textResult.getSelectionEnd());
                int			max	= Math.max(textResult.getSelectionStart(), textResult.getSelectionEnd());

                CharSequence	text = textResult.getText();
                String selectedStr = text.toString().substring(min, max);
                selectedStr = selectedStr.trim();

                // Only the tag item is handled; returning false lets copy and select-all keep
                // their default handling, and a successful tag also ends the selection mode.
                if (item.getItemId() == mTagMenuId) {
                    if (TextUtils.isEmpty(selectedStr)) {
                        CommonUtils.showToast(getActivity(), getString(R.string.t_invalid_tag));
                    } else {
                        // A false result is reported with the tag-already-exists message, and the
                        // selection mode stays open.
                        boolean ret = NoteStore.Tags.addTagToPage(getActivity().getContentResolver(), pageDBId, selectedStr);
                        if (ret) {
                            CommonUtils.showToast(getActivity(), getString(R.string.t_tag_created, selectedStr));
                            mode.finish();
                        } else {
                            CommonUtils.showToast(getActivity(), getString(R.string.t_tag_already_exists));

                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Item order 3 decides where the tag entry sits among the built-in items.
                menu.add(Menu.NONE, mTagMenuId, 3, getString(R.string.rvm_tag));
                menu.removeItem(android.R.id.paste);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu is not changed when it is prepared again.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        this.btnSetting = (TextView)view.findViewById(R.id.btnSetting);
        this.btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 there is no runtime permission, so settings open at once; on 23 and
                // later a denied permission is requested with code 35, and the settings flow
                // resumes in onRequestPermissionsResult.
                if(Build.VERSION.SDK_INT >= 23){
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        List<String> permissionList = new ArrayList<>();
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        String[] requestedPermission = permissionList.toArray(new String[permissionList.size()]);
                        PageTranscribeFragment.this.requestPermissions(requestedPermission, REQ_EXTERNAL_SETTINGTRANSCRIBEFRAGMENT_PERMISSION);
                    }
                    else {
                        showSettingTranscribeFragment();
                        hideKeyboard();
                    }
                }
                else {
                    showSettingTranscribeFragment();
                    hideKeyboard();
                }
            }
        });

        return view;
    }

    /**
     * The two request codes tell onRequestPermissionsResult which flow to resume: 36 continues
     * transcription and 35 opens settings.
     */
    public static final int REQ_EXTERNAL_TRANSCRIBE_PERMISSION = 36;
    public static final int REQ_EXTERNAL_SETTINGTRANSCRIBEFRAGMENT_PERMISSION = 35;

    /**
     * Static and passed by showLangPackDlgIfNotInitialized; while false, that path re-runs
     * recognition only when the page changed after the stored result.
     */
    public static boolean FORCE_EXECUTE = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQ_EXTERNAL_SETTINGTRANSCRIBEFRAGMENT_PERMISSION) {
            // An empty or missing result array counts as denial and shows the permission toast.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showSettingTranscribeFragment();
                hideKeyboard();
            }
            else {
                CommonUtils.showLongToast(getActivity(), R.string.permission_transcribe_external);
            }
        } else if(requestCode == REQ_EXTERNAL_TRANSCRIBE_PERMISSION) {
            PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
            String currentLangPack = prefHelper.getHwrUsingLang();
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // For example, with mLangPack "ko_KR" and the preference now "ja_JP", a forced run
                // starts and mLangPack becomes "ja_JP"; since it changed and is not empty, no
                // second call follows. An unchanged value goes through
                // showLangPackDlgIfNotInitialized instead.
                boolean langChanged = TextUtils.equals(mLangPack, currentLangPack) == false;
                if(langChanged) {
                    // Language changed, so transcribe the page again
                    showResult(true);
                }
                mLangPack = currentLangPack;
                if(!langChanged || TextUtils.isEmpty(mLangPack)) showLangPackDlgIfNotInitialized();
            }
            else {
                CommonUtils.showLongToast(getActivity(), R.string.permission_transcribe_external);
                // The language is still updated on denial, so the next comparison starts from the
                // current preference and not from the stale one.
                mLangPack = currentLangPack;
            }
        }
    }

    /**
     * Uses textResult's window token, so it needs the view that onCreateView built.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textResult.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onPause() {
        super.onPause();
        if(hwrThread != null){
            // The running recognition sees this flag in onProgress, which then returns false.
            cancel = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
        // Read afresh on each call, so a language picked in the settings fragment is caught when
        // this fragment's view is built again.
        String currentLangPack = prefHelper.getHwrUsingLang();


        // The pre-23 branch and the granted branch run the same language check; a denied
        // permission defers that check to onRequestPermissionsResult with code 36.
        if(Build.VERSION.SDK_INT >= 23){
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                String[] requestedPermission = permissionList.toArray(new String[permissionList.size()]);
                this.requestPermissions(requestedPermission, REQ_EXTERNAL_TRANSCRIBE_PERMISSION);
            }
            else {
                boolean langChanged = TextUtils.equals(mLangPack, currentLangPack) == false;
                if(langChanged) {
                    // Language changed, so transcribe the page again
                    showResult(true);
                }

                mLangPack = currentLangPack;
                // If the language did not change, the stored text is shown or updated normally; if
                // the new language is empty, settings open as well.
                if(!langChanged || TextUtils.isEmpty(mLangPack)) showLangPackDlgIfNotInitialized();
            }
        }
        else {
            boolean langChanged = TextUtils.equals(mLangPack, currentLangPack) == false;
            if(langChanged) {
                // Language changed, so transcribe the page again
                showResult(true);
            }

            mLangPack = currentLangPack;
            if(!langChanged || TextUtils.isEmpty(mLangPack)) showLangPackDlgIfNotInitialized();
        }
    }

    /**
     * A null or empty language opens settings; any other value runs showResult with FORCE_EXECUTE.
     */
    private void showLangPackDlgIfNotInitialized(){
        if(mLangPack == null || mLangPack.equals("")){
            showSettingTranscribeFragment();
        } else {
            showResult(FORCE_EXECUTE);
        }
    }

    /**
     * This fragment is detached, not removed, and the settings fragment takes the panel container;
     * the back-stack entry lets a back press bring this fragment back.
     */
    private void showSettingTranscribeFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
        transaction.detach(this);
        transaction.replace(R.id.sliding_panel_container, new SettingTranscribeFragment(), "SettingTranscribeFragment");
        transaction.addToBackStack("PageTranscribeFragment");
        // commitAllowingStateLoss lets the commit go through even after the activity saved its
        // state, at the cost of losing it on restore.
        transaction.commitAllowingStateLoss();
        // Gives the panel's overlay the common background colour while settings are shown.
        getActivity().findViewById(R.id.sliding_overay_bg).setBackgroundResource(R.color.theme_default_common_bg);
    }

    /**
     * Returns an open cursor over the page's transcription rows; the caller must close it.
     */
    private Cursor getCursorSearchResult(long pageId) {
        Cursor cr = getActivity().getContentResolver().query(NoteStore.Transcribe.getContentUriForPage(pageId), null, null, null, null);
        return cr;
    }

    /**
     * Shows the stored text at once, then decides from the stored timestamps whether a new
     * recognition run is needed.
     */
    private void showResult(boolean forceExecute) {
        String contents = "";

        Cursor tr = getCursorSearchResult(pageDBId);

        // With no stored row both stay -1, and -1 >= -1 holds, so a page without a transcription
        // is always recognized.
        long pageModified = -1;
        long uptimeLong = -1;

        // Only the first row is read; textResult may be null when onCreateView returned no view.
        if (tr.moveToNext()) {


            contents = tr.getString(tr.getColumnIndex("contents"));
            pageModified = tr.getLong(tr.getColumnIndex("page_modified"));
            uptimeLong = tr.getLong(tr.getColumnIndex("uptime_long"));
            if (textResult != null) textResult.setText(contents);
        }
        tr.close();

        // Transcribe only if the page changed since the last result, unless forced
        if (pageModified >= uptimeLong || forceExecute) {

            // With page_modified 1500 and uptime_long 1200 the page changed after the stored
            // result, so a run starts; with 1200 and 1500 the stored text stays unless forced.
            hwrThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The fragment may be detached before the thread runs, and then nothing is
                        // done.
                        if(getActivity() == null) return;

                        // Cleared at the start of each run, so a cancel from an earlier run does
                        // not stop this one.
                        cancel = false;

                        // Posted and not awaited, so analysis may begin before the dialog is on
                        // screen.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
                                String currentHwrUsingLang = prefHelper.getHwrUsingLang();

                                if(getActivity() == null) return;

                                // A dialog that is already showing is reused, so repeated runs do
                                // not stack dialogs.
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                } else {
                                    mProgressDialog = new ProgressDialog(getActivity());
                                    // The preference must hold the exact name of a ResourceType
                                    // constant, or valueOf throws on the UI thread.
                                    mProgressDialog.setMessage(getResources().getString(R.string.vo_progress_dialog_title, getResourceNameFromType(HwrCore.ResourceType.valueOf(currentHwrUsingLang))));
                                    mProgressDialog.setCancelable(true);
                                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    // Dismissing the dialog by back press sets the shared flag,
                                    // which onProgress then reports to the recognizer.
                                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            cancel = true;// 백그라운드 멈추기
                                        }
                                    });

                                    mProgressDialog.show();
                                }
                            }
                        });

                        // The page is loaded on this background thread from the content resolver.
                        NNPage page = NoteStore.Pages.getPage(getActivity().getContentResolver(), pageDBId);

                        ArrayList<NNStroke> streamUnclosedStrokes = page.getStrokes();
                        ArrayList<NNStroke> strokes = new ArrayList<NNStroke>();

                        Iterator<NNStroke> streamUnclosedStrokesIterator = streamUnclosedStrokes.iterator();

                        // Strokes of type 2 are left out of recognition
                        while (streamUnclosedStrokesIterator.hasNext()) {
                            NNStroke streamUnclosedStroke = streamUnclosedStrokesIterator.next();

                            if (streamUnclosedStroke.type == 2) {
                            } else strokes.add(streamUnclosedStroke);
                        }

                        // Recognition uses the mLangPack field, while the dialog label above reads
                        // the preference directly; the two can differ only if the preference
                        // changed after the last check.
                        HwrCtrl.getInstance().analyzeAsync(getActivity().getApplicationContext(), mLangPack, strokes, page.notebook_type, page.page_number, new AnalyzeResponseHandler() {

                            // Polled by the recognizer during analysis; the flag can be set by the
                            // dialog or by onPause.
                            @Override
                            public boolean onProgress(int progress) {
                                return !cancel;// cancel이 true일 시 false를 반환하게 한다.
                            }

                            @Override
                            public void onFinish() {
                                // Dismisses the progress dialog on the UI thread; any exception,
                                // for example after detachment, is swallowed.
                                try {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(HwrResult result) {
                                try {
                                    // Stored in the field first, so the UI runnable below reads
                                    // the same text that was just saved.
                                    hwrResult = result.getResultPlainText();

                                    // Uses the application context, so the result is saved even if
                                    // the fragment has already left its activity.
                                    NoteStore.Transcribe.updateTranscribeContents(NeoNoteApplication.getAppContext().getContentResolver(), pageDBId, result, result.getRecognizeTextResult().allWordCandidate);
                                    if (getActivity() != null) {

                                        // For example, language "ko_KR" with no pen connected
                                        // gives the label
                                        // "PageTranscribeFragment;ko_KR;isAll:false;", and a
                                        // connected device's name is added at the end.
                                        String label = PageTranscribeFragment.class.getSimpleName() + ";";

                                        PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
                                        String currentHwrUsingLang = prefHelper.getHwrUsingLang();
                                        label += currentHwrUsingLang + ";";

                                        label += "isAll:" + false + ";";

                                        if(ServiceBindingHelper.isDeviceConnected()){
                                            label += ServiceBindingHelper.getConnectedDevice();
                                        }

                                        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                                        eventBuilder.setCategory("Transcribe");
                                        eventBuilder.setAction("TranscribeRun");
                                        eventBuilder.setLabel(label);
                                        mTracker.send(eventBuilder.build());

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (textResult != null) textResult.setText(hwrResult);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                try {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The failure toast appears only while the dialog is
                                                // still showing.
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                    CommonUtils.showToast(getActivity(),
                                                            getResources().getString(R.string.vo_fail_hwr));
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancel() {
                                try {
                                    CommonUtils.showToast(getActivity(),
                                            getResources().getString(R.string.vo_cancel_hwr));
                                } catch (Exception e) {
                                }
                            }
                        });
                    }catch(Exception e){
                        // Errors before analysis starts, such as failing to load the page, are
                        // only printed, and the dialog is not dismissed here.
                        e.printStackTrace();
                    }
                }
            });
            // As a daemon the thread does not keep the process from exiting.
            hwrThread.setDaemon(true);
            hwrThread.start();
        }
    }

    /**
     * Volatile because the UI thread writes it and the recognizer's callback thread reads it.
     */
    private volatile boolean cancel = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * Maps a language constant to its display name for the progress message; any constant not
     * listed falls back to the English string.
     */
    private String getResourceNameFromType(HwrCore.ResourceType type){
        int resId = R.string.set_transcribe_english;

        switch (type){
            case zh_CN:
                resId = R.string.set_transcribe_chinese;
                break;
            case zh_TW:
                resId = R.string.set_transcribe_taiwan;
                break;
            case cs_CZ:
                resId = R.string.set_transcribe_czech;
                break;
            case da_DK:
                resId = R.string.set_transcribe_danish;
                break;
            case nl_NL:
                resId = R.string.set_transcribe_dutch;
                break;
            case et_EE:
                resId = R.string.set_transcribe_estonian;
                break;
            case fi_FI:
                resId = R.string.set_transcribe_finland;
                break;
            case fr_FR:
                resId = R.string.set_transcribe_french;
                break;
            case de_DE:
                resId = R.string.set_transcribe_german;
                break;
            case el_GR:
                resId = R.string.set_transcribe_greek;
                break;
            case hu_HU:
                resId = R.string.set_transcribe_hungarian;
                break;
            case id_ID:
                resId = R.string.set_transcribe_indonesian;
                break;
            case ga_IE:
                resId = R.string.set_transcribe_irish;
                break;
            case it_IT:
                resId = R.string.set_transcribe_italian;
                break;
            case ja_JP:
                resId = R.string.set_transcribe_japanese;
                break;
            case kk_KZ:
                resId = R.string.set_transcribe_kazakh;
                break;
            case ko_KR:
                resId = R.string.set_transcribe_korean;
                break;
            case lt_LT:
                resId = R.string.set_transcribe_lithuanian;
                break;
            case ms_MY:
                resId = R.string.set_transcribe_malay;
                break;
            case no_NO:
                resId = R.string.set_transcribe_norwegian;
                break;
            case ceb_PH:
                resId = R.string.set_transcribe_philippines_cebuano;
                break;
            case en_PH:
                resId = R.string.set_transcribe_philippines_english;
                break;
            case fil_PH:
                resId = R.string.set_transcribe_philippines_filipino;
                break;
            case pl_PL:
                resId = R.string.set_transcribe_polish;
                break;
            case pt_PT:
                resId = R.string.set_transcribe_portuguese;
                break;
            case ro_RO:
                resId = R.string.set_transcribe_romanian;
                break;
            case ru_RU:
                resId = R.string.set_transcribe_russian;
                break;
            case sl_SI:
                resId = R.string.set_transcribe_slovenian;
                break;
            case es_ES:
                resId = R.string.set_transcribe_spanish;
                break;
            case sv_SE:
                resId = R.string.set_transcribe_swedish;
                break;
            case tr_TR:
                resId = R.string.set_transcribe_turkish;
                break;
            case uk_UA:
                resId = R.string.set_transcribe_ukrainian;
                break;
            case vi_VN:
                resId = R.string.set_transcribe_vietnamese;
                break;

        }

        return getResources().getString(resId);
    }

    /**
     * Menu id of the tag item, shared by onCreateActionMode and onActionItemClicked so clicks can
     * be matched.
     */
    public int mTagMenuId = 999;
}
