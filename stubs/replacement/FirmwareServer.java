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
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FirmwareServer {

	private final JSONObject mList = new JSONObject();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	/** Speed of the firmware server's link; 0 sends at once. */
	private volatile int mBytesPerSecond = 0;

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

	public void setBytesPerSecond(int bytesPerSecond) {
		mBytesPerSecond = bytesPerSecond;
	}

	private void serve(HostServer.Request req, HttpExchange ex) throws IOException {
		String host = req.host == null ? "" : req.host;
		String path = req.path.substring(req.path.indexOf('/', "/resource/".length()));
		byte[] file;
		synchronized (this) {
			file = mFiles.get(path);
		}
		if (host.startsWith("files.example") && path.equals("/firmware_all_3.json")) {
			synchronized (this) {
				HostServer.sendJson(ex, 200, mList);
			}
		} else if (host.startsWith("fw.example") && file != null) {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, file.length);
			OutputStream os = ex.getResponseBody();
			for (int off = 0; off < file.length; off += 1024) {
				os.write(file, off, Math.min(1024, file.length - off));
				os.flush();
				if (mBytesPerSecond > 0) {
					try {
						Thread.sleep(1024 * 1000L / mBytesPerSecond);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			}
			os.close();
		} else {
			HostServer.send(ex, 404, "text/plain", new byte[0]);
		}
	}
}
