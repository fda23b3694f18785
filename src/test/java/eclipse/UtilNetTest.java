/*
 * Runs Util.getURL against a JDK HttpServer on a free loopback port, started before each test and
 * stopped after it. The handler echoes the request method and query. For /login it answers a JSON
 * object that carries the method and the raw form body, and for /missing it answers 404. This lets
 * the tests see exactly what getURL sent and what it returns for errors and for a closed port.
 */
package eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** getURL, called on the main thread as the login and restore buttons call it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UtilNetTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        Util.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Port 0 asks the OS for any free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The request body is read in full so that a POST form body can be echoed back.
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0)
                    body.write(buf, 0, n);
                String query = exchange.getRequestURI().getRawQuery();
                String answer = exchange.getRequestURI().getPath().equals("/login")
                        ? "{\"res\":\"1\",\"got\":\"" + exchange.getRequestMethod() + " " + body.toString("UTF-8") + "\"}"
                        : exchange.getRequestMethod() + " " + query;
                byte[] bytes = answer.getBytes("UTF-8");
                // The declared length must equal the number of bytes written below.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the response stream completes the exchange.
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getAndFormPostReturnTheBody() {
        // A GET sends the query unchanged, and getURL returns the response body as is.
        assertEquals("GET a=1", Util.getURL(base + "/restore?a=1"));

        Hashtable params = new Hashtable();
        params.put("user", "王 小明");
        // The params travel as a UTF-8 form-encoded POST body, with the space encoded as '+'.
        Hashtable table = Util.toHashtable(Util.toJSONObject(Util.getURL(base + "/login", "POST", params)));
        assertEquals("1", table.get("res"));
        assertEquals("POST user=%E7%8E%8B+%E5%B0%8F%E6%98%8E", table.get("got"));
    }

    @Test
    public void failuresGiveAnEmptyBodyThatParsesToNothing() {
        // A 404 response gives an empty string rather than the body.
        assertEquals("", Util.getURL(base + "/missing"));
        int port = server.getAddress().getPort();
        // Stopping the server first turns the POST into a connection failure.
        server.stop(0);
        String ret = Util.getURL("http://127.0.0.1:" + port + "/login", "POST", new Hashtable());
        assertEquals("", ret);
        // The empty body parses to an empty table, so "res" reads as null.
        assertNull(Util.toHashtable(Util.toJSONObject(ret)).get("res"));
    }
}
