/*
 * Shows the notes that can be downloaded and drives their downloads through NoteChecker. onCreate
 * shows a non-cancelable progress dialog, binds DownloadArrayAdapter to mDownloadList and asks
 * NoteChecker for the server list. On completion that list is cut down to notes whose type exists
 * locally but has no image stream. A broadcast receiver then writes each item's download state and
 * percent into the shared list, and getView renders rows purely from those fields. The receiver
 * lives from onCreate to onDestroy, and the cancel text asks NoteChecker to cancel downloads.
 */
package kr.dravevel.neonote.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.dialog.ExProgressDialog;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.noteserver.AsyncNoteServerListener;
import kr.dravevel.neonote.noteserver.DownloadNoteData;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

public class NoteDownloadActivity extends BaseActivity
{
   /**
    * Image options for row covers: cached in memory but not on disk.
    */
   DisplayImageOptions options;
   
   /**
    * Shared list backing the adapter: filled by the server callback, updated and shrunk by the
    * broadcast receiver, and read by getView.
    */
   ArrayList<DownloadNoteData> mDownloadList = new ArrayList<DownloadNoteData>();
   private ExProgressDialog mDialog;
   private ListView mListView = null;
   private TextView mCancelTextView = null;
   private DownloadArrayAdapter mDownloadArrayAdapter = null;
   
   private BroadcastReceiver mDownBroadcastReceiver = null;
   
