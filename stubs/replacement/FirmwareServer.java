// Stand-in for the vendor's firmware servers: the file server (files.example) that serves the
// firmware list resource/fw20/firmware_all_3.json (resource/dev_fw for the development server) and
// the firmware server (fw.example) that serves each file at resource/fw20 + the list's "location".
// It adds its paths to HostServer. The list is built from the firmware files put here: model ->
// (pen name or "COMMON") -> {version, size, location}.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirmwareServer {

	private final JSONObject mList = new JSONObject();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

	public FirmwareServer(HostServer server) {
		HostServer.Route route = new HostServer.Route() {
			@Override
			public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
				FirmwareServer.this.serve(req, ex);
			}
		};
		server.route("/resource/fw20/", route);
		server.route("/resource/dev_fw/", route);
	}

	/** Puts a firmware file for the model (and pen name, or "COMMON" for every pen of the model). */
	public synchronized String addFirmware(String model, String penName, String version, byte[] data) {
		String location = "/files/FW_" + model + "_" + version + ".bin";
		try {
			JSONObject byName = mList.optJSONObject(model);
			if (byName == null) {
				byName = new JSONObject();
				mList.put(model, byName);
			}
			byName.put(penName, new JSONObject().put("version", version).put("size", data.length).put("location", location));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		mFiles.put(location, data);
		return location;
	}

	private synchronized void serve(HostServer.Request req, HttpExchange ex) throws IOException {
		String host = req.host == null ? "" : req.host;
		String path = req.path.substring(req.path.indexOf('/', "/resource/".length()));
		if (host.startsWith("files.example") && path.equals("/firmware_all_3.json")) {
			HostServer.sendJson(ex, 200, mList);
		} else if (host.startsWith("fw.example") && mFiles.containsKey(path)) {
			HostServer.send(ex, 200, "application/octet-stream", mFiles.get(path));
		} else {
			HostServer.send(ex, 404, "text/plain", new byte[0]);
		}
	}
}
