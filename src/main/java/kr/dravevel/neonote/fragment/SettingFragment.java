/*
 * Builds the main settings menu, where each row either opens a sub-screen fragment into the
 * settings frame on the back stack or starts another activity. Row labels and visibility come from
 * several sources kept in step. Pen registration and email accounts refresh in updateUI, on resume
 * and whenever the back stack empties. The transcribe row follows the stored OCR-user flag and
 * connection broadcasts, and the Franklin alarm row follows a CursorLoader over notebooks of
 * Franklin types. A long-lived receiver closes the transcribe sub-screen when OCR use is turned
 * off, and the rendering thumbnail is hidden while this page is visible and restored afterwards.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.IntroActivity;
import kr.dravevel.neonote.app.NoticeActivity;
import kr.dravevel.neonote.diary.AlarmSetter;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.EmailUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * 설정 화면
 */
public class SettingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>  {

    /**
     * Request codes that let onRequestPermissionsResult tell the account-permission result apart
     * from the storage-permission result for transcription.
     */
    public static final int REQ_ACCOUNT_PERMISSION = 32;
    public static final int REQ_EXTERNAL_TRANSCRIBE_PERMISSION = 33;
    public Tracker mTracker;

    private LinearLayout noticeMenu;
    private View noticeLine;
    private LinearLayout authMenu;
    private LinearLayout autosaveMenu;
    private LinearLayout backupMenu, penManagerMenu;
    private TextView tv_copyright;
    private View franklinLine;

    private BroadcastReceiver ocrUseReceiver;
    /**
     * Whether the rendering thumbnail was showing when this page became visible, so that it is
     * shown again only if this page hid it.
     */
    private boolean mRenderingThumbShown = false;