   /**
    * Built once in onCreate and reused, so repeated cancel broadcasts show at most one dialog at a
    * time.
    */
   private AlertDialog cancelAlertDialog;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_notedownload);
      overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
      
      this.options = new DisplayImageOptions.Builder()
      .cacheInMemory(true).cacheOnDisk(false)
      .build();

      // Blocks the screen until the note list request finishes; both the error and the completion
      // callback dismiss it.
      mDialog = new ExProgressDialog(this);
      mDialog.setCancelable(false);
      mDialog.show();

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setTitle(getString(R.string.note_cancel_popup_title));
      alertDialogBuilder.setMessage(getString(R.string.note_cancel_popup_desc));
      alertDialogBuilder.setPositiveButton(getString(R.string.ok), null);
      cancelAlertDialog = alertDialogBuilder.create();
      
      // Runs before the request, so mDownloadArrayAdapter is set by the time the completion
      // callback notifies it.
      init();
      
      NoteChecker.getInstance(this).getNoteCheckList(new AsyncNoteServerListener()
      {
         @Override
         public void onError(String error)
         {
            if (mDialog.isShowing() == true)
            {
               mDialog.dismiss();
            }
         }
         
         @Override
         public void onComplete(Context context, Object result)
         {
            if (mDialog.isShowing() == true)
            {
               mDialog.dismiss();
            }
            
            // The list is cleared even when the result is null, which leaves the screen empty.
            mDownloadList.clear();
            
            ArrayList<DownloadNoteData> downDataArray = (ArrayList<DownloadNoteData>)result;
            if (downDataArray == null)
            {
               return ;
            }
            
            // Collects, once per type, each local notebook type for which FileUtils returns no
            // image stream. For example, notebooks of types 5, 5 and 7 where only type 7 has a
            // stream give a check list of just 5, and the second 5 is skipped without another
            // lookup.
            ArrayList<NNNotebook> noteList = NoteStore.Notebooks.getNotes(getContentResolver());
            ArrayList<Integer> downloadCheckList = new ArrayList<Integer>();
            for (NNNotebook noteInfo : noteList)
            {  
               if (downloadCheckList.contains(noteInfo.type) == true)
               {
                  continue;
               }
               
               InputStream imageStream = FileUtils.getNoteImageInputStream(NoteDownloadActivity.this, noteInfo.type, 0);
               if (imageStream == null)
               {
                  downloadCheckList.add(noteInfo.type);
               }
               else
               {
                  // An open stream is only used to show the image exists, so it is closed at once
                  // and close errors are ignored.
                  try
                  {
                     imageStream.close();
                  }
                  catch (IOException e)
                  {
                  }
               }
            }
            
            // Keeps the server entries whose note_id is in the check list, in server order.
            for (DownloadNoteData downChkData : downDataArray)
            {
               if (downloadCheckList.contains(downChkData.note_id) == true)
               {
                  mDownloadList.add(downChkData);
               }
            }
            
            if (mDownloadArrayAdapter != null)
            {
               mDownloadArrayAdapter.notifyDataSetChanged();
            }
         }
      });
      

      mDownBroadcastReceiver = new BroadcastReceiver()
      {
          @Override
          public void onReceive(Context context, Intent intent)
          {   
              if( intent.getAction().equals("kr.dravevel.neonote.broadcast.action.note_download_state"))
              {
                  
                  // Both extras default to -1 when missing; only the first item with a matching
                  // note_id is updated, and then the loop breaks.
                  int notebookType = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -1);
                  int downloadState = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", -1);
                  for (DownloadNoteData data : mDownloadList)
                  {
                     if (data.note_id == notebookType)
                     {
                        data.download_state = downloadState;
                        
                        // State 2 carries a percent extra, state 3 removes the item after a 1000
                        // ms delay, and states 4 and 5 reset it to state 0 and 0 percent; state 5
                        // also shows the cancel dialog.
                        if (downloadState == 2)
                        {
                           data.download_percent = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_percent", -1);
                        }
                        else if (downloadState == 3)
                        {
                           // Until the delayed run fires, the row keeps showing its state 3 done
                           // label. The Handler binds to the thread running onReceive, which is
                           // the main thread for a receiver registered without a handler.
                           new Handler().postDelayed(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 mDownloadList.remove(data);
                                 mDownloadArrayAdapter.notifyDataSetChanged();
                                 
                                 // The cancel text stays visible only while items remain in the
                                 // list.
                                 if (mCancelTextView != null)
                                 {
                                    if (mDownloadList.size() > 0)
                                    {
                                       mCancelTextView.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                       mCancelTextView.setVisibility(View.GONE);
                                    }
                                 }
                              }
                           }, 1000);
                        }
                        else if (downloadState == 4 || downloadState == 5)
                        {
                           data.download_state = 0;
                           data.download_percent = 0;
                           if (downloadState == 5)
                           {
                              if (!cancelAlertDialog.isShowing())
                              {
                                 cancelAlertDialog.show();
                              }
                           }
                        }
  
                        break;
                     }
                  }
                  // Refreshes every row, even when no item matched the broadcast's type.
                  mDownloadArrayAdapter.notifyDataSetChanged();
              }
          }
      };
      
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("kr.dravevel.neonote.broadcast.action.note_download_state");
      registerReceiver(mDownBroadcastReceiver, intentFilter);
   }
   
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      unregisterReceiver(mDownBroadcastReceiver);
   }
   
   /**
    * Binds the adapter to the same mDownloadList instance, so later changes to the list appear
    * after notifyDataSetChanged.
    */
   private void init()
   {
      mListView = (ListView)findViewById(R.id.listview);
      mDownloadArrayAdapter = new DownloadArrayAdapter(this, mDownloadList);
      mListView.setAdapter(mDownloadArrayAdapter);
      
      mListView = (ListView)findViewById(R.id.listview);
      mCancelTextView = (TextView)findViewById(R.id.cancel);
      mCancelTextView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            NoteChecker noteChecker = NoteChecker.getInstance(getApplicationContext());
            // Cancel goes to the NoteChecker singleton obtained with the application context.
            noteChecker.downloadCancel();
         }
      });
   }
   
   /**
    * Renders rows straight from the shared DownloadNoteData objects; it holds the activity's list
    * itself, so every change the activity makes is what it displays.
    */
   public class DownloadArrayAdapter extends BaseAdapter
   {
      Context mContext;
      ArrayList<DownloadNoteData> mDataList;
      
      public DownloadArrayAdapter(Context context, ArrayList<DownloadNoteData> data)
      {
         mContext = context;
         mDataList = data;
      }
      
      @Override
      public int getCount()
      {
         return mDataList != null ? mDataList.size() : 0;
      }

      @Override
      public Object getItem(int position)
      {
         // Returns null for a null or empty list instead of indexing into it.
         if (mDataList == null || mDataList.isEmpty() == true)
         {
            return null;
         }
         
         return mDataList.get(position);
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // Recycled row views are reused. Each bind hides all status views and then shows only
         // what the current state needs, so a recycled row does not keep another note's status.
         if (convertView == null)
         {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_download_note, parent, false);
         }
         
         final DownloadNoteData note = (DownloadNoteData)getItem(position);
         
         TextView tv = (TextView)convertView.findViewById(R.id.down_title);
         tv.setText(note.title);
         
         tv = (TextView)convertView.findViewById(R.id.down_size);
         
         // Size is shown with one decimal using integer math. 2,345,678 bytes exceeds 1,000,000,
         // divides by 100000 to 23 and prints 2.3MB, while 45,678 divides by 100 to 456 and prints
         // 45.6KB. Exactly 1,000,000 takes the KB branch and prints 1000.0KB.
         String fileSizeStr = "";
         int fileSize = note.download_image_size;
         if(fileSize > 1000000)
         {
            fileSize = fileSize/100000;
            fileSizeStr += fileSize/10;
            fileSizeStr += ".";
            fileSizeStr += fileSize%10;
            fileSizeStr += "MB";
         }
         else 
         {
            fileSize = fileSize/100;
            fileSizeStr += fileSize/10;
            fileSizeStr += ".";
            fileSizeStr += fileSize%10;
            fileSizeStr += "KB";
         }
         tv.setText(fileSizeStr);  
         
         final TextView percent = (TextView)convertView.findViewById(R.id.down_percent);
         final TextView download = (TextView)convertView.findViewById(R.id.down_download);
         final ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.down_progress);
         final ImageView cover = (ImageView)convertView.findViewById(R.id.down_cover);
         
         ImageLoader.getInstance().displayImage(note.thumbnail_url, cover, NoteDownloadActivity.this.options);
         // State 0 or below shows an enabled download button, 1 or 2 shows percent and progress,
         // and 3 shows a disabled done button; any other state leaves all three hidden.
         download.setVisibility(View.GONE);
         percent.setVisibility(View.GONE);
         progress.setVisibility(View.GONE);
         if (note.download_state == 0 || note.download_state < 0)
         {
            download.setVisibility(View.VISIBLE);
            download.setEnabled(true);
            download.setText(R.string.gd_download);
         }
         else if (note.download_state == 2 || note.download_state == 1)
         {
            percent.setVisibility(View.VISIBLE);
            percent.setText(note.download_percent + "%");
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(note.download_percent);
         }
         else if (note.download_state == 3)
         {
            download.setVisibility(View.VISIBLE);
            download.setEnabled(false);
            download.setText(R.string.done);
         }
         
         // The listener is replaced on every bind, so it refers to the note currently shown in
         // this row.
         download.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // With no network the tap only shows a toast and nothing is requested.
               String currNetwork = CommonUtils.checkNetworkStatus(NoteDownloadActivity.this);
               if (currNetwork.equals(CommonUtils.NETWORK_STATE_NONE))
               {
                  NLog.d("[NoteDownloadActivity] downloadNote STOP / Network Status : " + currNetwork);
                  CommonUtils.showToast(NoteDownloadActivity.this, R.string.fu_check_internet);
                  return ;
               }
                 
               // When the note's app_version passes the check, the download starts and the row
               // switches to progress views at once, before any state broadcast arrives.
               if (NoteChecker.versionChk(mContext, note.app_version) == true) // 버전 체크후
               {
                  NoteChecker noteChecker = NoteChecker.getInstance(mContext);
                  noteChecker.downloadNote(note.note_id);

                  download.setVisibility(View.GONE);
                  percent.setVisibility(View.VISIBLE);
                  progress.setVisibility(View.VISIBLE);
                  
                  // Shows the cancel text once a download has been started from this row.
                  if (mCancelTextView != null && mDownloadList.size() > 0)
                  {
                     mCancelTextView.setVisibility(View.VISIBLE);
                  }
               }
               else // 다운로드 하려는 노트 지원 가능한 버전이 아닌경우
               {
                  // Otherwise a non-cancelable dialog is shown whose OK button opens the store
                  // page for this app.
                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                  alertDialogBuilder.setMessage(getString(R.string.note_version_popup_desc));
                  alertDialogBuilder.setTitle(getString(R.string.note_version_popup_title));
                  alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        // The market: scheme opens the store listing for this app's package name.
                        Intent intent = new Intent(
                              Intent.ACTION_VIEW,
                              Uri.parse("market://details?id="
                                    + getPackageName()));
                        startActivity(intent);
                     }
                  });

                  alertDialogBuilder.setCancelable(false);
                  alertDialogBuilder.create().show();
               }
            }
         });
         
         return convertView;
      }
   }
   
   /**
    * FLAG_ACTIVITY_NEW_TASK allows this activity to be started from a context that is not an
    * Activity.
    */
   public static void startNoteDownloadActivity(Context context, int flag)
   {
      Intent intent = new Intent(context, NoteDownloadActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }

}
