// Stand-in for the host's HTTP stack (part of reaching the Microsoft Graph replacement): Android's
// HttpsURLConnection sends PATCH, a JVM's refuses it. For the given hosts this URL handler hands
// out connections that send PATCH as POST with X-HTTP-Method-Override, and otherwise pass every
// call on to the JVM's own connection. Other hosts keep the JVM's connections.
package replacement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public class GraphConnection extends HttpsURLConnection {
    private static final Set<String> HOSTS = new HashSet<>();
    private static URL sJvmHttps;

    /** Once per JVM: the handler factory can be set only once. */
    static synchronized void install(String... hosts) {
        HOSTS.addAll(Arrays.asList(hosts));
        if (sJvmHttps != null) return;
        try {
            sJvmHttps = new URL("https://localhost/"); // keeps the JVM's own https handler
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"https".equals(protocol)) return null;
                return new URLStreamHandler() {
                    protected URLConnection openConnection(URL u) throws IOException {
                        HttpsURLConnection jvm = (HttpsURLConnection) new URL(sJvmHttps, u.toExternalForm()).openConnection();
                        return HOSTS.contains(u.getHost()) ? new GraphConnection(u, jvm) : jvm;
                    }
                };
            }
        });
    }

    private final HttpsURLConnection mJvm;
    private String mMethod = "GET";

    private GraphConnection(URL url, HttpsURLConnection jvm) {
        super(url);
        mJvm = jvm;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        mMethod = method;
        if (method.equals("PATCH")) {
            mJvm.setRequestMethod("POST");
            mJvm.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            mJvm.setRequestMethod(method);
        }
    }

    @Override public String getRequestMethod() { return mMethod; }
    @Override public void setDoInput(boolean v) { mJvm.setDoInput(v); }
    @Override public void setDoOutput(boolean v) { mJvm.setDoOutput(v); }
    @Override public void setUseCaches(boolean v) { mJvm.setUseCaches(v); }
    @Override public void setConnectTimeout(int t) { mJvm.setConnectTimeout(t); }
    @Override public void setReadTimeout(int t) { mJvm.setReadTimeout(t); }
    @Override public void setRequestProperty(String k, String v) { mJvm.setRequestProperty(k, v); }
    @Override public void addRequestProperty(String k, String v) { mJvm.addRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return mJvm.getRequestProperty(k); }
    @Override public void connect() throws IOException { mJvm.connect(); }
    @Override public void disconnect() { mJvm.disconnect(); }
    @Override public boolean usingProxy() { return mJvm.usingProxy(); }
    @Override public OutputStream getOutputStream() throws IOException { return mJvm.getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { return mJvm.getInputStream(); }
    @Override public InputStream getErrorStream() { return mJvm.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return mJvm.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return mJvm.getResponseMessage(); }
    @Override public Map<String, List<String>> getHeaderFields() { return mJvm.getHeaderFields(); }
    @Override public String getHeaderField(String name) { return mJvm.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return mJvm.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return mJvm.getHeaderFieldKey(n); }
    @Override public String getContentType() { return mJvm.getContentType(); }
    @Override public int getContentLength() { return mJvm.getContentLength(); }
    @Override public String getCipherSuite() { return mJvm.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return mJvm.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return mJvm.getServerCertificates(); }
}
