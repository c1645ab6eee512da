/*
 * Shows a settings list of handwriting-recognition language packs where the user downloads,
 * installs, selects and deletes packs. A tap on a row's setup button checks storage permission and
 * network, then either unpacks a zip already on disk or starts an AsyncDownLanguagePack. Progress
 * comes back as broadcasts, which drive the row state and, on completion, an UnzipAsyncTask that
 * adds the pack to the supported set in PrefHelper. Persisted state lives in PrefHelper: the
 * supported set, the active language and a per-type download ID. typeList, installingList and the
 * adapter's progress array hold the screen state, and every change ends in refreshControlStatus,
 * which re-sorts typeList and redraws.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.app.SplashActivity;
import kr.dravevel.neonote.hwr.AsyncDownLanguagePack;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class SettingTranscribeFragment extends Fragment {

    public static final String TAG = "SettingTranscribeFragment";
    /**
     * Number of taps on the title that triggers clearAllResources.
     */
    private static final int DeveloperMode = 10;
    private ListView list;

    private TextView edit;
    public Tracker mTracker;
    private ImageView btn_close;

    /**
     * In edit mode the list shows only installed packs, each with a delete button instead of a
     * selection switch.
     */
    private boolean editMode = false;
    /**
     * Set false while setFinishView changes switches in code, so mCheckListener ignores those
     * changes and reacts only to user taps.
     */
    private boolean isUserChange = false;
    /**
     * Counts title taps toward DeveloperMode; only clearAllResources resets it to zero.
     */
    private int devModeAttack = 0;

    private LanguageListAdapter mAdapter;

    /**
     * Every enum value, in declaration order; the loops that scan or reset all packs iterate over
     * this array.
     */
    private HwrCore.ResourceType[] types;

    public static final int REQ_EXTERNAL_TRANSCRIBE_DOWNLOAD_PERMISSION = 0x0060;
    /**
     * The setup button that was tapped when a permission request was sent; its tag holds the row
     * position that onRequestPermissionsResult needs.
     */
    private View tempPermissionView = null;

    /**
     * Types being unpacked right now, so a row stays in the downloading view between the end of
     * the download and the end of the unzip.
     */
    private ArrayList<HwrCore.ResourceType> installingList;

    private BroadcastReceiver mDownBroadcastReceiver = null;

    /**
     * Row order of the list: installed types first, then the rest. Rows are resolved by position
     * through this list, not through the adapter's string items.
     */
    private ArrayList<HwrCore.ResourceType> typeList;
    private TextView title;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        // Each attach logs a screen view under this class's simple name; the same tracker later
        // records language changes.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingTranscribeFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Swaps the host's up icon while this screen is shown; onDetach puts back the drawer icon.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
        } else {
            // When the host is not a BaseActivity, detaching sets the IInk first-check preference
            // instead of restoring an icon.
            PrefHelper.getInstance(getActivity()).setIInkFirstCheck(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate, so progress broadcasts stop arriving
        // once the fragment is destroyed.
        getActivity().unregisterReceiver(mDownBroadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DownloadManager mDownloadManager = (DownloadManager)getActivity().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

        installingList = new ArrayList<HwrCore.ResourceType>();

        // The locale values are only logged; they do not affect which packs are listed.
        Locale locale = getResources().getConfiguration().locale;
        NLog.d("language=" + locale.getLanguage()
                + "language639-2=" + locale.getISO3Language()
                + "getCountry:" + locale.getCountry());

        types = HwrCore.ResourceType.values();

        typeList = new ArrayList<HwrCore.ResourceType>();

        // typeList must be filled before the view is built, because findViewById adds one adapter
        // item per entry.
        refreshTypeList();

        mAdapter = new LanguageListAdapter(getActivity(), R.layout.item_set_vo, R.id.vo_language);

        // Receives download progress for any pack and forwards type, state and percent to
        // updateDownloadStatus on the UI thread.
        mDownBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                if (intent.getAction().equals("kr.dravevel.neonote.broadcast.action.language_download_state")) {
                    final HwrCore.ResourceType type = HwrCore.ResourceType.toType(intent.getStringExtra("kr.dravevel.neonote.broadcast.extra.resource_type"));
                    // A missing extra gives -1, which updateDownloadStatus does not match, so that
                    // broadcast only causes a refresh.
                    final int state = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", -1);
                    final int per = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_percent", -1);

                    NLog.d("mDownBroadcastReceiver type=" + type.toString() + " state=" + state +", per=" + per);

                    // Broadcasts that arrive after the fragment has left its activity are dropped,
                    // because the list cannot be updated then.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDownloadStatus(type, state, per);
                            }
                        });
                    }
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("kr.dravevel.neonote.broadcast.action.language_download_state");
        getActivity().registerReceiver(mDownBroadcastReceiver, iFilter);
    }

    /**
     * Builds typeList in two passes over the enum, so installed types come first and the rest
     * follow, each group in enum order. Example: with en_US and ko_KR installed the list starts
     * en_US, ko_KR, then every other type. Because every type is added, indexOf never returns -1
     * here.
     */
    private void refreshTypeList() {
        typeList.clear();
        Set<String> langCache = PrefHelper.getInstance(getActivity()).getHwrSupportLang();
        for(HwrCore.ResourceType type : types) {
            if(langCache.contains(type.toString()))
                typeList.add(type);
        }
        // contains is a linear scan, which is acceptable because the list is as long as the enum.
        for(HwrCore.ResourceType type : types) {
            if(!typeList.contains(type))
                typeList.add(type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_setting_transcribe, container, false);

        findViewById(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Binds the header and list views. The adapter is filled once here, so its item count equals
     * the number of types.
     */
    private void findViewById(View v) {
        btn_close = (ImageView) v.findViewById(R.id.actionbar_home);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is delegated to whichever known host activity shows this fragment.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).onBackPressed();
                } else if(getActivity() instanceof SplashActivity) {
                    ((SplashActivity)getActivity()).onBackPressed();
                }
            }
        });

        list = (ListView) v.findViewById(R.id.set_vo_list);
        list.setAdapter(mAdapter);
        // Rows respond only through their own buttons and switches, not through list item clicks.
        list.setClickable(false);

        for (HwrCore.ResourceType resType : typeList) {
            mAdapter.add(resType.toString());
        }

        edit = (TextView) v.findViewById(R.id.set_vo_edit);
        edit.setOnClickListener(mClickListener);

        title = (TextView) v.findViewById(R.id.set_vo_title);
        title.setOnClickListener(mClickListener);

        // When the host's action bar is hidden, the layout's padding view and background are
        // removed.
        if(getActivity().getActionBar()!=null && !getActivity().getActionBar().isShowing()) {
            View padView = v.findViewById(R.id.actionbar_padding);
            if(padView != null)
                padView.setVisibility(View.GONE);

            v.setBackgroundResource(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconciles the preferences with the files on disk first, so the refresh that follows
        // sorts and draws from current data.
        checkLangPacks();
        refreshControlStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns true only when no type has a positive download ID stored, i.e. no download is marked
     * as in progress.
     */
    private boolean IsDownloadFinish(){
        for(HwrCore.ResourceType resType: types){
            if(getDownloadID(resType) > 0)
                return false;
        }
        return true;
    }

    private long getDownloadID(HwrCore.ResourceType type) {
        return PrefHelper.getInstance(getActivity()).getResourceDownloadID(type);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case REQ_EXTERNAL_TRANSCRIBE_DOWNLOAD_PERMISSION:
                // An empty results array counts as a denial and shows the permission toast.
                if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(tempPermissionView != null) {
                        // On a grant the stored button is hidden and its row goes through the same
                        // local-zip-or-download step as a normal tap.
                        tempPermissionView.setEnabled(false);
                        tempPermissionView.setVisibility(View.INVISIBLE);

                        if(!loadResourceIfZipExistsBeforeDownload(typeList.get((int) tempPermissionView.getTag())))
                            startDownload(typeList.get((int) tempPermissionView.getTag()), false);

                        // Cleared so a later grant for another request does not restart this row.
                        tempPermissionView = null;
                    }
                } else {
                    CommonUtils.showLongToast(getActivity(), R.string.permission_transcribe_external);
                }
                break;
        }
    }


    /**
     * Returns true when a zip for the type is already at the zip path; the row then switches to
     * the installing state and unzip runs instead of a download. Returns false with no side
     * effects, so the caller starts a download.
     */
    private boolean loadResourceIfZipExistsBeforeDownload(HwrCore.ResourceType type)
    {
        String zipPath = HwrCore.getResourceZipPath(getActivity(), type);

        if(new File(zipPath).exists()) {
            mAdapter.showInstall(typeList.indexOf(type)); // 설치 진행 중
            unzip(type);
            refreshControlStatus();
            return true;
        }
        return false;
    }

    private void startDownload(HwrCore.ResourceType type, boolean forceDownload)
    {
        NLog.d("SettingTranscribeFragment startDownload");
        // A pack whose files are already present is only added to the supported set, and no
        // download starts.
        if (HwrCtrl.getInstance().isExistsResource(getActivity().getApplicationContext(), type)) {
            AddHwrSupportLang(type);
            return;
        }

        // Any earlier temp download file is removed so the new download does not append to or
        // reuse it.
        removeResourceTempFile(type);

        String splitFilename = type.toString();
        // The file name is the type's string plus .zip; for ko_KR the request is for ko_KR.zip in
        // the fixed resource folder.
        String filename = splitFilename + ".zip";
        String FileUrl = "https://resources.example/resource/res_iink_1.3/" + filename;

        File resDir = new File(HwrCore.getResourcePath(getActivity(), type));
        if (!resDir.isDirectory()) {
            resDir.mkdirs();
        }

        AsyncDownLanguagePack mAsyncDown = new AsyncDownLanguagePack(getContext(), FileUrl, type);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // From API 11 tasks run on the thread pool, so several packs can download in parallel
            // instead of waiting in the serial queue.
            mAsyncDown.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mAsyncDown.execute();
        }

        // A positive stored ID marks the type as downloading; getItemViewType and IsDownloadFinish
        // read it.
        PrefHelper.getInstance(getActivity()).setResourceDownloadID(type, 1);
    }

    private void removeResourceTempFile(HwrCore.ResourceType type)
    {
        String extractFileName = HwrCore.getResourceDownloadTempPath(getActivity(), type);
        FileUtils.deleteFile(extractFileName);
    }

    /**
     * Marks the type as installed in the preferences and redraws, which moves its row into the
     * installed group at the top.
     */
    private void AddHwrSupportLang(HwrCore.ResourceType type){
        PrefHelper.getInstance(getActivity()).addHwrSupportLang(type);
        refreshControlStatus();
    }

    private void unzip(HwrCore.ResourceType type)
    {
        // The type is put in installingList before the task starts, so the row shows the
        // installing state until onPostExecute removes it.
        setResourceInstallStatus(type, true);
        UnzipAsyncTask unzipTask = new UnzipAsyncTask();
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
        } else {
            unzipTask.execute(type);
        }
    }
    /**
     * With duplicates, remove takes out one entry per call, so add and remove must stay in pairs.
     */
    private void setResourceInstallStatus(HwrCore.ResourceType type, boolean bInstalling)
    {
        if (bInstalling)
            installingList.add(type);
        else
            installingList.remove(type);
    }

    /**
     * Unpacks one language pack off the UI thread; only on success does onPostExecute add it to
     * the supported set.
     */
    public class UnzipAsyncTask extends AsyncTask<HwrCore.ResourceType, Void, Boolean> {
        HwrCore.ResourceType mType = null;

        @Override
        protected Boolean doInBackground(HwrCore.ResourceType... params) {
            Log.d("UnzipAsyncTask","UnzipAsyncTask - start");
            HwrCore.ResourceType type = params[0];
            // Kept in a field because onPostExecute receives only the Boolean result.
            mType = type;

            boolean success = false;

            Set<String> langCache = PrefHelper.getInstance(getActivity()).getHwrSupportLang();
            // A type already in the supported set is not unpacked again, and the result stays
            // false, so onPostExecute only clears the installing mark.
            if(!langCache.contains(type.toString())){
                success = unzipProc(type);

                Log.d("UnzipAsyncTask","UnzipAsyncTask - complete: "+type.toString() + " unzip " + (success? "success":"failed"));
            }
            else {
                Log.d("UnzipAsyncTask","UnzipAsyncTask - complete: "+type.toString() + "pass : already unzip ");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread whatever the result, so the row leaves the installing state
            // even after a failed unzip.
            setResourceInstallStatus(mType, false);
            if (result)
                AddHwrSupportLang(mType);
        }

        /**
         * The download ends up at the temp path, so a temp file, if present, is first renamed to
         * the zip path; then the zip is unpacked into the type's resource folder. A failed rename
         * or an IOException returns false.
         */
        private boolean unzipProc(HwrCore.ResourceType type) {
            String extractFilePath = HwrCore.getResourceZipPath(getActivity(), type);

            String targetDownZipZipTempPath = HwrCore.getResourceDownloadTempPath(getActivity(), type);
            File tempDownZipFile = new File(targetDownZipZipTempPath);

            if (tempDownZipFile.exists()) {
                if (FileUtils.renameFile(targetDownZipZipTempPath, extractFilePath) == false)
                    return false;
            }

            String targetPath = HwrCore.getResourcePath(getActivity(), type);
            try {
                return CommonUtils.unzip(extractFilePath, targetPath);
            } catch(IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }



    /**
     * Selects the active recognition language from a row's switch; the switch tag holds the row
     * position, set in setFinishView.
     */
    CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (!isUserChange)
                return;

            if (!isChecked) {
                PrefHelper.getInstance(getActivity()).setHwrUsingLang(null);
            } else {
                // The analytics label is the type plus a semicolon, with the connected device
                // appended when one is connected; for example ko_KR; and then the device name.
                String string = typeList.get((int)buttonView.getTag()) + ";";
                if(ServiceBindingHelper.isDeviceConnected()) {
                    string += ServiceBindingHelper.getConnectedDevice();
                }

                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("Transcribe");
                builder.setAction("Transcribe_Change_Language");
                builder.setLabel(string);
                mTracker.send(builder.build());

                // Storing the new active language and refreshing redraws the rows, which unchecks
                // the previous choice.
                initHwrCtrl(typeList.get((int)buttonView.getTag()));
            }
        }
    };

    /**
     * Shared by the header buttons and by every row's setup and delete buttons, so it dispatches
     * on the view ID and reads the row position from the tag.
     */
    View.OnClickListener mClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.vo_del: {
                    // The delete button's tag is set only in edit mode, so taps outside edit mode
                    // are ignored.
                    if(editMode)
                        showDeleteDialog((Integer) view.getTag());
                    break;
                }
                case R.id.set_vo_edit: {
                    changeEditMode();
                    break;
                }
                case R.id.set_vo_title: {
                    // Ten taps on the title wipe all packs; the counter is not reset between
                    // separate visits while the fragment lives.
                    devModeAttack++;
                    if (devModeAttack >= DeveloperMode)
                        clearAllResources();
                    break;
                }
                case R.id.vo_setup: {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_DENIED) {

                            // The request's result comes back in onRequestPermissionsResult, which
                            // finishes the setup for this saved button; the break skips the rest
                            // here.
                            tempPermissionView = view;

                            List<String> ls = new ArrayList<String>();
                            ls.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            requestPermissions(ls.toArray(new String[ls.size()]), REQ_EXTERNAL_TRANSCRIBE_DOWNLOAD_PERMISSION);
                            break;
                        }
                    }

                    String network_status = CommonUtils.checkNetworkStatus(getActivity());
                    // With no network the button stays enabled, so the user can retry after
                    // reconnecting.
                    if (network_status.equals(CommonUtils.NETWORK_STATE_NONE)) {
                        NLog.d("[SettingTranscribeFragment] download language pack STOP / Network Status : " + network_status);
                        CommonUtils.showToast(getActivity(), R.string.fu_check_internet);
                        return;
                    }
                    // The button is disabled and hidden at once so repeated taps cannot start a
                    // second download for the row.
                    view.setEnabled(false);
                    view.setVisibility(View.INVISIBLE);

                    if(!loadResourceIfZipExistsBeforeDownload(typeList.get((int) view.getTag())))
                        startDownload(typeList.get((int) view.getTag()), false);
                    break;
                }
            }
        }
    };


    /**
     * Makes the type the active language and redraws the switches.
     */
    private void initHwrCtrl(HwrCore.ResourceType type) {
        PrefHelper.getInstance(getActivity()).setHwrUsingLang(type);
        refreshControlStatus();
    }

    /**
     * Makes the supported set match the files on disk: each type with files present is added, each
     * without is removed. If the active language has lost its files it is cleared, and when no
     * active language remains but en_US is installed, en_US becomes active. Example: active ko_KR
     * with its folder deleted and en_US installed gives active en_US.
     */
    private void checkLangPacks(){
        String usingResType = PrefHelper.getInstance(getActivity()).getHwrUsingLang();

        for (HwrCore.ResourceType resType: types){
            if(HwrCtrl.getInstance().isExistsResource(getActivity(), resType))
                PrefHelper.getInstance(getActivity()).addHwrSupportLang(resType);
            else{
                if(!TextUtils.isEmpty(usingResType) && usingResType.compareTo(resType.toString())==0){
                    PrefHelper.getInstance(getActivity()).setHwrUsingLang(null);
                    // Resetting the local copy lets the en_US fallback below see that no active
                    // language is left.
                    usingResType = "";
                }
                PrefHelper.getInstance(getActivity()).removeHwrSupportLang(resType);
            }
        }

        Set<String> langCache = PrefHelper.getInstance(getActivity()).getHwrSupportLang();

        if(TextUtils.isEmpty(usingResType) && langCache.contains(HwrCore.ResourceType.en_US.toString())){
            PrefHelper.getInstance(getActivity()).setHwrUsingLang(HwrCore.ResourceType.en_US);
        }
    }

    /**
     * Maps a broadcast state to row state: 0 marks pending, 2 stores the percent, 3 marks
     * installing and starts the unzip, 4 deletes the temp download file. Any other state only
     * refreshes.
     */
    private void updateDownloadStatus(HwrCore.ResourceType type, int download_state, int per)
    {
        switch(download_state)
        {
            case 0: {
                // typeList.indexOf and the adapter's typeList.get cancel out, so the value is
                // stored at this type's ordinal even if rows were reordered.
                mAdapter.showPendingProgress(typeList.indexOf(type));
                break;
            }
            case 2: {
                mAdapter.setProgress(typeList.indexOf(type), per);
                break;
            }
            case 3: {
                mAdapter.showInstall(typeList.indexOf(type));
                unzip(type);
                break;
            }
            case 4: {
                removeResourceTempFile(type);
                break;
            }
        }
        refreshControlStatus();
    }

    /**
     * Returns the first type in enum order whose stored download ID equals id, or null when none
     * does; startDownload stores the same ID for every type, so several types can match.
     */
    private HwrCore.ResourceType getResourceTypeFromDownloadId(long id)
    {
        for(HwrCore.ResourceType resType : types) {
            if(PrefHelper.getInstance(getActivity()).getResourceDownloadID(resType) == id)
                return resType;
        }
        return null;
    }

    /**
     * Leaving edit mode re-runs checkLangPacks so deletions made during edit mode are reconciled
     * and a new active language is chosen. Entering only redraws, and getCount then limits the
     * list to installed packs.
     */
    public void changeEditMode() {
        if (editMode) {
            editMode = false;
            checkLangPacks();
            refreshControlStatus();
            edit.setText(R.string.edit);
        } else {
            editMode = true;
            refreshControlStatus();
            edit.setText(R.string.done);
        }
    }

    /**
     * The type at position is captured when the dialog is built, so a later reorder of typeList
     * does not change which pack is deleted.
     */
    private void showDeleteDialog(final int position) {
        // Delete goes through clearResource, which also re-runs checkLangPacks, so removing the
        // active pack falls back to en_US when it is installed.
        final HwrCore.ResourceType type = typeList.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_transcribe_delete_title)
                .setMessage(R.string.set_transcribe_delete_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearResource(type);
                        dialog.cancel();
                        refreshControlStatus();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    /**
     * Sets every stored download ID to -1, clears the supported set and the active language, and
     * deletes the whole resource root folder.
     */
    private void clearAllResources() {

        for(HwrCore.ResourceType resType : types) {
            PrefHelper.getInstance(getActivity()).setResourceDownloadID(resType, -1);
        }
        PrefHelper.getInstance(getActivity()).clearHwrSupportLang();
        PrefHelper.getInstance(getActivity()).setHwrUsingLang(null);

        FileUtils.deleteDir(HwrCore.getResourceRootPath(getActivity()));

        refreshControlStatus();
        CommonUtils.showToast(getActivity(), "개발자 모드 : Transcribe 리소스 초기화 ");
        devModeAttack = 0;
    }

    /**
     * Removes the unpacked folder, the zip and the temp file, so a later setup tap has to download
     * again.
     */
    private void clearResource(HwrCore.ResourceType type)
    {
        FileUtils.deleteDir(HwrCore.getResourcePath(getActivity(), type));

        FileUtils.deleteFile(HwrCore.getResourceZipPath(getActivity(), type));
        FileUtils.deleteFile(HwrCore.getResourceDownloadTempPath(getActivity(), type));

        PrefHelper.getInstance(getActivity()).removeHwrSupportLang(type);
        checkLangPacks();
        refreshControlStatus();
    }

    /**
     * android.R.id.home이외의 백버튼
     *
     * @return 처리 했으면 true, 처리 안했으면 false
     */
    public boolean doBackPressed() {
        // Exiting through changeEditMode also runs the pack check and the redraw, as a tap on the
        // edit button does.
        if (editMode) {
            changeEditMode();
            return true;
        }
        return false;
    }

    /**
     * Draws one row per typeList entry in one of three states (installed, downloading, ready to
     * set up); the row's state comes from the preferences, installingList and mProgress, not from
     * the string items.
     */
    private class LanguageListAdapter extends ArrayAdapter<String>
    {
        private class ViewHolder {
            public TextView Language;
            public TextView size;
            public Switch swch;
            public TextView percent;
            public ImageView btn_del;
            public ProgressBar progress;
            public TextView setup;
        }

        private static final int VT_FINISH = 0;
        private static final int VT_DOWNLOADING = 1;
        private static final int VT_READY = 2;

        /**
         * Sentinels placed above the 0 to 100 percent range, so they share mProgress with real
         * percents without clashing.
         */
        private static final int READY_INSTALL = 200;
        private static final int READY_PENDING = 300;

        /**
         * Indexed by enum ordinal, not by row position, so values stay with their type when
         * typeList is reordered. It is sized to the enum.
         */
        private int[] mProgress = new int[HwrCore.ResourceType.values().length];

        /**
         * Written by getResourceIdFromType just before each use; they hold the last looked-up
         * type's label and size.
         */
        private int resourceId = R.string.set_transcribe_english;
        private String fileSize = "0";

        public LanguageListAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public LanguageListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public LanguageListAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public int getCount() {
            // In edit mode only installed rows are counted; since refreshTypeList puts installed
            // types first, these are the first rows. Example: two installed packs give a count of
            // 2, so only positions 0 and 1 are drawn.
            if(editMode) {
                return getFinishCount();
            } else {
                return super.getCount();
            }
        }

        /**
         * @see {@link android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)}
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            super.getView(position, convertView, parent);
            final ViewHolder view;

            // Listeners are attached only when a row view is first inflated; recycled views keep
            // them, and only the tags change per position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_set_vo, parent, false);

                view = new ViewHolder();
                view.Language = (TextView) convertView.findViewById(R.id.vo_language);
                view.size = (TextView) convertView.findViewById(R.id.vo_size);
                view.swch = (Switch) convertView.findViewById(R.id.vo_switch);
                view.percent = (TextView) convertView.findViewById(R.id.vo_percent);
                view.progress = (ProgressBar) convertView.findViewById(R.id.vo_progress);
                view.btn_del = (ImageView) convertView.findViewById(R.id.vo_del);
                view.setup = (TextView) convertView.findViewById(R.id.vo_setup);

                view.setup.setOnClickListener(mClickListener);
                view.btn_del.setOnClickListener(mClickListener);
                view.swch.setOnCheckedChangeListener(mCheckListener);

                convertView.setTag(view);
            } else {
                view = (ViewHolder) convertView.getTag();
            }

            HwrCore.ResourceType type = typeList.get(position);
            // Must run before the two setText calls, which read the fields it sets.
            getResourceIdFromType(type);
            view.Language.setText(resourceId);
            view.size.setText(fileSize);
            view.Language.setTextColor(getResources().getColor(R.color.theme_default_text));

            switch(getItemViewType(position)) {
                case VT_FINISH:
                    setFinishView(view, position);
                    break;
                case VT_DOWNLOADING:
                    setDownloadingView(view, position);
                    break;
                case VT_READY:
                    setReadyView(view, position);
                    break;
            }

            return convertView;
        }

        private void setFinishView(ViewHolder view, int position) {
            view.setup.setVisibility(View.GONE);
            view.percent.setVisibility(View.GONE);
            view.progress.setVisibility(View.GONE);

            if (editMode) {
                getResourceIdFromType(typeList.get(position));
                view.Language.setText(resourceId);
                view.size.setText(fileSize);
                view.swch.setVisibility(View.GONE);
                view.btn_del.setVisibility(View.VISIBLE);
                view.btn_del.setTag(position);
                if(typeList.get(position).equals(HwrCore.ResourceType.en_US)) {     // 영어팩은 삭제 금지한다
                    view.btn_del.setVisibility(View.INVISIBLE);
                } else {
                    view.btn_del.setVisibility(View.VISIBLE);
                }
            } else {
                view.swch.setVisibility(View.VISIBLE);
                view.swch.setTag(position);
                view.btn_del.setVisibility(View.GONE);

                isUserChange = false;
                // The active language's switch is checked and disabled, so it cannot be turned off
                // directly; only choosing another language moves the selection.
                if (PrefHelper.getInstance(getActivity()).getHwrUsingLang().equals(typeList.get(position).toString())) {
                    view.swch.setChecked(true);
                    view.swch.setEnabled(false);
                } else {
                    view.swch.setChecked(false);
                    view.swch.setEnabled(true);
                }
                isUserChange = true;
            }
        }

        private void setDownloadingView(ViewHolder view, int position) {
            view.swch.setVisibility(View.GONE);
            view.setup.setVisibility(View.GONE);
            view.percent.setVisibility(View.VISIBLE);
            view.progress.setVisibility(View.VISIBLE);
            // From here position holds the type's ordinal, not the row index, to match how
            // mProgress is indexed.
            position = typeList.get(position).ordinal();
            // A new array holds zeros, so a downloading row with no broadcast yet shows 0%. Values
            // outside 0 to 100 other than the two sentinels, such as -1, leave the bar and text as
            // the recycled view had them.
            if(mProgress[position] >= 0 && mProgress[position] <= 100) {
                view.progress.setIndeterminate(false);
                view.progress.setProgress(mProgress[position]);
                view.percent.setText(mProgress[position] + "%");
            } else if(mProgress[position] == READY_INSTALL) {
                view.progress.setIndeterminate(true);
                view.percent.setText(R.string.set_transcribe_doing);
            } else if(mProgress[position] == READY_PENDING) {
                view.progress.setIndeterminate(true);
                view.percent.setText("");
            }
        }

        private void setReadyView(ViewHolder view, int position) {
            view.swch.setVisibility(View.GONE);
            view.progress.setVisibility(View.GONE);
            view.percent.setVisibility(View.GONE);
            view.setup.setVisibility(View.VISIBLE);
            // The setup button's tag is the row position, which mClickListener and
            // onRequestPermissionsResult use to find the type.
            view.setup.setTag(position);
            view.setup.setEnabled(true);
        }

        /**
         * item is a row position, turned into the type's ordinal before storing.
         */
        public void setProgress(int item, int progress) {
            mProgress[typeList.get(item).ordinal()] = progress;
        }

        public void showInstall(int position) {
            mProgress[typeList.get(position).ordinal()] = READY_INSTALL;
        }

        public void showPendingProgress(int position) {
            mProgress[typeList.get(position).ordinal()] = READY_PENDING;
        }

        @Override
        public int getItemViewType(int position) {

            // Order of checks: edit mode first, then installed, then a positive download ID or an
            // ongoing unzip, and otherwise ready. An installed type with a stale download ID still
            // shows as installed.
            Set<String> langCache = PrefHelper.getInstance(getActivity()).getHwrSupportLang();

            if(editMode)
                return VT_FINISH;

            if(langCache.contains(typeList.get(position).toString())) {
                return VT_FINISH;
            } else if (getDownloadID(typeList.get(position)) > 0 || installingList.contains(typeList.get(position))) {
                return VT_DOWNLOADING;
            }
            return VT_READY;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of VT_ constants so the list recycles views only within the
            // same row state.
            return 3;
        }

        /**
         * Counts installed types over the enum, which matches how many rows refreshTypeList places
         * first.
         */
        private int getFinishCount() {

            Set<String> langCache = PrefHelper.getInstance(getActivity()).getHwrSupportLang();

            int count = 0;

            for(HwrCore.ResourceType type : types) {
                if(langCache.contains(type.toString()))
                    count++;
            }

            return count;
        }

        /**
         * Sets resourceId and fileSize for the type instead of returning them; a type not listed
         * in the switch keeps the previous call's values.
         */
        private void getResourceIdFromType(HwrCore.ResourceType type) {

            switch(type) {
                case zh_CN :
                    resourceId = R.string.set_transcribe_chinese;
                    fileSize = "25MB";
                    break;
                case zh_TW :
                    resourceId = R.string.set_transcribe_taiwan;
                    fileSize = "25MB";
                    break;
                case cs_CZ :
                    resourceId = R.string.set_transcribe_czech;
                    fileSize = "7MB";
                    break;
                case da_DK :
                    resourceId = R.string.set_transcribe_danish;
                    fileSize = "7MB";
                    break;
                case nl_NL :
                    resourceId = R.string.set_transcribe_dutch;
                    fileSize = "8MB";
                    break;
                case en_US :
                    resourceId = R.string.set_transcribe_english;
                    fileSize = "8MB";
                    break;
                case et_EE :
                    resourceId = R.string.set_transcribe_estonian;
                    fileSize = "7MB";
                    break;
                case fi_FI :
                    resourceId = R.string.set_transcribe_finland;
                    fileSize = "7MB";
                    break;
                case fr_FR :
                    resourceId = R.string.set_transcribe_french;
                    fileSize = "8MB";
                    break;
                case de_DE :
                    resourceId = R.string.set_transcribe_german;
                    fileSize = "7MB";
                    break;
                case el_GR :
                    resourceId = R.string.set_transcribe_greek;
                    fileSize = "7MB";
                    break;
                case hu_HU :
                    resourceId = R.string.set_transcribe_hungarian;
                    fileSize = "5MB";
                    break;
                case id_ID :
                    resourceId = R.string.set_transcribe_indonesian;
                    fileSize = "6MB";
                    break;
                case ga_IE :
                    resourceId = R.string.set_transcribe_irish;
                    fileSize = "6MB";
                    break;
                case it_IT :
                    resourceId = R.string.set_transcribe_italian;
                    fileSize = "6MB";
                    break;
                case ja_JP :
                    resourceId = R.string.set_transcribe_japanese;
                    fileSize = "17MB";
                    break;
                case kk_KZ :
                    resourceId = R.string.set_transcribe_kazakh;
                    fileSize = "7MB";
                    break;
                case ko_KR :
                    resourceId = R.string.set_transcribe_korean;
                    fileSize = "16MB";
                    break;
                case lt_LT :
                    resourceId = R.string.set_transcribe_lithuanian;
                    fileSize = "6MB";
                    break;
                case ms_MY :
                    resourceId = R.string.set_transcribe_malay;
                    fileSize = "7MB";
                    break;
                case no_NO :
                    resourceId = R.string.set_transcribe_norwegian;
                    fileSize = "8MB";
                    break;
                case ceb_PH :
                    resourceId = R.string.set_transcribe_philippines_cebuano;
                    fileSize = "4MB";
                    break;
                case en_PH :
                    resourceId = R.string.set_transcribe_philippines_english;
                    fileSize = "8MB";
                    break;
                case fil_PH :
                    resourceId = R.string.set_transcribe_philippines_filipino;
                    fileSize = "8MB";
                    break;
                case pl_PL :
                    resourceId = R.string.set_transcribe_polish;
                    fileSize = "7MB";
                    break;
                case pt_PT :
                    resourceId = R.string.set_transcribe_portuguese;
                    fileSize = "7MB";
                    break;
                case ro_RO :
                    resourceId = R.string.set_transcribe_romanian;
                    fileSize = "6MB";
                    break;
                case ru_RU :
                    resourceId = R.string.set_transcribe_russian;
                    fileSize = "8MB";
                    break;
                case sl_SI :
                    resourceId = R.string.set_transcribe_slovenian;
                    fileSize = "8MB";
                    break;
                case es_ES :
                    resourceId = R.string.set_transcribe_spanish;
                    fileSize = "6MB";
                    break;
                case sv_SE :
                    resourceId = R.string.set_transcribe_swedish;
                    fileSize = "6MB";
                    break;
                case tr_TR :
                    resourceId = R.string.set_transcribe_turkish;
                    fileSize = "7MB";
                    break;
                case uk_UA :
                    resourceId = R.string.set_transcribe_ukrainian;
                    fileSize = "9MB";
                    break;
                case vi_VN :
                    resourceId = R.string.set_transcribe_vietnamese;
                    fileSize = "6MB";
                    break;
            }
        }
    }

    /**
     * Every change of pack or selection ends here: typeList is re-sorted before the adapter
     * redraws, so row positions match the new order.
     */
    void refreshControlStatus(){
        refreshTypeList();
        mAdapter.notifyDataSetChanged();
    }
}
