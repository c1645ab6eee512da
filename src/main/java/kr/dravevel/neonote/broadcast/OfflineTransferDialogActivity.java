/*
 * Shows a horizontal progress dialog while notes stored on the pen are transferred, driven by two
 * broadcast receivers registered in onCreate and unregistered in onDestroy. The offline-data
 * receiver moves the progress bar and counts finished or failed notes against the total from the
 * launching intent. Once the count passes that total, it hides the progress dialog and calls
 * showOfflineFinishDialog. The connection receiver ends the activity when the pen disconnects, and
 * the screen is kept on from onCreate until onDestroy.
 */
package kr.dravevel.neonote.broadcast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

@Deprecated
public class OfflineTransferDialogActivity extends FragmentActivity{
	
	
	
	/**
	 * Total notes to transfer, from the launching intent; reset to 0 once the finish dialog has
	 * been shown, so later end events cannot show it again.
	 */
	private int notesSize = 0;
	/**
	 * Last progress value set by an in-progress event, used to top the bar up to 100 at a note's
	 * end.
	 */
	private int lastProgress = 0;
	/**
	 * One-based number of the note being transferred, shown as noteCount/notesSize.
	 */
	private int noteCount = 1;
	/**
	 * Set by any failed note and never cleared, so a single failure makes the whole transfer count
	 * as failed in the finish dialog.
	 */
	private boolean offlineDataFail = false;
	
	private ProgressDialog offlineDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NLog.d("offlineDialog onCreate");
		IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.offline_data");
		registerReceiver(mReceiverPenDataTransfer,filter);
		
		IntentFilter filter2 = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
		registerReceiver(mReceiverConnectionChange,filter2);
		
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			notesSize = bundle.getInt("kr.dravevel.neonote.broadcast.extra.offline_count", 0);
		}
		if(!ServiceBindingHelper.isDeviceConnected()|notesSize==0){//펜과 접속이 끊겼거나 전송할 노트가 없으면
				finish();
		}
		
		offlineDialog = new ProgressDialog(this);
		offlineDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		offlineDialog.setMessage(getResources().getString(R.string.d_pen_data_transfer));
		// Not cancelable, so the dialog only goes away through the receivers or finish.
		offlineDialog.setCancelable(false);
		offlineDialog.setProgressNumberFormat(noteCount+"/"+notesSize);
		offlineDialog.show();
		
	}
    private BroadcastReceiver mReceiverPenDataTransfer = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if("kr.dravevel.neonote.broadcast.action.offline_data".equals(intent.getAction()))
			{
				
				int notebookType = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -1);
				int status = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.offline_result", -1);
				int OffLineDATA = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.offline_progress", 0);
				
				NLog.d("OfflineDialog notebookType " + notebookType + " OffLineDATA "+OffLineDATA +"status= "+status);
				
				// A new note resets lastProgress and reshows the dialog if it was hidden.
				if(status == 49){ //시작
					if(!offlineDialog.isShowing())
						offlineDialog.show();
					lastProgress = 0;
				} else if (status == 51){ // 끝
					if(lastProgress!= 100)
						offlineDialog.setProgress(100);
					
					noteCount ++;
					// Example with notesSize 2: the first end raises noteCount from 1 to 2, and 2
					// < 2 is false, so the label becomes 2/2. The second end raises it to 3, 2 < 3
					// is true, and the finish dialog is shown.
					if(notesSize != 0 && notesSize<noteCount){
						if(offlineDialog.isShowing()) offlineDialog.hide();
						
						OfflineTransferDialogActivity.this.showOfflineFinishDialog(!offlineDataFail);
						notesSize = 0;
					} else offlineDialog.setProgressNumberFormat(noteCount+"/"+notesSize);
				} else if (status == 52){
					// Status 52 counts the note as done, like an end event, but marks the transfer
					// as failed.
					offlineDataFail = true;
					noteCount++;
					if(notesSize != 0 && notesSize<noteCount){
						if(offlineDialog.isShowing()) offlineDialog.hide();
						OfflineTransferDialogActivity.this.showOfflineFinishDialog(!offlineDataFail);
						notesSize = 0;
					}else offlineDialog.setProgressNumberFormat(noteCount+"/"+notesSize);
					
				} else {
					// Any other status carries the current note's progress in the offline_progress
					// extra, 0 if absent.
					offlineDialog.setProgress(OffLineDATA);
					lastProgress = OffLineDATA;
				}
				
				
			}
		}
    };
    
    BroadcastReceiver mReceiverConnectionChange = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent arg1)
		{
			if("kr.dravevel.neonote.broadcast.action.connection".equals(arg1.getAction()))
			{
				// A missing status extra defaults to 4, the same value that is handled as a
				// disconnect.
				int status = arg1.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 4);
			
				if(status == 4){
					onPenDisconnected();
				}
			}
			
		}
    };
    
	private void showOfflineFinishDialog(boolean success) 
	{
		// The finish broadcast is sent before either dialog or toast, whatever the outcome.
		sendBroadcast(new Intent("kr.dravevel.neonote.broadcast.action.offline_data_transfer_finish"));
		
		// The preference decides between a dialog that waits for OK and a toast that finishes at
		// once.
		if(PrefHelper.getInstance(this).getShowOfflineDataDeleteDialog()){
		
			if(success){
				LayoutInflater mInflater = getLayoutInflater();
				final View dialogLayout = mInflater.inflate(R.layout.item_not_show_again, null);
				final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.chk_not_show_again);
				
				TextView blackMessage = (TextView) dialogLayout.findViewById(R.id.dialog_msg_black);
				TextView redMessage = (TextView) dialogLayout.findViewById(R.id.dialog_msg_red);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.d_pen_data_finish_title);
				
				blackMessage.setVisibility(View.VISIBLE);
				blackMessage.setText(R.string.d_pen_data_finish_msg_01);
				
				redMessage.setVisibility(View.VISIBLE);
				redMessage.setText(R.string.d_pen_data_finish_msg_02);
				
				builder.setView(dialogLayout);
				builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() 
				{
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	// Ticking the checkbox turns the preference off, so later
			                	// transfers take the toast path.
			                	if(checkBox.isChecked())
			                		PrefHelper.getInstance(OfflineTransferDialogActivity.this).setShowOfflineDataDeleteDialog(false);
			                	finish();
			                }
		        });
				builder.setCancelable(false);
				builder.create().show();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.d_pen_data_error_title);
				builder.setMessage(R.string.d_pen_data_error_msg);
				builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() 
				{
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                	finish();
		                }
		        });
				builder.setCancelable(false);
				builder.create().show();
			}
		}else {
			if(success){
				CommonUtils.showToast(this, R.string.d_pen_data_finish_title);
				finish();
			}else{
				CommonUtils.showToast(this, R.string.d_pen_data_error_msg);
				// On failure without the dialog, the pen is also disconnected before finishing.
				ServiceBindingHelper.disconnectDevice();
				finish();
			}	
				
		}
		
		
	}
	public void onPenDisconnected()
	{
		if(offlineDialog.isShowing()){
			offlineDialog.setProgress(0);
			offlineDialog.hide();
		}
		finish();
	}
	 @Override
     protected void onDestroy()
     {
		 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
		NLog.d("offlineDialog onDestroy");
		// Both receivers registered in onCreate are unregistered here, pairing each
		// registerReceiver call.
		unregisterReceiver(mReceiverPenDataTransfer);
		unregisterReceiver(mReceiverConnectionChange);
	}
}
