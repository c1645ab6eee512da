/*
 * Shows the app's version name and a switch that registers or unregisters push notifications
 * through PushManager. On API 23 and later, a toggle first checks READ_PHONE_STATE. When that
 * permission is denied, the fragment requests it using one of two request codes that record the
 * wanted state, and onRequestPermissionsResult either finishes the change or flips the switch
 * back. registPush does the actual work and saves the preference only when PushManager starts up.
 * Each failure path calls revertPushSwitch so the switch shows the state actually in effect.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pushwoosh.PushManager;

import java.util.ArrayList;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.util.PrefHelper;

public class SettingAppInfoFragment extends Fragment {

    private Switch pushSwitch;
    private PushManager mPushManager;
    public Tracker mTracker;
    /**
     * The two codes tell onRequestPermissionsResult whether the pending request was for turning
     * push on or off.
     */
    private static final int REQ_PUSH_ON_PERMISSION = 240;
    private static final int REQ_PUSH_OFF_PERMISSION = 241;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The tracker is fetched here, and a screen view is sent each time the fragment attaches.
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingAppInfoFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((BaseActivity)getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity)getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_setting_app, container, false);

        init(rootView);

        return rootView;
    }

    private void init(View v) {
        // appver
        TextView tvAppVer = (TextView) v.findViewById(R.id.setting_app_ver);
        pushSwitch = (Switch) v.findViewById(R.id.set_push_switch);

        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // Shown with a "v" prefix, so versionName 1.2.3 displays as "v1.2.3".
            tvAppVer.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("setting", "get appVer fail");

            // Fallback text when the package lookup throws.
            tvAppVer.setText("v0.00");
        }

        // setChecked runs before the listener is attached, so restoring the saved state does not
        // start a registration.
        pushSwitch.setChecked(PrefHelper.getInstance(getActivity()).getPushIsUse());
        pushSwitch.setOnCheckedChangeListener(mCheckListener);
    }

    CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChanged) {

            if( view.getId() == R.id.set_push_switch ){
                // isChanged holds the switch's new checked state, so true means push should be
                // turned on.
                setPushSwitch(isChanged);
            }
        }
    };

    /**
     * Restores the switch state without triggering the check listener again.
     */
    private void revertPushSwitch(boolean checked) {
        // Detaching mCheckListener keeps setChecked from starting another setPushSwitch; it is
        // reattached so later taps are still handled.
        pushSwitch.setOnCheckedChangeListener(null);
        pushSwitch.setChecked(checked);
        pushSwitch.setOnCheckedChangeListener(mCheckListener);
    }

    private void setPushSwitch(boolean isChanged) {

        // Below API 23 there is no runtime permission check, so registration runs directly.
        if ( Build.VERSION.SDK_INT >= 23 ) {
            int permissionResult = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE);
            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE);
            if( permissionResult == PackageManager.PERMISSION_DENIED ){
                ArrayList<String> permission = new ArrayList<>();
                permission.add(Manifest.permission.READ_PHONE_STATE);
                // Example: turning the switch on while the permission is denied sends code 240;
                // turning it off sends 241.
                int req = isChanged ? REQ_PUSH_ON_PERMISSION : REQ_PUSH_OFF_PERMISSION;
                // This uses the fragment's requestPermissions, so the result is delivered to this
                // fragment's onRequestPermissionsResult.
                requestPermissions((String[]) permission.toArray(new String[permission.size()]),
                        req);
            }else{
                registPush(isChanged);
            }
        }else{
            registPush(isChanged);
        }

    }

    private void registPush(boolean isChanged) {
        mPushManager = PushManager.getInstance(getActivity());
        try {
            // Any exception from startup ends the change: the switch goes back to the opposite of
            // the requested state, and the preference is not written.
            mPushManager.onStartup(getActivity());
        } catch (Exception e) {
            if (isChanged) {
                revertPushSwitch(false);
            } else {
                revertPushSwitch(true);
            }
            e.printStackTrace();
            return;
        }

        if (isChanged) {
            mPushManager.registerForPushNotifications();
        } else {
            mPushManager.unregisterForPushNotifications();
        }

        // Reached only after startup succeeded and the register or unregister call returned, so
        // the stored flag follows the request.
        PrefHelper.getInstance(getActivity()).setPushIsUse(isChanged);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if( requestCode == REQ_PUSH_ON_PERMISSION ){
            // An empty grantResults, as from a cancelled request, counts as a denial and reverts
            // the switch.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                registPush(true);
            }else{
                revertPushSwitch(false);
            }
        }else if( requestCode == REQ_PUSH_OFF_PERMISSION ){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                registPush(false);
            }else{
                revertPushSwitch(true);
            }
        }
    }
}
