/*
 * Builds a grid of the activities that can handle a send intent for one file type, logs the user's
 * pick to the analytics tracker, and passes it back through OnShareAppSelectedListener. onCreate
 * resolves the listener and request code. It then turns the share_type argument into an
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent with a MIME type and a tracker action name.
 * onCreateDialog queries the package manager with that intent to fill the adapter, so it depends
 * on onCreate having built the intent. A tap on a cell goes to doShare, which sends one analytics
 * event, calls the listener and closes the dialog.
 */
package kr.dravevel.neonote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.ServiceBindingHelper;

public class ShareDialogFragment extends DialogFragment implements Constants.Share {

    /**
     * Request code returned with the selection. It comes from the target fragment or, for an
     * activity host, from the request_code argument.
     */
    private int mReqCode = -1;
    private OnShareAppSelectedListener mListener = null;

    private Intent mSendIntent;
    /**
     * Analytics action name chosen from the share type in onCreate.
     */
    private String trackerAction = "";

    private GridView mGridView;
    private ShareAppAdapter mAdapter;

    /**
     * For an activity host: with no target fragment, the request code travels in the arguments
     * bundle.
     */
    public static void showShareAppsDlg(FragmentManager fragManager, int shareType, boolean multiple, int reqCode) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle args = new Bundle();
        args.putInt("request_code", reqCode);
        args.putBoolean("multiple", multiple);
        args.putInt("share_type", shareType);
        fragment.setArguments(args);

        FragmentTransaction ft = fragManager.beginTransaction();
        ft.add(fragment, "ShareDialogFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * For a fragment host: the request code is stored with setTargetFragment and read back through
     * getTargetRequestCode, so no request_code argument is written.
     */
    public static void showShareAppsDlg(FragmentManager fragManager, int shareType, boolean multiple, Fragment target, int requestCode) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("multiple", multiple);
        args.putInt("share_type", shareType);
        fragment.setTargetFragment(target, requestCode);
        fragment.setArguments(args);

        FragmentTransaction ft = fragManager.beginTransaction();
        ft.add(fragment, "ShareDialogFragment");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The target fragment wins over the activity. If neither implements the listener, the
        // dialog fails at creation rather than on a later tap.
        if (getTargetFragment() instanceof ShareDialogFragment.OnShareAppSelectedListener) {
            mListener = (ShareDialogFragment.OnShareAppSelectedListener) getTargetFragment();
            mReqCode = getTargetRequestCode();
        } else if (getActivity() instanceof ShareDialogFragment.OnShareAppSelectedListener) {
            mListener = (ShareDialogFragment.OnShareAppSelectedListener) getActivity();
            // Relies on the arguments bundle, which both show methods set.
            mReqCode = getArguments().getInt("request_code");
        } else {
            throw new RuntimeException("Activity or Fragment must implement OnShareAppSelectedListener for ShareDialogFragment");
        }

        int shareType = getArguments().getInt("share_type");
        mSendIntent = new Intent();
        boolean isMultiple = getArguments().getBoolean("multiple", false);
        // The multiple flag selects ACTION_SEND_MULTIPLE, which can resolve to a different set of
        // apps than ACTION_SEND for the same MIME type.
        if (isMultiple) {
            mSendIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
        } else {
            mSendIntent.setAction(android.content.Intent.ACTION_SEND);
        }

        // Each share type is a single bit value that maps to one MIME type and one tracker action;
        // for example, 4 gives text/plain and Share_Txt. Any other value throws, including a
        // combined one such as 6.
        switch (shareType) {
            case 1:
                trackerAction = "Share_Img";
                mSendIntent.setType("image/png");
                break;
            case 2:
                trackerAction = "Share_Pdf";
                mSendIntent.setType("application/pdf");
                break;
            case 4:
                trackerAction = "Share_Txt";
                mSendIntent.setType("text/plain");
                break;
            case 8:
                trackerAction = "Share_Svg";
                mSendIntent.setType("image/svg+xml");
                break;
            case 16:
                trackerAction = "Share_Docx";
                mSendIntent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                break;
            case 32:
                trackerAction = "Share_Pptx";
                mSendIntent.setType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
                break;
            default:
                throw new RuntimeException("Unknown share type: " + shareType);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before the grid gets its adapter, since it creates mAdapter.
        initAppList();

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_app, null);

        mGridView = (GridView)view.findViewById(R.id.gridview);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // No title or buttons: the only way to choose is a grid tap. Back or an outside touch
        // closes the dialog without calling the listener.
        AlertDialog dlg = builder.create();

        return dlg;
    }

    private void doShare(int position) {
        ResolveInfo appInfo = mAdapter.getItem(position);
        Fragment targetFragment = getTargetFragment();

        // Tracking label
        String trackingLabel = "";
        // The label is built as host;app;device. The host part is the target fragment's class name
        // if there is one, otherwise the activity's, for example a fragment name followed by a
        // package name and then the connected device.
        if (targetFragment != null) {
            trackingLabel += targetFragment.getClass().getSimpleName();
        }
        else if (getActivity() != null) {
            trackingLabel += getActivity().getClass().getSimpleName();
        }
        trackingLabel += ";";

        // Falls back to the app's display label when the entry has no activity package name.
        if (appInfo.activityInfo != null && appInfo.activityInfo.packageName != null) {
            trackingLabel += appInfo.activityInfo.packageName + ";";
        }
        else {
            trackingLabel += appInfo.loadLabel(getActivity().getPackageManager()) + ";";
        }

        // device info
        if (ServiceBindingHelper.isDeviceConnected()) {
            trackingLabel += ServiceBindingHelper.getConnectedDevice();
        }

        // Send
        Tracker tracker = NeoNoteApplication.getDefaultTracker();
        // Tracking is skipped when no tracker is available, but the share still goes through.
        if (tracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            Tracker t = tracker;
            eventBuilder.setCategory("Share");
            eventBuilder.setAction(trackerAction);
            eventBuilder.setLabel(trackingLabel);
            t.send(eventBuilder.build());
        }

        // mListener is non-null here because onCreate throws when no listener is found.
        mListener.onSharedAppSelected(mReqCode, appInfo);

        // Closes only after the listener has received the selection.
        dismissAllowingStateLoss();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            doShare(position);
        }
    };

    private void initAppList() {
        // Flags 0 returns every matching activity, not only those in the default category. An
        // empty result leaves an empty grid and no notice is shown.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(mSendIntent, 0);
        mAdapter = new ShareAppAdapter(getActivity());

        mAdapter.addAll(list);
    }

    /**
     * Same cell layout as the email picker, but without selection highlighting.
     */
    private class ShareAppAdapter extends ArrayAdapter<ResolveInfo> {


		public ShareAppAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_share_app, parent, false);
                holder = new ViewHolder();
                holder.labelView = (TextView) convertView.findViewById(R.id.app_label);
                holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ResolveInfo info = getItem(position);

            holder.labelView.setText(info.loadLabel(getContext().getPackageManager()));
            Drawable icon = info.loadIcon(getContext().getPackageManager());
            holder.iconView.setImageDrawable(icon);

            return convertView;
        }

        private class ViewHolder {
            public TextView labelView;
            public ImageView iconView;
        }
    }

    public interface OnShareAppSelectedListener {
        public void onSharedAppSelected(int reqCode, ResolveInfo item);
    }
}
