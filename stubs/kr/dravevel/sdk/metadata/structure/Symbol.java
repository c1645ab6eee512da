// Stand-in for the pen SDK's paper symbol (kr.dravevel.sdk.metadata.structure.Symbol): a named area of a page.
package kr.dravevel.sdk.metadata.structure;

public class Symbol {
	public int noteId, pageId;
	public String name, action, param;
	public float left, top, right, bottom;

	public Symbol(int noteId, int pageId, String name, String action, String param, float left, float top, float right, float bottom) {
		this.noteId = noteId;
		this.pageId = pageId;
		this.name = name;
		this.action = action;
		this.param = param;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public String getParam() { return param; }
	public float getX() { return left; }
	public float getY() { return top; }
	public float getWidth() { return right - left; }
	public float getHeight() { return bottom - top; }

	public boolean contains(float x, float y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}
}
