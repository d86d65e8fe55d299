/*
 * Runs AsynHttpRequest against a local JDK HttpServer that is started fresh for each test on a
 * free port. The server records the Authorization header and the method with its body, picks a
 * status by path (/auth 401, /missing 404, /broken 500, else 200), and echoes the request back.
 * request() starts one call, waits on the callback's latch, and returns its summary.
 */
package god.hsuan.speechlauncherLib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import god.hsuan.speechlauncherLib.contants.ErrorEnum;
import god.hsuan.speechlauncherLib.interfaces.IHttpRequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsynHttpRequestTest {

    private HttpServer server;
    private String base;
    /**
     * These fields are volatile because the server thread writes them and the test thread reads
     * them.
     */
    private volatile String seenAuth;
    private volatile String seenRequest;

    /** What the callback got: "ok <cmd> <body>" or "fail <cmd> <error>". */
    private static class Result implements IHttpRequestCallback {
        /**
         * Counted down once by whichever callback fires, which releases request().
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String got;

        @Override
        public void onSuccess(int commandType, String response) {
            got = "ok " + commandType + " " + response;
            done.countDown();
        }

        @Override
        public void onFailed(int commandType, int errorCode) {
            // The error code is used as an index into ErrorEnum.values(), so it is read as an
            // ordinal.
            got = "fail " + commandType + " " + ErrorEnum.values()[errorCode];
            done.countDown();
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenAuth = exchange.getRequestHeaders().getFirst("Authorization");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns -1; a GET without a body gives an empty string, hence "GET
            // " with a trailing space in the expected reply.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            seenRequest = exchange.getRequestMethod() + " " + body.toString("UTF-8");
            String path = exchange.getRequestURI().getPath();
            int code = path.equals("/auth") ? 401 : path.equals("/missing") ? 404 : path.equals("/broken") ? 500 : 200;
            // the 401 reply has no body, like many devices send
            byte[] reply = code == 401 ? new byte[0] : ("reply to " + seenRequest).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body
            // of any length.
            exchange.sendResponseHeaders(code, reply.length > 0 ? reply.length : -1);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String request(String url, int method, String data) throws Exception {
        Result result = new Result();
        AsynHttpRequest request = new AsynHttpRequest(result);
        // Command type 7 is passed through unchanged and appears in every callback summary.
        request.initWithArgs("user", "password", url, 7, method, data);
        request.start();
        // Waits up to 15 s; a request that never calls back fails here.
        assertTrue("no callback", result.done.await(15, TimeUnit.SECONDS));
        return result.got;
    }

    @Test
    public void getAndPostSendBasicAuthAndReturnBody() throws Exception {
        assertEquals("ok 7 reply to GET ", request(base + "/status", AsynHttpRequest.HTTP_METHOD_GET, null));
        assertEquals("Basic dXNlcjpwYXNzd29yZA==", seenAuth);
        assertEquals("ok 7 reply to POST {\"a\":1}", request(base + "/cmd", AsynHttpRequest.HTTP_METHOD_POST, "{\"a\":1}"));
        assertEquals("Basic dXNlcjpwYXNzd29yZA==", seenAuth);
        // Non-ASCII text must reach the server and come back unchanged, which shows that both
        // directions use UTF-8.
        assertEquals("ok 7 reply to POST {\"name\":\"Café 台北\"}", request(base + "/cmd", AsynHttpRequest.HTTP_METHOD_POST, "{\"name\":\"Café 台北\"}"));
    }

    @Test
    public void errorCodesAndRefusedConnection() throws Exception {
        assertEquals("fail 7 ERROR_AUTH", request(base + "/auth", AsynHttpRequest.HTTP_METHOD_GET, null));
        assertEquals("fail 7 ERROR_WRONGDEVICE", request(base + "/missing", AsynHttpRequest.HTTP_METHOD_GET, null));
        assertEquals("fail 7 ERROR_UNKNOWN", request(base + "/broken", AsynHttpRequest.HTTP_METHOD_POST, "x"));
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("fail 7 ERROR_UNKNOWN", request("http://127.0.0.1:" + closedPort + "/", AsynHttpRequest.HTTP_METHOD_GET, null));
        // An address without a scheme also ends in an ERROR_UNKNOWN callback rather than no
        // answer.
        assertEquals("fail 7 ERROR_UNKNOWN", request("127.0.0.1/no-scheme", AsynHttpRequest.HTTP_METHOD_GET, null));
    }
}
