// Stand-in for outside HTTPS servers (Google Drive v2, Microsoft Graph): the shared part of their
// small working replacements. An HTTPS server on 127.0.0.1 answers under the real host names with
// a certificate made for them at start (by the JDK's keytool). Clients reach it through a setting:
// use() makes this JVM send https traffic through a CONNECT tunnel on 127.0.0.1 (https.proxyHost /
// https.proxyPort) and trust the certificate. Like Google's servers, a POST carrying
// X-HTTP-Method-Override is taken as that method (how HttpURLConnection, which has no PATCH, sends one).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class HttpsStandIn implements HttpHandler {
    private static final char[] PASSWORD = "standin".toCharArray();

    private final String[] mHosts;
    private HttpsServer mServer;
    private ServerSocket mTunnel;
    private SSLContext mContext;
    /** "METHOD path?query" of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    protected HttpsStandIn(String... hosts) {
        mHosts = hosts;
    }

    /** One request; method is the effective one (after X-HTTP-Method-Override). */
    protected abstract void serve(HttpExchange exchange, String method, String path, byte[] body) throws Exception;

    public HttpsStandIn start() throws Exception {
        mContext = makeContext();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(mContext));
        mServer.createContext("/", this);
        mServer.start();
        mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptTunnels();
            }
        }, getClass().getSimpleName() + "-tunnel");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Points this JVM's https clients at this server: proxy settings and a trusted certificate. */
    public HttpsStandIn use() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(mContext.getSocketFactory());
        return this;
    }

    public void stop() throws IOException {
        if (mServer != null) mServer.stop(0);
        if (mTunnel != null) mTunnel.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private SSLContext makeContext() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        StringBuilder san = new StringBuilder();
        for (String host : mHosts) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "standin",
                "-dname", "CN=" + mHosts[0], "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        readAll(p.getInputStream());
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** CONNECT host:port tunnels, all ending at the HTTPS server. */
    private void acceptTunnels() {
        while (!mTunnel.isClosed()) {
            try {
                final Socket client = mTunnel.accept();
                new Thread(new Runnable() {
                    public void run() {
                        tunnel(client);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            Thread up = pipe(in, server.getOutputStream());
            pipe(server.getInputStream(), c.getOutputStream()).join();
            up.join();
        } catch (Exception e) {
            // the connection ended
        }
    }

    private static Thread pipe(final InputStream in, final OutputStream out) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[16384];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                    out.close();
                } catch (IOException e) {
                    // the other side closed
                }
            }
        });
        t.start();
        return t;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase();
            String uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            requests.add(method + " " + uri);
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
            serve(exchange, method, exchange.getRequestURI().getPath(), readAll(body));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    protected static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
