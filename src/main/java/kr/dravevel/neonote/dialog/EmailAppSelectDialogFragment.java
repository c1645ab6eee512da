package kr.dravevel.neonote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.EmailUtils;

/**
 * Lists installed email apps to pick from, or tells the user none is installed. The choice and the
 * close are reported to a listener.
 */
public class EmailAppSelectDialogFragment extends DialogFragment {

    /**
     * 콜백 리스너
     */
    private OnEmailAppSelectedListener mListener;

    /**
     * 이메일 앱 선택 화면을 보여주는 메소드
     * 
     * @param fm FragmentManager
     */
    public static void show( FragmentManager fm ) {
        // No target fragment and -1 as request code, so the listener lookup falls back to
        // mListener or the activity.
        show( fm, null, -1 );
    }

    /**
     * 이메일 앱 선택 화면을 보여주는 메소드
     * 
     * @param fm FragmentManager
     * @param requestCode 요청 ID
     * @param targetFragment 대상 Fragment
     */
    public static void show( FragmentManager fm, Fragment targetFragment, int requestCode ) {
        EmailAppSelectDialogFragment dlg = new EmailAppSelectDialogFragment();

        dlg.setTargetFragment( targetFragment, requestCode );

        FragmentTransaction trn = fm.beginTransaction();
        trn.add( dlg, "email_app_select_dlg" );
        // Commits even after the host has saved its state, so showing the dialog never throws
        // then.
        trn.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        // 앱안에 설치된 이메일 앱을 사용하여 dlg를 띄운다 (알고리즘이 바뀌면 이것도 바뀌어야 한다)
        List<ResolveInfo> emailList = EmailUtils.getEmailPackageList( getActivity() );
        // A null list and an empty list both lead to the no-app message.
        if ( emailList == null || emailList.size() == 0 ) {
            return buildNoEmailAppDlg();
        } else {
            return buildDefaultAppSelectDlg( emailList );
        }
    }

