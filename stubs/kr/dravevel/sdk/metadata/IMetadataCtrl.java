// Stand-in for the pen SDK's note metadata interface (kr.dravevel.sdk.metadata.IMetadataCtrl).
package kr.dravevel.sdk.metadata;

import java.io.InputStream;
import java.util.ArrayList;

import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.structure.Symbol;

public interface IMetadataCtrl {
	void parseBySAX(InputStream is) throws Exception;

	float getPageWidth(int noteId, int pageId);
	float getPageHeight(int noteId, int pageId);
	float getPageMarginLeft(int noteId, int pageId);
	float getPageMarginTop(int noteId, int pageId);

	int getKind(int noteId);
	float getNoteOffsetLeft(int noteId);
	float getNoteOffsetTop(int noteId);
	String getTitle(int noteId);
	ArrayList<Integer> getNoteTypeList(int kind);
	String getExtraInfo(int noteId);
	int getOwnerCode(int noteId);
	int getSectionCode(int noteId);
	int getStartPage(int noteId);
	int getTotalPages(int noteId);

	Symbol[] findApplicableSymbols(int noteId, int pageId);
	Symbol[] findApplicableSymbols(int noteId, int pageId, float x, float y);
	Symbol[] findApplicableSymbols(Stroke stroke);
	Symbol[] findApplicableSymbols(Stroke stroke, float offsetLeft, float offsetTop);
}
