// Stand-in for the iink SDK (com.evtatec.iink): the export formats the app asks for.
package com.evtatec.iink;

public enum MimeType {
    JIIX, DOCX, PPTX
}
