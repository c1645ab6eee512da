/*
 * Uploads files that a subclass produces to Creative SDK cloud storage. onPreExecute may show a
 * cancelable spinner, doInBackground asks the subclass for file URIs, and onPostExecute starts one
 * asynchronous upload per URI through updateFile. Each upload first goes to the folder addressed
 * by rootFolderName. On any error other than code 10, the code creates that folder under the
 * storage root and retries the same upload there. All upload callbacks share the spinner field,
 * and whichever callback reports first dismisses it and sets it to null, so later callbacks find
 * null and skip it.
 */
package kr.dravevel.neonote.ctrl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.adobe.creativesdk.foundation.storage.IAdobeGenericRequestCallback;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * Subclasses supply getStreamUris, which runs off the main thread, and may override getMimeType.
 * The URI list is the only value passed from the background step to the upload step.
 */
public abstract class AbsShareAdobePagesAsyncTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
                protected Context mContext;
                /**
                 * Kept only for subclasses through getPageIds; this class never reads it itself.
                 */
                private long[] mPageIds = null;
                private ProgressDialog mSpinnerDialog;
                /**
                 * Kept only for subclasses through getNotebookName; this class never reads it
                 * itself.
                 */
                private String mNotebookName = null;
                /**
                 * When false, no dialog is ever created, so every dismissal site checks both this
                 * flag and the field for null.
                 */
                private boolean mDialogShow = true;
                /**
                 * Set to "NeoNotes" by the constructor. It is used as the href of the target
                 * folder on the first attempt and as the name of the folder created for the retry.
                 */
                private String rootFolderName = "";
                /**
                 * Bound to the main looper so the code-10 error path touches the dialog and shows
                 * its Toast on the UI thread, whatever thread the SDK calls onError on.
                 */
                private Handler mHandler = new Handler(Looper.getMainLooper());

                /**
                 * The context is used for the dialog, the Toasts and the preference lookup in
                 * getMimeType. showDialog decides whether onPreExecute builds the spinner at all.
                 */
                public AbsShareAdobePagesAsyncTask(Context context, String notebookName, long[] pageIds, boolean showDialog){
                                this.mContext = context;
                                this.mPageIds = pageIds;
                                this.mNotebookName = notebookName;
                                mDialogShow = showDialog;
                                rootFolderName = "NeoNotes";
                }

                public long[] getPageIds(){return mPageIds;}
                public Context getContext(){return mContext;}
                public String getNotebookName() {return mNotebookName;}

                @Override
                protected void onPreExecute() {
                                // Runs on the UI thread before doInBackground, so the spinner is
                                // visible while the subclass builds its files.
                                if(mDialogShow){
                                                mSpinnerDialog = new ProgressDialog(mContext);
                                                mSpinnerDialog.setCancelable(true);
                                                mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                mSpinnerDialog.setMessage(mContext.getString(R.string.plz_wait));
                                                // Cancelling the dialog requests task cancellation
                                                // with interrupt. If doInBackground is still
                                                // running, onPostExecute is skipped and onCancelled
                                                // dismisses the dialog instead. Uploads already
                                                // handed to the SDK are not affected.
                                                mSpinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                                cancel(true);
                                                                }
                                                });
                                                mSpinnerDialog.show();
                                }
                }

                /**
                 * Runs on the background thread. Returning null or an empty list makes
                 * onPostExecute show the failure Toast and upload nothing.
                 */
                protected abstract ArrayList<Uri> getStreamUris(Context context);

                @Override
                protected ArrayList<Uri> doInBackground(Void... params) {
                                return getStreamUris(mContext);
                }

                @Override
                protected void onPostExecute(ArrayList<Uri> uris) {

                                // Null and empty results share the failure path. With three URIs,
                                // three independent uploads start and the spinner stays up until
                                // the first of them reports back.
                                if (uris != null && uris.size() != 0) {
                                                for(Uri uri : uris){
                                                                updateFile(uri);
                                                }
                                }else{
                                                Toast.makeText(mContext, R.string.share_file_failure, Toast.LENGTH_SHORT).show();

                                                if (mSpinnerDialog != null && mDialogShow) {
                                                                mSpinnerDialog.dismiss();
                                                                mSpinnerDialog = null;
                                                }
                                }
                }

                /**
                 * Starts the upload for one URI and returns at once; all result handling happens
                 * in the SDK callbacks below. The stored file name is the URI's last path segment,
                 * so two URIs ending in the same segment upload under the same name.
                 */
                private void updateFile(final Uri uri){
                                try {
                                                // The folder is addressed by turning rootFolderName
                                                // into a java.net.URI href. A URI syntax error
                                                // throws here and falls into the catch at the end of
                                                // this method.
                                                AdobeAssetFolder rootFolder = AdobeAssetFolder.getFolderFromHref(new URI(rootFolderName));
                                                // The source is a java.net.URL built from the URI
                                                // string, and the MIME type comes from getMimeType.
                                                // new URL throws MalformedURLException for a scheme
                                                // it has no handler for, which also ends in the
                                                // catch block below.
                                                AdobeAssetFile.create(uri.getLastPathSegment(), rootFolder, new URL(uri.toString()), getMimeType(), new IAdobeGenericRequestCallback<AdobeAssetFile, AdobeCSDKException>(){
                                                                @Override
                                                                public void onCancellation() {
                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Cancellation");
                                                                                // Calls the task's own onCancelled directly, which
                                                                                // only dismisses the spinner. No retry follows a
                                                                                // cancellation.
                                                                                onCancelled();
                                                                }

                                                                @Override
                                                                public void onCompletion(AdobeAssetFile adobeAssetFile) {
                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Completion : " + adobeAssetFile.getName());
                                                                                // The first upload to finish dismisses the shared
                                                                                // spinner. Later completions see null and leave it
                                                                                // alone.
                                                                                if(mSpinnerDialog!=null && mDialogShow) {
                                                                                                mSpinnerDialog.dismiss();
                                                                                                mSpinnerDialog = null;
                                                                                }
                                                                }

                                                                @Override
                                                                public void onError(AdobeCSDKException e) {
                                                                                if (e instanceof AdobeAssetException) {
                                                                                                // Only AdobeAssetException carries an error code.
                                                                                                // Other exception types go straight to the
                                                                                                // folder-creation retry.
                                                                                                int errCode = ((AdobeAssetException) e).getErrorCode().getValue();
                                                                                                // Error code 10: upload limit reached
                                                                                                if (errCode == 10) {
                                                                                                                // This branch ends without a retry. It is the only
                                                                                                                // SDK error callback here that tells the user
                                                                                                                // through a Toast.
                                                                                                                mHandler.post(new Runnable() {
                                                                                                                                @Override
                                                                                                                                public void run(){
                                                                                                                                                if(mSpinnerDialog!=null && mDialogShow) {
                                                                                                                                                                mSpinnerDialog.dismiss();
                                                                                                                                                                mSpinnerDialog = null;
                                                                                                                                                }
                                                                                                                                                Toast.makeText(mContext, R.string.toast_adobe_upload_limit_fail, Toast.LENGTH_SHORT).show();
                                                                                                                                }
                                                                                                                });

                                                                                                                return;
                                                                                                }
                                                                                }

                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Error : " + e.getDescription());

                                                                                try {
                                                                                                // Any other error leads to creating the folder under
                                                                                                // the storage root. Once that succeeds, the same URI
                                                                                                // is uploaded into the returned folder object
                                                                                                // instead of the href-based one.
                                                                                                AdobeAssetFolder.create(rootFolderName, AdobeAssetFolder.getRoot(), new IAdobeGenericCompletionCallback<AdobeAssetFolder>() {
                                                                                                                @Override
                                                                                                                public void onCompletion(final AdobeAssetFolder adobeAssetFolder) {
                                                                                                                                try {
                                                                                                                                                // The retry repeats the first upload with the same
                                                                                                                                                // name, source and MIME type. There is no further
                                                                                                                                                // retry, so a second failure ends in the onError
                                                                                                                                                // below.
                                                                                                                                                AdobeAssetFile.create(uri.getLastPathSegment(), adobeAssetFolder, new URL(uri.toString()), getMimeType(), new IAdobeGenericRequestCallback<AdobeAssetFile, AdobeCSDKException>() {
                                                                                                                                                                @Override
                                                                                                                                                                public void onCancellation() {
                                                                                                                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Cancellation");
                                                                                                                                                                                onCancelled();
                                                                                                                                                                }

                                                                                                                                                                @Override
                                                                                                                                                                public void onCompletion(AdobeAssetFile adobeAssetFile) {
                                                                                                                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Completion : " + adobeAssetFile.getName());
                                                                                                                                                                                if(mSpinnerDialog!=null && mDialogShow) {
                                                                                                                                                                                                mSpinnerDialog.dismiss();
                                                                                                                                                                                                mSpinnerDialog = null;
                                                                                                                                                                                }
                                                                                                                                                                }

                                                                                                                                                                @Override
                                                                                                                                                                public void onError(AdobeCSDKException e) {
                                                                                                                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Error : " + e.getDescription());
                                                                                                                                                                                // A failed retry only logs and dismisses the
                                                                                                                                                                                // spinner; the user gets no Toast on this path.
                                                                                                                                                                                if(mSpinnerDialog!=null && mDialogShow) {
                                                                                                                                                                                                mSpinnerDialog.dismiss();
                                                                                                                                                                                                mSpinnerDialog = null;
                                                                                                                                                                                }
                                                                                                                                                                }

                                                                                                                                                                @Override
                                                                                                                                                                public void onProgress(double v) {
                                                                                                                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Progress : " + v);
                                                                                                                                                                }
                                                                                                                                                }, null);
                                                                                                                                } catch (Exception ex) {
                                                                                                                                                // Exceptions thrown while starting the retry, such
                                                                                                                                                // as a malformed URL, are only logged.
                                                                                                                                                ex.printStackTrace();
                                                                                                                                }
                                                                                                                }
                                                                                                }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                                                                                                                // If folder creation fails, this URI is not uploaded
                                                                                                                // at all: the error is logged and the spinner
                                                                                                                // dismissed.
                                                                                                                @Override
                                                                                                                public void onError(AdobeCSDKException e) {
                                                                                                                                NLog.d("startAdobeSync Create Folder " + "AdobeCSDKException=" + e.toString());
                                                                                                                                if(mSpinnerDialog!=null && mDialogShow) {
                                                                                                                                                mSpinnerDialog.dismiss();
                                                                                                                                                mSpinnerDialog = null;
                                                                                                                                }
                                                                                                                }
                                                                                                });
                                                                                } catch (Exception ex) {
                                                                                                // Exceptions thrown while starting folder creation
                                                                                                // are only logged.
                                                                                                ex.printStackTrace();
                                                                                }
                                                                }

                                                                @Override
                                                                public void onProgress(double v) {
                                                                                // Progress is only logged; the dialog stays an
                                                                                // indeterminate spinner.
                                                                                NLog.d("[AbsShareAdobePagesAsyncTask] Progress : " + v);
                                                                }
                                                }, null);
                                } catch (Exception ex) {
                                                // Synchronous failures reach here, whether from
                                                // building the href or URL or from starting the
                                                // upload. They dismiss the spinner and show the same
                                                // Toast as an empty result, so with several URIs the
                                                // Toast can appear once per failing URI.
                                                ex.printStackTrace();
                                                if(mSpinnerDialog!=null && mDialogShow) {
                                                                mSpinnerDialog.dismiss();
                                                                mSpinnerDialog = null;
                                                }
                                                Toast.makeText(mContext, R.string.share_file_failure, Toast.LENGTH_SHORT).show();
                                }
                }

                @Override
                protected void onCancelled() {
                                // Runs both on task cancellation and when an upload callback calls
                                // it on SDK cancellation. The null check makes a second call do
                                // nothing.
                                super.onCancelled();
                                if (mSpinnerDialog != null && mDialogShow) {
                                                mSpinnerDialog.dismiss();
                                                mSpinnerDialog = null;
                                }
                }

                /**
                 * The stored share option is passed to the SDK as the MIME type. Subclasses may
                 * override this to force a fixed type.
                 */
                protected String getMimeType() {
                                return PrefHelper.getInstance(mContext).getShareAdobeOption();
                }
}