    /**
     * dialog를 만들어서 반환한다. 이메일 어플리케이션 선택 목록 부분
     * 
     * @param list 이메일 app 리스트
     */
    private Dialog buildDefaultAppSelectDlg( List<ResolveInfo> list ) {
        // adapter 생성 (dialog에 표시할 데이터들)
        final EmailAppAdapter adapter = new EmailAppAdapter( getActivity(), list );

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( R.string.set_email_account_title );
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // which is the row position in the adapter, so it maps straight to a ResolveInfo.
                final ResolveInfo ri = adapter.getItem(which);

                final OnEmailAppSelectedListener listener = getValidListener();
                if ( listener != null ) {
                    // The selection is reported before dismissal, so the listener gets
                    // onEmailAppSelected and then onEmailAppSelectDismiss.
                    listener.onEmailAppSelected( getTargetRequestCode(), ri );
                }

                dismissAllowingStateLoss();
            }
        } );
        builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dismissAllowingStateLoss();
            }
        } );

        // 취소 처리
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                dismissAllowingStateLoss();
            }
        } );

        // 뒤로 버튼으로 dlg를 닫을때 필요
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
                // Returns true for every key, so all keys are consumed here. Only Back closes the
                // dialog.
                if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    dismissAllowingStateLoss();
                }
                return true;
            }
        } );

        return builder.create();
    }

    /**
     * 이메일 어플리케이션이 설치되어 있지 않다는 dialog description
     * 
     * @return {@link Dialog} 대상 dlg
     */
    private Dialog buildNoEmailAppDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        // OK closes through the overridden dismiss methods of this class, so the listener is told.
        builder.setTitle( R.string.set_email_no_app_title ).setMessage( R.string.set_email_no_app_msg ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dismissAllowingStateLoss();
            }
        } ).setCancelable( true );

        return builder.create();
    }

    /**
     * The fragment sets itself as the dialog's cancel listener, in place of the builder's, so a
     * cancel (Back on the no-app dialog, a tap outside) closes here and the listener is told.
     */
    @Override
    public void onCancel( DialogInterface dialog ) {
        super.onCancel( dialog );
        dismissAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Every close made through this method reports to the listener, whatever the reason.
        final OnEmailAppSelectedListener listener = getValidListener();
        if ( listener != null ) {
            listener.onEmailAppSelectDismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();

        final OnEmailAppSelectedListener listener = getValidListener();
        if ( listener != null ) {
            listener.onEmailAppSelectDismiss();
        }
    }

    /**
     * 대상 리스너를 가져온다. 리스너 설정을 하지 않았다면 현재 이 프라그먼트를 추가한 {@link Fragment} 또는 {@link Activity}를 반환한다.
     * 
     * @return OnEmailAppSelectedListener 유효한 대상 리스너가 없다면 null 반환
     */
    private OnEmailAppSelectedListener getValidListener() {
        final OnEmailAppSelectedListener listener;

        // Lookup order is explicit listener, then target fragment, then activity. The tutorial
        // dialogs check the activity first.
        if ( mListener != null )
            listener = mListener;
        else if ( getTargetFragment() instanceof OnEmailAppSelectedListener )
            listener = (OnEmailAppSelectedListener) getTargetFragment();
        else if ( getActivity() instanceof OnEmailAppSelectedListener )
            listener = (OnEmailAppSelectedListener) getActivity();
        else
            listener = null;

        return listener;
    }

    /**
     * 콜백 리스너 지정. 만일 이 메소드 콜이 없다면 이 {@link DialogFragment}가 추가된 대상 {@link Fragment} , {@link Activity} 를 차례로 찾아서 그것이 존재한다면 그 안에서 리스너를 설정한다. 존재하지 않는다면
     * 콜백이 없다.
     * 
     * @param listener 처리 리스너
     */
    public void setOnEmailAppSelectedListener( OnEmailAppSelectedListener listener ) {
        mListener = listener;
    }

    /**
     * 이메일 앱 선택 adapter
     */
    private static class EmailAppAdapter extends ArrayAdapter<ResolveInfo> {

        public EmailAppAdapter( Context context, List<ResolveInfo> objects ) {
            // Resource id 0 is never used, because getView inflates its own row layout.
            super( context, 0, objects );
        }

        public EmailAppAdapter( Context context, ResolveInfo[] objects ) {
            super( context, 0, objects );
        }

        public EmailAppAdapter( Context context ) {
            super( context, 0 );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // 초기화
            final View view;

            // 생성해서 넣어준다
            if ( convertView == null ) {
                // Rows are recycled: a given convertView is refilled rather than inflated again.
                view = LayoutInflater.from( getContext() ).inflate( R.layout.item_select_email, parent, false );
            } else {
                view = convertView;
            }

            // layout 가져오기
            final ImageView icon = (ImageView) view.findViewById( R.id.email_icon );
            final TextView mLabel = (TextView) view.findViewById( R.id.email_label );
            final TextView mAccount = (TextView) view.findViewById( R.id.email_account );

            // 해당하는 대상 item 가져오기
            final ResolveInfo resolveInfo = getItem( position );

            // NOTE
            // 여기서 한꺼번에 불러올 경우 비효율적이므로 background thread에서 불러오고 ui thread에서 화면을 갱신해야 할 수 있다.
            final String label = resolveInfo.loadLabel( getContext().getPackageManager() ).toString();
            final Drawable iconDrawable = resolveInfo.loadIcon( getContext().getPackageManager() );

            // The list must not be null. An empty list leaves the account line blank, and two
            // names show as "first, second".
            final ArrayList<String> accountList = EmailUtils.getPackageAccountNames( getContext(), resolveInfo.activityInfo.packageName );
            final String accountNames = TextUtils.join( ", ", accountList.toArray( new String[accountList.size()] ) );

            // UI update
            mLabel.setText( label );
            icon.setImageDrawable( iconDrawable );
            mAccount.setText( accountNames );

            //한줄로 보여지도록 설정
            mAccount.setEllipsize(TextUtils.TruncateAt.END);
            // A long account list is cut with an ellipsis at the end so it stays on one line.
            mAccount.setSingleLine();

            return view;
        }

    }

    /**
     * 이메일 앱 선택 화면에서의 콜백 처리
     */
    public interface OnEmailAppSelectedListener {

        /**
         * 이메일 app 선택시 호출되는 콜백 메소드
         * 
         * @param requestCode 이메일 app을 선택한 dialog의 requestCode
         * @param resolveInfo 선택된 이메일 app의 {@link ResolveInfo}
         */
        void onEmailAppSelected( int requestCode, ResolveInfo resolveInfo );

        /**
         * 이메일 app 선택 dialog 가 닫히면 호출된다.
         */
        void onEmailAppSelectDismiss();
    }

}
