// Stand-in for the iink SDK (com.evtatec.iink): a block of an editor's part; the root block holds all its ink.
package com.evtatec.iink;

public class ContentBlock {
    final Editor mEditor;

    ContentBlock(Editor editor) {
        mEditor = editor;
    }
}
