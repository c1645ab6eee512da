// Stand-in for the pen SDK's listener (kr.dravevel.sdk.pen.penmsg.IOfflineDataListener): offline strokes of a note (protocol 2 pens).
package kr.dravevel.sdk.pen.penmsg;

import kr.dravevel.sdk.ink.structure.Stroke;

public interface IOfflineDataListener {
	void onReceiveOfflineStrokes(String deviceAddress, Stroke[] strokes, int sectionId, int ownerId, int noteId);
}