    private LinearLayout transcribeMenu;
    private View transcribeLine;
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) { // 이 페이지가 보여지기 시작할때
            // Read before hiding, so the state from before this page appeared is captured.
            mRenderingThumbShown = ServiceBindingHelper.isRenderingThumbShown();
            ServiceBindingHelper.hideRenderingThumb();
            // Re-evaluated each time the page is shown, because the OCR-user flag can change while
            // the page is away.
            updateTranscribeUI(PrefHelper.getInstance( getActivity() ).getOCRUser());

        } else {

            if (mRenderingThumbShown) {
                ServiceBindingHelper.showRenderingThumb();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Registered in onCreate and unregistered in onDestroy, unlike the connection receiver, so
        // it keeps listening while this fragment is paused behind a sub-screen.
        ocrUseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change")) {
                    // Acts only when OCR use is now off and the transcribe sub-screen is on the
                    // back stack. That screen runs its own back handling first and is then
                    // removed.
                    if (!PrefHelper.getInstance(getActivity()).getOCRUser()) {
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            if (getActivity().getSupportFragmentManager().findFragmentByTag("setting_transcribe") != null) {
                                SettingTranscribeFragment fragment = (SettingTranscribeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_transcribe");
                                fragment.doBackPressed();

                                try {
                                    // commitAllowingStateLoss avoids a throw when this runs after
                                    // the activity has saved its state; any other failure is only
                                    // logged.
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change");

        getActivity().registerReceiver(ocrUseReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_setting_main, container, false);

        setMainPage(v);
        ServiceBindingHelper.hideRenderingThumb();

        //백스택에 있는 프래그먼트들이 다 날라간 경우 UI 업데이트
        mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // getFragmentManager can return null once the fragment is detached, hence the
                // check.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    int count = fm.getBackStackEntryCount();

                    // Zero entries means every sub-screen has been popped and the menu is showing
                    // again, so the pen and email summaries are refreshed for whatever the
                    // sub-screens changed.
                    if (count == 0) {
                        updateUI();
                    }
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(mBackStackListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Removed here because onCreateView adds a new listener each time the view is rebuilt;
        // keeping old ones would stack duplicates that reach into a discarded view.
        if (mBackStackListener != null && getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
            mBackStackListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Franklin notebooks decide whether the planner alarm row shows.
        getLoaderManager().initLoader(0, null, this);
    }

    private boolean mTryingDriveConnect = false;
    private GoogleApiClient mGClient = null;

    private void setMainPage(View v) {
        tv_pen = (TextView) v.findViewById(R.id.setting_pen_textView);
        penManagerMenu = (LinearLayout) v.findViewById(R.id.setting_pen_manager_menu);
        tv_email = (TextView) v.findViewById(R.id.setting_email_sum);

        appMenu = (LinearLayout) v.findViewById(R.id.setting_app);
        tv_app = (TextView) v.findViewById(R.id.setting_app_ver);
        iv_app = (ImageView) v.findViewById(R.id.setting_app_arrow);
        franklinMenu = (LinearLayout) v.findViewById(R.id.setting_franklin);
        franklinLine = v.findViewById(R.id.setting_franklin_line);

        transcribeMenu = (LinearLayout) v.findViewById(R.id.setting_transcribe);
        transcribeLine = v.findViewById(R.id.setting_transcribe_line);

        noticeMenu = (LinearLayout) v.findViewById(R.id.setting_notice);
        noticeLine = v.findViewById(R.id.setting_notice_bar);
        tv_copyright = (TextView) v.findViewById(R.id.setting_copyright);
        authMenu = (LinearLayout) v.findViewById(R.id.setting_auth);
        autosaveMenu = (LinearLayout) v.findViewById(R.id.setting_auto_save);
        backupMenu = (LinearLayout) v.findViewById(R.id.setting_backup_restore);

        franklinMenu.setOnClickListener(mClickListener);

        v.findViewById(R.id.setting_pen).setOnClickListener(mClickListener);
        v.findViewById(R.id.setting_email).setOnClickListener(mClickListener);
        transcribeMenu.setOnClickListener(mClickListener);
        v.findViewById(R.id.setting_share).setOnClickListener(mClickListener);
        v.findViewById(R.id.setting_customer_support).setOnClickListener(mClickListener);
        authMenu.setOnClickListener(mClickListener);
        autosaveMenu.setOnClickListener(mClickListener);
        backupMenu.setOnClickListener(mClickListener);
        penManagerMenu.setOnClickListener(mClickListener);

        noticeMenu.setVisibility(View.VISIBLE);
        noticeLine.setVisibility(View.VISIBLE);
        tv_copyright.setVisibility(View.GONE);
        noticeMenu.setOnClickListener(mClickListener);

        appMenu.setClickable(true);
        appMenu.setEnabled(true);
        appMenu.setOnClickListener(mClickListener);
        iv_app.setVisibility(View.VISIBLE);
        tv_app.setVisibility(View.GONE);

        // Initial visibility comes from the stored OCR-user flag. Later changes arrive through
        // setUserVisibleHint, onResume and the connection receiver.
        updateTranscribeUI(PrefHelper.getInstance( getActivity() ).getOCRUser());
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.setting_franklin:
                    showFragment(new SettingAlarmFragment(), "setting_alarm");
                    break;

                case R.id.setting_pen:
                    // Without a registered pen, the row starts IntroActivity instead of opening a
                    // sub-screen.
                    if (isRegistedPen()) {
                        showFragment(new SettingPenInfoFragment(), SettingPenInfoFragment.TAG);
                    } else {
                        IntroActivity.startIntroActivity(getActivity());
                    }
                    break;

                case R.id.setting_email:
                    showFragment(new SettingEmailFragment(), "setting_email");
                    break;

                case R.id.setting_transcribe:
                    // Runtime permissions exist from API 23; below that, the storage permission is
                    // granted at install and the screen opens directly. When the permission is
                    // denied, the screen is opened later from onRequestPermissionsResult once it
                    // is granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ArrayList<String> permissions = new ArrayList<>();
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            requestPermissions(permissions.toArray(new String[permissions.size()]), REQ_EXTERNAL_TRANSCRIBE_PERMISSION);
                        } else {
                            showFragment(new SettingTranscribeFragment(), "setting_transcribe");
                        }
                    } else {
                        showFragment(new SettingTranscribeFragment(), "setting_transcribe");
                    }
                    break;

                case R.id.setting_share:
                    showFragment(new SettingShareFragment(), "setting_share");
                    break;

                case R.id.setting_customer_support:
                    showFragment(new SettingSupportFragment(), "setting_support");
                    break;

                case R.id.setting_auth:
                    showFragment(new SettingAuthCenterFragment(), "setting_Auth");
                    break;

                case R.id.setting_auto_save:
                    showFragment(new SettingAutoSaveFragment(), "setting_autosave");
                    break;

                case R.id.setting_backup_restore:
                    showFragment(new SettingBackupRestoreFragment(), "setting_backup");
                    break;

                case R.id.setting_pen_manager_menu:
                    showFragment(new SettingPenManagerFragment(), SettingPenManagerFragment.TAG);
                    break;

                case R.id.setting_notice:

                    intent = new Intent( getActivity() , NoticeActivity.class);
                    startActivity(intent);

                    break;

                case R.id.setting_app:
                    showFragment(new SettingAppInfoFragment(), "setting_appInfo");
                    break;
            }
        }
    };

    /**
     * Each sub-screen replaces the content of setting_frame and is pushed under the same
     * back-stack name, so Back returns to this menu. The new screen slides in from the bottom and
     * slides out on pop. commitAllowingStateLoss lets a tap that lands after state save still
     * commit, but the transaction is not kept if the state is restored.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
        ft.replace(R.id.setting_frame, fragment, tag);
        ft.addToBackStack("setting_main");
        ft.commitAllowingStateLoss();
    }

    BroadcastReceiver mReceiverStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("kr.dravevel.neonote.broadcast.action.connection".equals(action)) {
                // A missing extra defaults to 2, so such an intent also refreshes the row; any
                // other status leaves the transcribe row as it is.
                int status = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 2);
                if (status == 2) {
                    updateTranscribeUI( PrefHelper.getInstance( getActivity() ).getOCRUser() );
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // 1. 뉴노트 서비스 연결 상태 변경 시
        IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
        // Registered here and unregistered in onPause, so connection changes update the row only
        // while the fragment is resumed.
        getActivity().registerReceiver(mReceiverStateChange, filter);
        if (mTryingDriveConnect && mGClient != null) {
            mGClient.connect();
            mTryingDriveConnect = false;
        }
        // Resume refreshes the pen and email summaries in case they changed while another activity
        // was in front.
        updateUI();

        updateTranscribeUI( PrefHelper.getInstance( getActivity() ).getOCRUser() );
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiverStateChange);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGClient != null && mGClient.isConnected()) {
            mGClient.disconnect();
        }

        // Matches the registration in onCreate, so the OCR receiver lives exactly as long as the
        // fragment instance.
        getActivity().unregisterReceiver( ocrUseReceiver );
    }
    TextView tv_pen, tv_email, tv_app;
    ImageView iv_app;

    LinearLayout franklinMenu, appMenu;

    private void updateUI() {
        // Views are null before onCreateView, and the back-stack listener can call this at any
        // time, hence the checks.
        if (tv_pen != null) {
            if (isRegistedPen()) {
                tv_pen.setText( getResources().getString( R.string.set_pen_info ) );
            } else {
                tv_pen.setText( getResources().getString( R.string.set_add_pen ) );
            }
        }
        if (tv_email != null) {
            tv_email.setText( getEmailFrom() );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted account permission only refreshes the email summary; a denial leaves it
        // unchanged.
        if (requestCode == REQ_ACCOUNT_PERMISSION) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tv_email.setText(getEmailFrom());
            }
        } else if (requestCode == REQ_EXTERNAL_TRANSCRIBE_PERMISSION) {
            // A granted storage permission opens the transcribe screen the tap asked for; a denial
            // shows a toast instead.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showFragment(new SettingTranscribeFragment(), "setting_transcribe");
            } else {
                CommonUtils.showLongToast(getActivity(), R.string.permission_transcribe_external);
            }
        }
    }

    /**
     * True when NoteStore returns any pen info, and false when it returns null.
     */
    private Boolean isRegistedPen() {
        // 이미 펜이 등록되어 있는 경우 true
        return NoteStore.Pens.getPenInfo(getContext().getContentResolver()) != null;
    }

    private String getEmailFrom() {

        // With no chosen mail app the summary is empty. Otherwise the app's account names are
        // joined with commas, so two accounts "alpha" and "beta" give "alpha, beta".
        String emailPackageName = PrefHelper.getInstance(getActivity()).getEmailPackageName();
        if (TextUtils.isEmpty(emailPackageName)) {
            return "";
        }

        String accountNames = TextUtils.join(", ", EmailUtils.getPackageAccountNames(getActivity(), emailPackageName).toArray(new String[0]));

        return accountNames;
    }

    private void updateFranklinUI(Cursor c) {
        // Any notebook of a Franklin type shows the alarm row and its divider and checks for a
        // first alarm; a null or empty cursor hides both.
        if (c != null && c.getCount() > 0) {
            franklinMenu.setVisibility(View.VISIBLE);
            franklinLine.setVisibility(View.VISIBLE);

            setFirstAlarm();

        } else {
            franklinMenu.setVisibility(View.GONE);
            franklinLine.setVisibility(View.GONE);
        }
    }

    private void updateTranscribeUI(boolean isAuthorized) {
        // The null checks cover calls from setUserVisibleHint or a broadcast that arrive before
        // the view exists.
        if (transcribeMenu != null && transcribeLine != null) {
            if (isAuthorized) {
                transcribeMenu.setVisibility(View.VISIBLE);
                transcribeLine.setVisibility(View.VISIBLE);
            } else {
                transcribeMenu.setVisibility(View.GONE);
                transcribeLine.setVisibility(View.GONE);
            }
        }
    }

    private void setFirstAlarm() {
        // Runs on every non-empty load result, so it schedules only while the stored hour is still
        // 25.
        int hour = PrefHelper.getInstance(getActivity()).getFranklinHour();

        // 알람이 아직 설정되지 않은 경우 기본값 8:00으로 설정
        if (hour == 25) {
            AlarmSetter.setAlarm(getActivity(), 8, 0);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = NoteStore.Notebooks.getContentUri();
        // Types from PageSizeProvider are merged, in the returned list itself, with the constant
        // Franklin types, skipping duplicates; for example, [1, 2] plus [2, 3] gives [1, 2, 3].
        ArrayList<Integer> franklinTypes = PageSizeProvider.getInstance().getFranklinNoteList();

        Integer[] noteTypes = Constants.NoteInfo.getFranklinNoteTypes();
        for (Integer noteType : noteTypes) {
            int type = (int)noteType;
            if (!franklinTypes.contains(type)) {
                franklinTypes.add(type);
            }
        }
        NLog.d("FranklinNoteTypes = " + franklinTypes.toString());

        // The IN clause is built by NoteStore.makeWhereInPlaceHolders from the merged list and is
        // passed with no selection arguments, projection or sort order.
        String selection = "_type IN (" + NoteStore.makeWhereInPlaceHolders(franklinTypes.toArray(new Integer[franklinTypes.size()])) + ")";
        return new CursorLoader(getActivity(), uri, null, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load result goes straight to updateFranklinUI, which decides the alarm row from the
        // row count.
        updateFranklinUI(data);
    }

    /**
     * Nothing to release: updateFranklinUI reads only the cursor's count and keeps no reference to
     * it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
