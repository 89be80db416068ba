package org.valvino.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ValvinoConnection over a real ValvinoClient, against an in-process service on loopback. */
class ValvinoConnectionTest {
    private static final String KEY = "mlk_abcdefghijklmnopqrstuvwxyz-_0123";
    private static final String CONNECTED = "200 {\"serverName\":\"Surv\\\"ival \\u00e9\","
            + " \"events\":[\"server_start\"], \"webhooks\":["
            + "{\"handle\":\"ops\",\"name\":\"Ops channel\",\"kind\":\"discord\",\"enabled\":true},"
            + "{\"handle\":\"old\",\"name\":\"Old\",\"kind\":\"slack\",\"enabled\":false}],"
            + " \"eventsPerMinute\":30}";

    /** Path to "status body" of the answer. */
    private final Map<String, String> answers = new HashMap<>();
    /** "path authorization body" of each request. */
    private final List<String> received = new ArrayList<>();
    private final Map<String, String> keys = new HashMap<>();
    private HttpServer server;
    private ValvinoConnection connection;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + readAll(exchange.getRequestBody()));
            answer(exchange, answers.get(path));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        TokenStore store = new TokenStore() {
            @Override
            public String get(String id) {
                return keys.get(id);
            }

            @Override
            public void put(String id, String value) {
                keys.put(id, value);
            }

            @Override
            public void remove(String id) {
                keys.remove(id);
            }
        };
        String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
        connection = new ValvinoConnection(new ValvinoClient(url), store,
                new ServerInfo("paper", "1.21", ""));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void authenticateKeepsKeyAndServerState() throws IOException {
        answers.put("/connect", CONNECTED);
        ConnectResult result = connection.authenticate(KEY);
        assertEquals(Collections.singletonList("/connect Bearer " + KEY
                + " {\"software\":\"paper\",\"version\":\"1.21\",\"pluginVersion\":null}"), received);
        assertEquals(KEY, keys.get(ValvinoConnection.KEY_ID));
        assertTrue(connection.connected());
        assertEquals("Surv\"ival \u00e9", connection.serverName());
        assertEquals(Arrays.asList("ops", "old"), connection.webhookHandles());
        assertEquals("Ops channel", connection.webhooks().get(0).name);
        assertFalse(connection.webhooks().get(1).enabled);
        assertEquals(Collections.singletonList("server_start"), result.events);
        assertEquals(30, result.eventsPerMinute);
    }

    @Test
    void badKeysAreNeverKeptAndOnlyInvalidKeyIsForgotten() throws IOException {
        IOException typo = assertThrows(IOException.class, () -> connection.authenticate("mlk_short"));
        assertEquals(Messages.keyLooksWrong(), typo.getMessage());
        assertTrue(received.isEmpty());

        answers.put("/connect", "401 {\"error\":\"invalid_key\",\"message\":\"Unknown key\"}");
        ValvinoApiException refused =
                assertThrows(ValvinoApiException.class, () -> connection.authenticate(KEY));
        assertTrue(refused.isInvalidKey());
        assertEquals("Unknown key", refused.getMessage());
        assertFalse(connection.hasKey());

        keys.put(ValvinoConnection.KEY_ID, KEY);
        answers.put("/connect", "503 {\"error\":\"maintenance\",\"message\":\"Back soon\"}");
        ValvinoApiException down = assertThrows(ValvinoApiException.class, connection::reconnect);
        assertEquals(503, down.status);
        assertFalse(down.isInvalidKey());
        assertTrue(connection.hasKey());

        answers.put("/connect", "401 {\"error\":\"invalid_key\",\"message\":\"Revoked\"}");
        assertThrows(ValvinoApiException.class, connection::reconnect);
        assertFalse(connection.hasKey());
        IOException notConnected = assertThrows(IOException.class,
                () -> connection.sendEvent(new EventMessage("server_start", null, null, null)));
        assertEquals(Messages.notConnected(), notConnected.getMessage());
    }

    @Test
    void alertAndEventRoundTrip() throws IOException {
        answers.put("/connect", CONNECTED);
        connection.authenticate(KEY);
        answers.put("/alert", "200 {\"id\":\"a1\",\"occurrences\":3,\"isNew\":false}");
        AlertResult alert = connection.sendAlert(
                new ErrorBlock("[10:00:00 ERROR]: boom\n\tat a.B\n", "[10:00:00 ERROR]: boom"),
                connection.webhookHandles());
        assertEquals("a1", alert.id);
        assertEquals(3, alert.occurrences);
        assertFalse(alert.isNew);
        assertEquals("/alert Bearer " + KEY + " {\"text\":\"[10:00:00 ERROR]: boom\\n\\tat a.B\\n\","
                + "\"summary\":\"[10:00:00 ERROR]: boom\",\"webhooks\":[\"ops\",\"old\"]}", received.get(1));

        answers.put("/event", "200 {\"delivered\":2}");
        EventMessage start = new EventMessage("server_start", "Up \"now\"", "", "info")
                .field("motd", "a\\b").to(Collections.singletonList("ops"));
        assertEquals(2, connection.sendEvent(start));
        assertEquals("/event Bearer " + KEY + " {\"event\":\"server_start\",\"title\":\"Up \\\"now\\\"\","
                + "\"level\":\"info\",\"fields\":{\"motd\":\"a\\\\b\"},\"webhooks\":[\"ops\"]}",
                received.get(2));
    }

    @Test
    void allowAlertHoldsRepeatsAndCapsEachMinute() {
        assertTrue(connection.allowAlert("same", 0));
        assertFalse(connection.allowAlert("same", 19_999));
        assertTrue(connection.allowAlert("same", 20_000));
        for (int i = 0; i < 10; i++) assertTrue(connection.allowAlert("other " + i, 30_000));
        assertFalse(connection.allowAlert("one too many", 30_000));
        assertFalse(connection.allowAlert("one too many", 60_000));
        assertTrue(connection.allowAlert("one too many", 60_001));
    }

    @Test
    void reconnectStillInFlightLeavesANewerKeyAndItsStateAlone() throws IOException {
        String newKey = KEY.replace('a', 'b');
        String[] oldKeyAnswer = new String[1];
        server.createContext("/connect", exchange -> {
            boolean old = exchange.getRequestHeaders().getFirst("Authorization").endsWith(KEY);
            // The user authenticates a new key while the old one is still being checked.
            if (old) connection.authenticate(newKey);
            answer(exchange, old ? oldKeyAnswer[0] : CONNECTED);
        });
        for (String answer : new String[] {"401 {\"error\":\"invalid_key\"}", "200 {\"serverName\":\"Old\"}"}) {
            keys.put(ValvinoConnection.KEY_ID, KEY);
            oldKeyAnswer[0] = answer;
            try {
                connection.reconnect();
            } catch (ValvinoApiException refused) {
                assertTrue(refused.isInvalidKey());
            }
            assertEquals(newKey, keys.get(ValvinoConnection.KEY_ID));
            assertEquals("Surv\"ival \u00e9", connection.serverName());
        }
    }

    private static void answer(HttpExchange exchange, String answer) throws IOException {
        String[] statusAndBody = answer.split(" ", 2);
        byte[] body = statusAndBody[1].getBytes(UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(statusAndBody[0]), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), UTF_8);
    }
}
