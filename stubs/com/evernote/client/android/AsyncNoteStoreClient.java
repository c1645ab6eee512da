// Stand-in for the Evernote Android SDK 1.x (its version is not served): the note store of the
// signed-in user, kept on this machine as one file per notebook and per note (the real Evernote
// API types, serialised) below the user's directory. Calls run in order on one worker thread;
// the outcome reaches the callback on the main thread, a store error as the exception's cause.
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncNoteStoreClient {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final File mNotebooks, mNotes, mUsn;

    AsyncNoteStoreClient(File userDir) {
        mUsn = new File(userDir, "usn");
        mNotebooks = new File(userDir, "notebooks");
        mNotes = new File(userDir, "notes");
        mNotebooks.mkdirs();
        mNotes.mkdirs();
    }

    private <T> void run(final Callable<T> call, final OnClientCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            public void run() {
                try {
                    final T result = call.call();
                    main.post(new Runnable() { public void run() { callback.onSuccess(result); } });
                } catch (final Exception e) {
                    main.post(new Runnable() { public void run() { callback.onException(new Exception(e.toString(), e)); } });
                }
            }
        });
    }

    /** The account's update count, raised by every change as Evernote's update sequence number. */
    private int nextUsn() throws Exception {
        int usn = mUsn.isFile() ? Integer.parseInt(new String(java.nio.file.Files.readAllBytes(mUsn.toPath())).trim()) + 1 : 1;
        java.nio.file.Files.write(mUsn.toPath(), String.valueOf(usn).getBytes());
        return usn;
    }

    private static void save(File dir, String guid, Object value) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, guid)))) {
            out.writeObject(value);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T load(File dir, String guid, String what) throws Exception {
        File f = new File(dir, String.valueOf(guid));
        if (guid == null || !f.isFile()) {
            EDAMNotFoundException e = new EDAMNotFoundException();
            e.setIdentifier(what);
            e.setKey(guid);
            throw e;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (T) in.readObject();
        }
    }

    private void checkName(Notebook notebook) throws Exception {
        // Only blank names and names already used by another notebook are rejected here, while
        // Evernote also rejects a name that is too long or has leading or trailing spaces
        // (BAD_DATA_FORMAT).
        if (notebook.getName() == null || notebook.getName().trim().isEmpty())
            throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED);
        for (String guid : mNotebooks.list()) {
            Notebook other = load(mNotebooks, guid, "Notebook.guid");
            if (!guid.equals(notebook.getGuid()) && other.getName().equalsIgnoreCase(notebook.getName()))
                throw new EDAMUserException(EDAMErrorCode.DATA_CONFLICT);
        }
    }

    public void createNotebook(final Notebook notebook, OnClientCallback<Notebook> callback) {
        run(new Callable<Notebook>() {
            public Notebook call() throws Exception {
                Notebook stored = notebook.deepCopy();
                stored.setGuid(UUID.randomUUID().toString());
                checkName(stored);
                stored.setServiceCreated(System.currentTimeMillis());
                stored.setServiceUpdated(System.currentTimeMillis());
                stored.setUpdateSequenceNum(nextUsn());
                save(mNotebooks, stored.getGuid(), stored);
                return stored;
            }
        }, callback);
    }

    public void getNotebook(final String guid, OnClientCallback<Notebook> callback) {
        run(new Callable<Notebook>() {
            public Notebook call() throws Exception {
                return load(mNotebooks, guid, "Notebook.guid");
            }
        }, callback);
    }

    public void updateNotebook(final Notebook notebook, OnClientCallback<Integer> callback) {
        run(new Callable<Integer>() {
            public Integer call() throws Exception {
                Notebook stored = load(mNotebooks, notebook.getGuid(), "Notebook.guid");
                // Only the name and, when set, the stack of the passed notebook are applied in
                // this stub, while Evernote's updateNotebook also applies other fields such as
                // defaultNotebook.
                stored.setName(notebook.getName());
                if (notebook.isSetStack()) stored.setStack(notebook.getStack());
                checkName(stored);
                stored.setServiceUpdated(System.currentTimeMillis());
                stored.setUpdateSequenceNum(nextUsn());
                save(mNotebooks, stored.getGuid(), stored);
                return stored.getUpdateSequenceNum();
            }
        }, callback);
    }

    /** Gives new resources their guids and stores the note. */
    private Note store(Note note) throws Exception {
        // The title and content are only checked for presence here, while Evernote also checks the
        // title's length and format and validates the content as ENML.
        if (note.getTitle() == null || note.getContent() == null) throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED);
        if (note.getNotebookGuid() != null) load(mNotebooks, note.getNotebookGuid(), "Note.notebookGuid");
        if (note.getResources() != null) {
            for (Resource r : note.getResources()) {
                if (r.getGuid() == null) r.setGuid(UUID.randomUUID().toString());
                r.setNoteGuid(note.getGuid());
            }
        }
        note.setUpdated(System.currentTimeMillis());
        note.setUpdateSequenceNum(nextUsn());
        save(mNotes, note.getGuid(), note);
        return note;
    }

    public void createNote(final Note note, OnClientCallback<Note> callback) {
        run(new Callable<Note>() {
            public Note call() throws Exception {
                Note stored = note.deepCopy();
                stored.setGuid(UUID.randomUUID().toString());
                stored.setCreated(System.currentTimeMillis());
                stored.setActive(true);
                return store(stored);
            }
        }, callback);
    }

    /**
     * This stub ignores withResourcesRecognition and withResourcesAlternateData and never returns
     * recognition or alternate data, which Evernote's getNote includes when these are true.
     */
    public void getNote(final String guid, final boolean withContent, final boolean withResourcesData, boolean withResourcesRecognition,
                        boolean withResourcesAlternateData, OnClientCallback<Note> callback) {
        run(new Callable<Note>() {
            public Note call() throws Exception {
                Note note = load(mNotes, guid, "Note.guid");
                if (!withContent) note.unsetContent();
                if (!withResourcesData && note.getResources() != null)
                    for (Resource r : note.getResources()) r.getData().unsetBody();
                return note;
            }
        }, callback);
    }

    public void updateNote(final Note note, OnClientCallback<Note> callback) {
        run(new Callable<Note>() {
            public Note call() throws Exception {
                Note stored = load(mNotes, note.getGuid(), "Note.guid");
                Note updated = note.deepCopy();
                updated.setCreated(stored.getCreated());
                updated.setActive(stored.isActive());
                return store(updated);
            }
        }, callback);
    }

    /** Moves the note to the trash, as Evernote does. */
    public void deleteNote(final String guid, OnClientCallback<Integer> callback) {
        run(new Callable<Integer>() {
            public Integer call() throws Exception {
                Note stored = load(mNotes, guid, "Note.guid");
                stored.setActive(false);
                stored.setDeleted(System.currentTimeMillis());
                stored.setUpdateSequenceNum(nextUsn());
                save(mNotes, guid, stored);
                return stored.getUpdateSequenceNum();
            }
        }, callback);
    }

    /**
     * This stub ignores withRecognition, withAttributes and withAlternateData, so attributes
     * always come back, while Evernote's getResource leaves them out unless withAttributes is
     * true.
     */
    public void getResource(final String guid, final boolean withData, boolean withRecognition, boolean withAttributes,
                            boolean withAlternateData, OnClientCallback<Resource> callback) {
        run(new Callable<Resource>() {
            public Resource call() throws Exception {
                for (String noteGuid : mNotes.list()) {
                    Note note = load(mNotes, noteGuid, "Note.guid");
                    if (note.getResources() != null)
                        for (Resource r : note.getResources())
                            if (guid.equals(r.getGuid())) {
                                if (!withData) r.getData().unsetBody();
                                return r;
                            }
                }
                return load(mNotes, null, "Resource.guid");
            }
        }, callback);
    }
}
