// Stand-in for the pen SDK's pen message (kr.dravevel.sdk.pen.penmsg.PenMsg): a type (PenMsgType) and JSON content.
package kr.dravevel.sdk.pen.penmsg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenMsg {
	public int penMsgType;
	public String content;

	public PenMsg(int penMsgType, String content) {
		this.penMsgType = penMsgType;
		this.content = content;
	}

	public PenMsg(int penMsgType, JSONObject content) {
		this(penMsgType, content.toString());
	}

	public String getContent() {
		return content;
	}

	public JSONObject getContentByJSONObject() {
		try {
			return new JSONObject(content);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONArray getContentByJSONArray() {
		try {
			return new JSONArray(content);
		} catch (Exception e) {
			return null;
		}
	}
}
