package kr.dravevel.neonote.hwr.uireferenceimplementation;

import com.evtatec.iink.Editor;

import java.io.File;

/**
 * Loads the images of an editor's content, keeping them in a cache folder. The engine stand-in
 * exports no image blocks, so nothing asks it for one yet.
 */
public class ImageLoader {

    private final Editor editor;
    private final File cacheDir;

    public ImageLoader(Editor editor, File cacheDir) {
        this.editor = editor;
        this.cacheDir = cacheDir;
    }

}
