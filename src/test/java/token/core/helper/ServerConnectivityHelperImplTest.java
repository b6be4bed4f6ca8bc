/*
 * Checks ServerConnectivityHelperImpl against a local HttpServer that echoes method, raw query,
 * body and Authorization header back, separated by spaces. GET must send the parameters as a
 * query, POST as a form body with the token in the Authorization header. A socket that never
 * answers must be reported as a timeout, and a closed port as a failure to connect, each as its
 * RegistrationException error code.
 */
package token.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import token.core.exception.RegistrationException;

public class ServerConnectivityHelperImplTest {

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the actual port is read back when building the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the whole request body byte by byte, so an empty body echoes as an empty
                // string.
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
                // A missing query or header is echoed as "null", which is what the expected
                // strings rely on.
                String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                        + body + " " + exchange.getRequestHeaders().getFirst("Authorization");
                // A response length of 0 makes HttpServer send the body chunked, so its length
                // need not be known first.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(answer.getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> parameters() {
        // LinkedHashMap keeps insertion order, so the encoded parameters come out in the order the
        // expected strings use.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // The space and the ampersand check URL form encoding: "a b" becomes "a+b" and "p&w"
        // becomes "p%26w".
        parameters.put("UserName", "a b");
        parameters.put("Password", "p&w");
        return parameters;
    }

    @Test
    public void getSendsTheParametersAsAQuery() throws Exception {
        String answer = new ServerConnectivityHelperImpl("GET", 2000).processConnection(url, parameters());
        // GET puts the parameters in the query; the body is empty, hence the two spaces, and no
        // Authorization header is sent.
        assertEquals("GET UserName=a+b&Password=p%26w  null", answer);
    }

    @Test
    public void postSendsTheParametersAsAFormWithTheToken() throws Exception {
        String answer = new ServerConnectivityHelperImpl("POST", 2000).processConnection(url, "token-1", parameters());
        // POST sends the parameters as the body, with no query, and the token as the Authorization
        // header.
        assertEquals("POST null UserName=a+b&Password=p%26w token-1", answer);
    }

    @Test
    public void aServerThatNeverAnswersIsATimeoutAndAClosedPortAFailureToConnect() throws Exception {
        // A listening socket that never accepts: connecting succeeds through its backlog of 1, but
        // no reply ever comes, so the read times out.
        ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closedPort;
        try {
            assertErrorCode(RegistrationException.ERROR_REGISTRATION_TIMEOUT,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/page0.asp");
        } finally {
            // The port is noted before closing; once closed, a connection to it is refused.
            closedPort = silent.getLocalPort();
            silent.close();
        }
        assertErrorCode(RegistrationException.ERROR_FAIL_TO_CONNECT, "http://127.0.0.1:" + closedPort + "/page0.asp");
    }

    private static void assertErrorCode(int code, String url) {
        try {
            // The second constructor argument is 300 here and 2000 above; the silent server must
            // produce the timeout error code, the closed port the connect error code.
            new ServerConnectivityHelperImpl("POST", 300).processConnection(url, parameters());
            fail("no error");
        } catch (RegistrationException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
