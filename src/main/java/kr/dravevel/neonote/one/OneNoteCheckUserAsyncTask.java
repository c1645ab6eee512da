/*
 * Links local auto-save notebooks and pages to the signed-in OneNote user. In the background it
 * loads the local books flagged for checking and, if the root folder check passes, matches each
 * book's uid against the server's section ids. For each matched book, it matches that book's
 * flagged pages against the section's page ids. Matched rows get user_name, and sometimes
 * save_time, written to them. The listener is called from onPostExecute once the pass ends,
 * whether or not anything matched.
 */
package kr.dravevel.neonote.one;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import kr.dravevel.neonote.model.AutoSaveInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.sdk.util.NLog;

public class OneNoteCheckUserAsyncTask extends AbsOneNoteAsync {

    private String userId = "";

    private OnOneNoteCheckUserListener listener;

    public interface OnOneNoteCheckUserListener {
       void onOneNoteCheckUserComplete();
    }

    public OneNoteCheckUserAsyncTask(Context context, String userId, OnOneNoteCheckUserListener listener) {
        super(context);
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NLog.d("OneNoteCheckUserAsyncTask start");

        //check notebook
        ArrayList<AutoSaveInfo> needToChkAutoSaveBookInfoList = getNeedToChkAutoSaveBookInfoList();
        NLog.d("OneNoteCheckUserAsyncTask getNeedToChkAutoSaveBookInfoList size=" + needToChkAutoSaveBookInfoList.size());
        if(needToChkAutoSaveBookInfoList.size() > 0) {
            //get book list
            if (checkRootFolder()) {
                // Section ids are fetched once and reused for every local book. A book whose uid
                // matches no section is left untouched, and its pages are not examined.
                ArrayList<String> sectionIdList = getSectionList(false);
                for (AutoSaveInfo chkAutoSaveBookInfo : needToChkAutoSaveBookInfoList) {
                    //check if == section
                    boolean findSection = false;
                    for (String sectionId : sectionIdList) {
                        if (chkAutoSaveBookInfo.uid.equals(sectionId)) {
                            findSection = true;
                            NLog.d("OneNoteCheckUserAsyncTask find book=" + chkAutoSaveBookInfo.note_title);
                            //update note user_name
                            ContentValues values = new ContentValues();
                            values.put("user_name", userId);
                            NoteStore.AutoSaveBook.updateNoteBook(mContext.getContentResolver(), values, chkAutoSaveBookInfo.notebook_id);
                            break;
                        }
                    }
                    //if find section, get page list and check if == pageList
                    if (findSection) {
                        //check pages
                        ArrayList<AutoSaveInfo> needToChkAutoSavePageInfoList = getNeedToChkAutoSavePageInfoList(chkAutoSaveBookInfo.notebook_id);
                        NLog.d("OneNoteCheckUserAsyncTask getNeedToChkAutoSavePageInfoList size=" + needToChkAutoSavePageInfoList.size());
                        if(needToChkAutoSavePageInfoList.size() > 0) {
                            //get page list
                            ArrayList<OneNoteSeverInfo> pageResultList = getPageIdList(chkAutoSaveBookInfo.uid);
                            for (AutoSaveInfo chkAutoSavePageInfo : needToChkAutoSavePageInfoList) {
                                for (OneNoteSeverInfo pageResultItem : pageResultList) {
                                    if (chkAutoSavePageInfo.uid.equals(pageResultItem.id)) {
                                        NLog.d("OneNoteCheckUserAsyncTask find page=" + chkAutoSavePageInfo.page_id);
                                        //update page user_name, savetime
                                        ContentValues values = new ContentValues();
                                        values.put("user_name", userId);
                                        // save_time is taken from the server only when the page's
                                        // last modification lies within 10000 of its creation
                                        // time. With created 1000 and modified 8000, the gap is
                                        // 7000, so save_time becomes 8000. A gap of 15000 leaves
                                        // the local save_time unchanged.
                                        if (Math.abs(pageResultItem.lastModifiedDateTime-pageResultItem.createdDateTime) < 10000)
                                            values.put("save_time", pageResultItem.lastModifiedDateTime);
                                        NoteStore.AutoSavePage.updatePageData(mContext.getContentResolver(), values, chkAutoSavePageInfo.page_id);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after doInBackground. A null listener just skips the notice, and
        // a cancelled task never reaches this point.
        if(listener != null) listener.onOneNoteCheckUserComplete();
    }

    private ArrayList<AutoSaveInfo> getNeedToChkAutoSaveBookInfoList() {
        return NoteStore.AutoSaveBook.getNeedToChkAutoSaveBookInfoList(mContext.getContentResolver(), 0);
    }
    private ArrayList<AutoSaveInfo> getNeedToChkAutoSavePageInfoList(long book_id) {
        return NoteStore.AutoSavePage.getNeedToChkAutoSavePageInfoList(mContext.getContentResolver(), book_id, 0);
    }
}
