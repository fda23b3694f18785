/*
 * Stand-in for Facebook's Graph servers (a sign-in service, which is not rebuilt here). Once
 * install()ed, every https connection to a facebook.com host, which only the served Facebook SDK
 * opens, is answered here and never leaves the machine; other https addresses go to Java's own
 * handler. "me" with an access token answers the account that the system properties
 * signin.facebook.email and signin.facebook.name name; every other Graph request (the SDK's app
 * settings, gatekeepers and app events) gets a Graph error. Plain Java: the test runs install it
 * before Robolectric starts (surefire's listener signin.KeepFacebookLocal, see pom.xml).
 */
package signin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

public final class FacebookGraph extends URLStreamHandler implements URLStreamHandlerFactory {
    /** An https address made before install, so it keeps Java's own handler. */
    private static URL javaHttps;

    private FacebookGraph() {
    }

    public static synchronized void install() {
        if (javaHttps != null) {
            return;
        }
        try {
            javaHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new FacebookGraph());
        } catch (Error | MalformedURLException e) {
            // another copy of this class (another class loader) installed it already
        }
    }

    /** The Facebook user id of the account with this e-mail. */
    public static String userId(String email) {
        return Long.toString(email.hashCode() & 0xffffffffL);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String host = url.getHost();
        if (host.equals("facebook.com") || host.endsWith(".facebook.com")) {
            return new Answer(url);
        }
        return new URL(javaHttps, url.toExternalForm()).openConnection();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static final class Answer extends HttpURLConnection {
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private byte[] body;

        Answer(URL url) {
            super(url);
        }

        private void answer() {
            if (body != null) {
                return;
            }
            String email = System.getProperty("signin.facebook.email", "");
            String query = url.getQuery() == null ? "" : url.getQuery();
            String json;
            if (url.getPath().matches("/(v[0-9.]+/)?me") && query.contains("access_token=") && !email.isEmpty()) {
                responseCode = HTTP_OK;
                json = "{\"id\":" + quote(userId(email)) + ",\"name\":" + quote(System.getProperty("signin.facebook.name", ""))
                        + ",\"email\":" + quote(email) + "}";
            } else {
                responseCode = HTTP_BAD_REQUEST;
                json = "{\"error\":{\"message\":\"The sign-in stand-in answers only me, with a token\",\"type\":\"GraphMethodException\",\"code\":100}}";
            }
            body = json.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() {
            return sent;
        }

        @Override
        public int getResponseCode() {
            answer();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            answer();
            if (responseCode >= HTTP_BAD_REQUEST) {
                throw new IOException("Graph error " + responseCode);
            }
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            answer();
            return responseCode >= HTTP_BAD_REQUEST ? new ByteArrayInputStream(body) : null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
