// Stand-in for the vendor's resource server (resources.example/resource/res_iink_1.3/<lang>.zip):
// each handwriting language pack it is given is served as one zip built on request, holding the
// pack's files (conf/<lang>.conf, resources/<lang>/...); an unknown pack answers 404.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LanguagePackServer {

	private static final String PREFIX = "/resource/res_iink_1.3/";

	/** Language name (e.g. "de_DE") to the pack's files, by path inside the zip. */
	public final Map<String, Map<String, byte[]>> packs = new LinkedHashMap<String, Map<String, byte[]>>();

	public static LanguagePackServer start(HostServer host) {
		final LanguagePackServer s = new LanguagePackServer();
		host.route(PREFIX, new HostServer.Route() {
			@Override
			public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
				String name = req.path.substring(PREFIX.length());
				Map<String, byte[]> files = name.endsWith(".zip") ? s.packs.get(name.substring(0, name.length() - 4)) : null;
				if (files == null) {
					HostServer.send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bos);
				for (Map.Entry<String, byte[]> f : files.entrySet()) {
					zip.putNextEntry(new ZipEntry(f.getKey()));
					zip.write(f.getValue());
					zip.closeEntry();
				}
				zip.close();
				HostServer.send(ex, 200, "application/zip", bos.toByteArray());
			}
		});
		return s;
	}
}
