package app.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.support.HttpUtils.HttpCallback;
import app.support.HttpUtils.HttpMethod;
import app.support.HttpUtils.HttpRequest;
import app.support.HttpUtils.ResponseType;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /** Longer than one 8192-byte read, with a character split across the first two. */
    private static final String KOREAN = "a" + "가".repeat(3000);

    private ServerSocket server;
    private Thread acceptor;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a callback got: result, error flag, thread. */
    private static class Outcome implements HttpCallback {
        volatile boolean done;
        volatile boolean error;
        volatile Object result;
        volatile Thread thread;

        public void onSuccess(HttpRequest request, Object result) {
            this.result = result;
            finish();
        }

        public void onError(HttpRequest request) {
            error = true;
            finish();
        }

        private void finish() {
            thread = Thread.currentThread();
            done = true;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        acceptor = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Answers one request, as a web server that names its session cookie "Set-Cookie" does. */
    private static void answer(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        String cookie = null;
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            String name = line.substring(0, line.indexOf(':')).toLowerCase();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equals("content-length")) length = Integer.parseInt(value);
            if (name.equals("cookie")) cookie = value;
        }
        byte[] body = new byte[length];
        in.readFully(body);
        URI uri = URI.create(requestLine[1]);
        String path = uri.getPath();
        byte[] answer;
        String status = "200 OK";
        String extra = "";
        if (path.equals("/echo")) {
            extra = "Set-Cookie: JSESSIONID=s1\r\n";
            answer = (requestLine[0] + "|" + uri.getRawQuery() + "|" + new String(body) + "|" + cookie).getBytes();
        } else if (path.equals("/object")) {
            answer = "{\"cmd\":7}".getBytes();
        } else if (path.equals("/array")) {
            answer = "[1,2]".getBytes();
        } else if (path.equals("/korean")) {
            answer = ("{\"text\":\"" + KOREAN + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/binary")) {
            answer = new byte[] {0, (byte) 0xff, 10};
        } else {
            status = "404 Not Found";
            answer = "no".getBytes();
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + answer.length + "\r\n" + extra
                + "Connection: close\r\n\r\n").getBytes());
        out.write(answer);
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private Outcome run(HttpRequest request, boolean onMainThread) throws Exception {
        Outcome outcome = new Outcome();
        request.setCallback(outcome).setCallbacksEnabled(onMainThread).execute(context);
        for (int i = 0; i < 1000 && !outcome.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback", outcome.done);
        assertEquals(onMainThread, outcome.thread == Looper.getMainLooper().getThread());
        return outcome;
    }

    private Object get(String path, ResponseType type) throws Exception {
        Outcome outcome = run(new HttpRequest().setUrl(base + path).setResponseType(type), false);
        assertFalse(outcome.error);
        return outcome.result;
    }

    @Test
    public void getSendsEncodedQueryAndKeepsSessionCookie() throws Exception {
        HttpRequest request = new HttpRequest().setUrl(base + "/echo").addParam("id", "한 &").addParam("empty", null);
        Outcome first = run(request, true);
        assertEquals("GET|id=%ED%95%9C+%26&empty=||null", first.result);
        assertEquals("GET|null||JSESSIONID=s1", run(new HttpRequest().setUrl(base + "/echo"), true).result);
    }

    @Test
    public void postSendsEncodedBodyAndCallsBackOffTheMainThread() throws Exception {
        HttpRequest request = new HttpRequest().setUrl(base + "/echo").setMethod(HttpMethod.POST)
                .addParam("cpCode", "a=b").addParam("n", "1");
        Outcome outcome = run(request, false);
        assertFalse(outcome.error);
        assertTrue((String) outcome.result, ((String) outcome.result).startsWith("POST|null|cpCode=a%3Db&n=1|"));
        assertEquals("a=b", request.getParams().get("cpCode"));
    }

    @Test
    public void non200AndUnreachableServerReachOnError() throws Exception {
        for (boolean onMainThread : new boolean[] {true, false}) {
            Outcome outcome = run(new HttpRequest().setUrl(base + "/missing"), onMainThread);
            assertTrue(outcome.error);
            assertNull(outcome.result);
        }
        server.close();
        acceptor.join(); // the port is closed once the accepting thread has left
        Outcome refused = run(new HttpRequest().setUrl(base + "/echo"), false);
        assertTrue(String.valueOf(refused.result), refused.error);
    }

    @Test
    public void resultTypeFollowsResponseType() throws Exception {
        assertEquals(7, ((JSONObject) get("/object", ResponseType.JSON)).getInt("cmd"));
        assertEquals(2, ((JSONArray) get("/array", ResponseType.JSON)).length());
        assertEquals(7, ((JsonObject) get("/object", ResponseType.GSON)).get("cmd").getAsInt());
        assertEquals(2, ((JsonArray) get("/array", ResponseType.GSON)).size());
        assertArrayEquals(new byte[] {0, (byte) 0xff, 10}, (byte[]) get("/binary", ResponseType.BINARY));
    }

    @Test
    public void utf8TextIsDecodedWholeAndAJsonReaderIsReadOnTheMainThread() throws Exception {
        assertEquals(KOREAN, ((JSONObject) get("/korean", ResponseType.JSON)).getString("text"));
        JsonReader reader = (JsonReader) run(new HttpRequest().setUrl(base + "/korean").setResponseType(ResponseType.JSON_READER), true).result;
        reader.beginObject();
        assertEquals("text", reader.nextName());
        assertEquals(KOREAN, reader.nextString());
    }
}
