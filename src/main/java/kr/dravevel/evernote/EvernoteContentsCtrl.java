/*
 * Pushes notebook and note changes to Evernote through the shared session and reports each outcome
 * through UpdateEverNote.callback.onReceiveEvernoteUpdate as a numeric event code plus ids, guids,
 * a media tag and a timestamp. Each method first asks EvernoteAccountCtrl.CheckAccount and returns
 * silently when logged out, then makes one asynchronous note-store call whose callbacks turn
 * success or failure into a code. Some failures chain into other methods: a missing notebook sends
 * checkNotebookExist to makeNoteBook, a missing note sends updateNoteOnlyResource to
 * makeNoteWithImage, and a fetched note flows into updateResource. A TTransportException while
 * creating the client is mostly reported as code 31.
 */
package kr.dravevel.evernote;

import android.util.Log;

import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.transport.TTransportException;

import kr.dravevel.neonote.provider.NoteStore;

public class EvernoteContentsCtrl {


    private static String TAG = "[EvernoteContentsCtrl]";
    /**
     * Prefix for ordinary page note titles, so page 3 is titled "Page 3".
     */
    private static String NotePrefix = "Page ";

    /* 노트북 제목을 변경함. */
    public static void makeNoteTitle(final long mnoteID, String notetitle, String noteGuid) {

        // Renames the notebook with guid noteGuid; a null or empty title falls back to the fixed
        // prefix followed by the id, so id 12 ends in "12". Success reports code 1 with the id,
        // and any failure reports 31 with -1 in the third slot.
        Notebook notebook = new Notebook();
        Log.d(TAG, TAG + "change note Title  : " + notetitle);
        if (notetitle != null && !notetitle.equals("")) {
        } else {
            notetitle = "Dravevel Notebook " + mnoteID;
        }

        notebook.setName(notetitle);
        // The guid is what lets updateNotebook address the existing notebook.
        notebook.setGuid(noteGuid);
        try {
            // Checked inside the try but before any call, so a logged-out session returns without
            // reporting any code.
            if(!EvernoteAccountCtrl.getInstance().CheckAccount()){
                return;
            }

            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .updateNotebook(notebook, new OnClientCallback<Integer>() {
                @Override
                public void onSuccess(Integer data) {
                    Log.d(TAG, TAG + mnoteID + "  note Title change" + data);
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(1, mnoteID, 0L, null, null, null, 0L);
                }

                @Override
                public void onException(Exception exception) {
                    Log.e(TAG, TAG + mnoteID + " note Title change fail");
                    Log.e(TAG, TAG + "에러 메시지" + exception.getCause());
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mnoteID, -1L, null, null, null, 0L);
                }
            });
        } catch (TTransportException exception) {
            Log.e(TAG, TAG + "makeNoteTitle error" + exception.getCause());
            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mnoteID, -1L, null, null, null, 0L);
            exception.printStackTrace();
        }

    }

    /* 동기화 할 노트를 생성하여 guid를 받아옴. */
    public static void makeNoteBook(final long mnoteID, final String mtitle) {
        // Creates a notebook under a fixed stack name and, on success, reports its new guid with
        // code 2.
        Notebook notebook = new Notebook();
        String title = mtitle;
        // Title fallback order: the given title, then the stored note name, then "Dravevel Notebook
        // " plus the id.
        if (title == null || title.equals("")) {
            // Reads the note row through the content resolver; a null or empty name falls through
            // to the id-based title below.
            title = NoteStore.Notebooks.getNote(EvernoteSetting.context.getContentResolver(), mnoteID).name;
        }
        if (title == null || title.equals("")) {
            title = "Dravevel Notebook " + mnoteID;
        }
        Log.d(TAG, TAG + "creating new note,  Title = " + title);
        notebook.setStack("Neo notes");
        notebook.setName(title);
        try {
            if(!EvernoteAccountCtrl.getInstance().CheckAccount()){
                return;
            }
            // Copied into a final local so the anonymous callback can reuse the chosen title when
            // it retries.
            final String mnoteTitle = title;
            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .createNotebook(notebook, new OnClientCallback<Notebook>() {
                @Override
                public void onSuccess(Notebook data) {
                    Log.d(TAG, TAG + mnoteID + " create new note" + data.getGuid());
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(2, mnoteID, 0L, data.getGuid(), null, null, 0L);
                }

                @Override
                public void onException(Exception exception) {
                    Log.e(TAG, TAG + mnoteID + " create new note fail");
                    Log.e(TAG, TAG + "에러 메시지" + exception.getCause());

                    Throwable causedException = exception.getCause();
                    if (causedException instanceof EDAMUserException) {
                        EDAMUserException userException = (EDAMUserException) causedException;
                        int ErrorCode = userException.getErrorCode().getValue();
                        // On EDAM error code 10 the create is retried with an underscore appended,
                        // so "Trip" becomes "Trip_"; each further code-10 failure adds another
                        // underscore.
                        if (ErrorCode == 10) {
                            Log.d(TAG, TAG + "noteBook not found ======> create new noteBook");
                            makeNoteBook(mnoteID, mnoteTitle + "_");
                        } else if (ErrorCode == 7) {
                            UpdateEverNote.callback.onReceiveEvernoteUpdate(32, 0L, 0L, null, null, null, 0L);
                        } else {
                            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mnoteID, -1L, null, null, null, 0L);
                        }
                    } else {
                        Log.e(TAG, TAG + "에러 발생 롤백함");
                        UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mnoteID, -1L, null, null, null, 0L);
                    }
                }
            });
        } catch (TTransportException exception) {
            Log.e(TAG, TAG + "makeNoteBook error" + exception.getCause());
            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mnoteID, -1L, null, null, null, 0L);
            exception.printStackTrace();
        }
    }

    /**
     * Checks that the stored notebook guid still resolves; if it does, code 3 is reported and
     * nothing else happens.
     */
    public static void checkNotebookExist(final long mnoteID, final String mnoteTitle, String notebookGuid) {
        try {
            if(!EvernoteAccountCtrl.getInstance().CheckAccount()){
                return;
            }
            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .getNotebook(notebookGuid, new OnClientCallback<Notebook>() {

                @Override
                public void onSuccess(Notebook data) {
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(3, mnoteID, 0L, null, null, null, 0);
                }

                @Override
                public void onException(Exception exception) {
                    Log.e(TAG, TAG + mnoteID + " note Not found ");
                    Log.e(TAG, TAG + "에러 메시지" + exception.getCause());
                    Throwable causedException = exception.getCause();
                    // EDAMNotFoundException and EDAMUserException both lead to a new notebook with
                    // the original title; any other cause, including a null cause, reports 31.
                    if (causedException instanceof EDAMNotFoundException) {
                        Log.d(TAG, TAG + "noteBook not found ======> create new noteBook");
                        makeNoteBook(mnoteID, mnoteTitle);
                    } else if (causedException instanceof EDAMUserException) {
                        Log.d(TAG, TAG + "noteBook need new guid ======> create new noteBook");
                        makeNoteBook(mnoteID, mnoteTitle);
                    } else {
                        Log.e(TAG, TAG + "에러 발생 롤백함");
                        UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mnoteID, -1L, null, null, null, 0L);
                    }
                }
            });
        } catch (TTransportException exception) {
            Log.e(TAG, TAG + "makeNoteTitle error" + exception.getCause());
            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mnoteID, -1L, null, null, null, 0L);
            exception.printStackTrace();
        }
    }

    public static void makeNoteWithImage(final int mNoteId, final int mPageNumber, final long pageId, final long mTime, final String noteBookGuid) {
        // Overload for an ordinary page note: not a paper command and an empty paper title.
        makeNoteWithImage(mNoteId, mPageNumber, pageId, mTime, noteBookGuid, false, "");
    }

    public static void makeNoteWithImage(final int mNoteId, final int mPageNumber, final long mPageId, final long mTime, String mNotebookGuid, final boolean isPaperCommand, String paperTitle) {
        // Builds a note around the page image, names and tags it, and creates it in notebook
        // mNotebookGuid. On success an ordinary note reports code 4 with the note id, page id, new
        // note guid, the en-media tag of its first resource and mTime, while a paper command
        // reports nothing on success or on failures other than error code 7.
        Note note = EvernoteWithImage.UpdateNoteImage(mNoteId, mPageNumber, mPageId);
        String title = null;

        if (isPaperCommand) {
            StringBuilder sb = new StringBuilder();
            // Each of space / ? % * : | " < > . becomes an underscore: paper "My Notes.v2" on page
            // 3 gives "My_Notes_v2_p3", and a page number of 0 or less gives "My_Notes_v2_" with
            // no page part.
            sb.append(paperTitle.replaceAll("[ /?%*:|\"<>.]", "_"));
            sb.append("_");
            if(mPageNumber > 0) {
                sb.append("p").append(mPageNumber);
            }
            title = sb.toString();
        } else {
            title = NotePrefix + mPageNumber;
        }

        note.setTitle(title);
        note.setNotebookGuid(mNotebookGuid);
        final long mNoteId_deligate = mNoteId;
        // Clears any tag names and guids carried on the built note, so only the page's stored tags
        // below are sent.
        note.unsetTagNames();
        note.unsetTagGuids();

        note.setTagNames(NoteStore.Tags.getPageTags(EvernoteSetting.context.getContentResolver(), mPageId));

        Log.d(TAG, TAG + "new page Title : " + NotePrefix + mPageId + "  NotebookGuid = " + mNotebookGuid);

        try {
            if (!EvernoteAccountCtrl.getInstance().CheckAccount()) {
                return;
            }
            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .createNote(note, new OnClientCallback<Note>() {
                @Override
                public void onSuccess(Note data) {
                    if (isPaperCommand) {
                        // 에버노트 Make paper commands 시 처리할 사항이 따로 없음.
                        return;
                    }
                    // Comes from the first resource of the created note; updateResource later
                    // takes a tag of this form as aoriHass to find the image markup it replaces.
                    String ENmediaHashTag = EvernoteUtil.createEnMediaTag(data.getResources().get(0));
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(4, mNoteId_deligate, mPageId, null, data.getGuid(), ENmediaHashTag, mTime);
                    Log.d(TAG, TAG + mNoteId_deligate + "," + mPageId + "success new page");
                }

                @Override
                public void onException(Exception exception) {
                    Log.e(TAG, TAG + mNoteId_deligate + ", " + mPageId + " fail new page");
                    Log.e(TAG, TAG + "에러 메시지 " + exception.getCause());

                    Throwable causedException = exception.getCause();
                    if (causedException instanceof EDAMUserException) {
                        EDAMUserException userException = (EDAMUserException) causedException;
                        int ErrorCode = userException.getErrorCode().getValue();
                        // Error code 7 reports 32 even for paper commands, because this check
                        // comes before the paper-command return below.
                        if (ErrorCode == 7) {
                            UpdateEverNote.callback.onReceiveEvernoteUpdate(32, 0L, 0L, null, null, null, 0L);
                            return;
                        }
                    }

                    if (isPaperCommand) return;

                    // Ordinary pages report 31 with both the note id and the page id.
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mNoteId_deligate, mPageId, null, null, null, 0L);
                }
            });
        } catch (TTransportException exception) {
            Log.e(TAG, TAG + "makeNoteWithImage error" + exception.getCause());
            // Transport failures are silent for paper commands.
            if (isPaperCommand) {
                return;
            }
            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mNoteId_deligate, mPageId, null, null, null, 0L);
            exception.printStackTrace();
        }
    }

    public static void updateNoteOnlyResource(final int mNotetype, final int mPagenumber, final long mpageId, final long mTime, String noteGuid, final String mResoureHashTag, final String mnoteGuid) {

        // Fetches note noteGuid and hands it to updateResource; if the note is gone,
        // makeNoteWithImage creates a new one with mnoteGuid as its notebook guid and mNotetype as
        // its note id.
        Log.d(TAG, TAG + mNotetype + "," + mpageId + " start get note");

        try {
            if (!EvernoteAccountCtrl.getInstance().CheckAccount()) {
                return;
            }
            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .getNote(noteGuid, true, true, false, false, new OnClientCallback<Note>() {
                @Override
                public void onSuccess(Note data) {
                    Log.d(TAG, TAG + mNotetype + "," + mPagenumber + " success get note");
                    updateResource(data, mNotetype, mPagenumber, mpageId, mResoureHashTag, mTime);
                }

                @Override
                public void onException(Exception exception) {
                    Log.e(TAG, TAG + exception.getCause());
                    if (exception.getCause() instanceof EDAMNotFoundException) {
                        Log.d(TAG, TAG + "note not found ======> create new note");
                        makeNoteWithImage(mNotetype, mPagenumber, mpageId, mTime, mnoteGuid);
                    } else {
                        Log.e(TAG, TAG + "에러 발생 롤백함");
                        // Reports 31 with mNotetype and mPagenumber in the two id slots.
                        UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mNotetype, mPagenumber, null, null, null, 0);
                    }
                }
            });
        } catch (TTransportException exception) {
            Log.e(TAG, TAG + "getNote error" + exception.getCause());
            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, mNotetype, mPagenumber, null, null, null, 0L);
            exception.printStackTrace();
        }

    }

    private static void updateResource(Note note, final int mNotetype, final int mPagenumber, final long mpageId, final String aoriHass, final long mtimestamp) {

        // Adds a freshly rendered page image as a new resource, resets the tags to the page's
        // stored tags, points the content at the new image and sends the whole note back with
        // updateNote.
        Log.d(TAG, TAG + mNotetype + "," + mPagenumber + " start resource update");

        Resource newRes = EvernoteWithImage.UpdateResourceImage(mNotetype, mPagenumber, mpageId);
        // Existing resources are not removed here; the new one is added alongside them.
        note.addToResources(newRes);

        note.unsetTagNames();
        note.unsetTagGuids();
        note.setTagNames(NoteStore.Tags.getPageTags(EvernoteSetting.context.getContentResolver(), mpageId));

        final String defualtTag = EvernoteUtil.createEnMediaTag(newRes);
        String aoriCont = note.getContent();

        String newCont;
        // matches needs the whole content to fit the pattern of any text, a space, the old tag,
        // any text and a trailing space; only then is the old tag replaced in place by the new
        // one.
        if (aoriCont.matches(".* " + aoriHass + ".* ")) {
            newCont = aoriCont.replace(aoriHass, defualtTag);
        } else {
            if (aoriCont != null) {
                // Otherwise the closing tag is removed, the old tag is deleted if given, and the
                // new tag plus a fresh closing tag are appended, so "<en-note>X</en-note>" becomes
                // "<en-note>X" + new tag + "</en-note>".
                aoriCont = aoriCont.replace("</en-note>", "");
                if (aoriHass != null) {
                    newCont = aoriCont.replace(aoriHass, "");
                } else {
                    newCont = aoriCont;
                }
                newCont = newCont + defualtTag + "</en-note>";
            } else {
                newCont = null;
            }

        }
        note.setContent(newCont);
        try {
            if (!EvernoteAccountCtrl.getInstance().CheckAccount()) {
                return;
            }

            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .updateNote(note, new OnClientCallback<Note>() {

                @Override
                public void onSuccess(Note data) {
                    // Success reports code 8 with the page id, the new en-media tag and
                    // mtimestamp.
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(8, 0L, mpageId, null, null, defualtTag, mtimestamp);
                    Log.d(TAG, TAG + mNotetype + "," + mPagenumber + "," + mpageId + " success resource update");
                }

                @Override
                public void onException(Exception exception) {
                    Log.e(TAG, TAG + mNotetype + "," + mPagenumber + " fail resource update");
                    Log.e(TAG, TAG + exception.getCause());

                    //에러 메시지 체크, 오류인가 ? 리프레시 토큰인가?
                    Throwable causedException = exception.getCause();
                    Log.e(TAG, TAG + "에러 메세지 =" + exception.getCause());
                    if (causedException instanceof EDAMUserException) {
                        EDAMUserException userException = (EDAMUserException) causedException;
                        int ErrorCode = userException.getErrorCode().getValue();
                        // Error code 7 reports 32 and stops; any other failure reports 31 with the
                        // page id.
                        if (ErrorCode == 7) {
                            UpdateEverNote.callback.onReceiveEvernoteUpdate(32, 0L, 0L, null, null, null, 0L);
                            return;
                        }
                    }
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(31, 0L, mpageId, null, null, null, 0L);
                }
            });
        } catch (TTransportException exception) {
            Log.e(TAG, TAG + "updateNote error" + exception.getCause());
            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, 0L, mpageId, null, null, null, 0L);
            exception.printStackTrace();
        }
    }

    /**
     * Deletes note mnoteGuid; success reports 15 with that guid, and any failure reports 31 with
     * -1 for both ids.
     */
    public static void deleteNote(final String mnoteGuid) {
        try {
            if (!EvernoteAccountCtrl.getInstance().CheckAccount()) {
                return;
            }
            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .deleteNote(mnoteGuid, new OnClientCallback<Integer>() {
                @Override
                public void onSuccess(Integer data) {
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(15, 0L, 0L, null, mnoteGuid, null, 0L);
                }

                @Override
                public void onException(Exception exception) {
                    Log.e(TAG, TAG + exception.getCause());
                    UpdateEverNote.callback.onReceiveEvernoteUpdate(31, -1L, -1L, null, null, null, 0L);
                }
            });
        } catch (TTransportException exception) {
            Log.e(TAG, TAG + "deleteNote error" + exception);
            UpdateEverNote.callback.onReceiveEvernoteUpdate(31, -1L, -1L, null, null, null, 0L);
            exception.printStackTrace();
        }
    }

    /**
     * Requests a resource by guid with all data flags false; both callbacks are empty, so nothing
     * is reported or stored, and transport errors are only printed.
     */
    public static void getResouce(final String Resourceguid) {

        try {
            if (!EvernoteAccountCtrl.getInstance().CheckAccount()) {
                return;
            }

            EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient()
                    .getResource(Resourceguid, false, false, false, false, new OnClientCallback<Resource>() {

                @Override
                public void onException(Exception exception) {

                }

                @Override
                public void onSuccess(Resource data) {

                }


            });
        } catch (TTransportException exception) {
            exception.printStackTrace();
        }

    }


}
