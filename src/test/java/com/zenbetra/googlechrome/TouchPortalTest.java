/*
 * Each test runs the real TouchPortal.main on its own thread against a ServerSocket that is bound
 * before that thread starts, so the plugin's connect finds a listener. Setup checks the pair
 * message, sends info so the plugin starts its WebSocket server, then connects as the extension,
 * retrying while the server comes up; teardown sends closePlugin and waits for main to return.
 * Messages the plugin sends to the extension are queued in toChrome, and lines it sends to Touch
 * Portal are read from fromPlugin under a 15 s read timeout, so a missing line fails the test
 * instead of hanging it.
 */
package com.zenbetra.googlechrome;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.glassfish.tyrus.client.ClientManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The test plays Touch Portal on 127.0.0.1:12136 and the Chrome extension as a WebSocket client.
class TouchPortalTest {

    private static final String ID = "com.zenbetra.googlechrome";
    private ServerSocket touchPortal;
    private BufferedReader fromPlugin;
    private PrintWriter toPlugin;
    private Thread plugin;
    /**
     * Every text message the plugin sends to the extension, in arrival order.
     */
    private final BlockingQueue<String> toChrome = new LinkedBlockingQueue<>();
    /**
     * Counted down once, when the server closes the extension's session.
     */
    private final CountDownLatch chromeClosed = new CountDownLatch(1);
    private Session chrome;

    @BeforeEach
    void pairAndConnectChrome() throws Exception {
        touchPortal = new ServerSocket();
        // Lets the port be bound again right after the previous test closed it, while the old
        // connection may still be in TIME_WAIT.
        touchPortal.setReuseAddress(true);
        touchPortal.bind(new InetSocketAddress("127.0.0.1", 12136));
        plugin = new Thread(() -> {
            try {
                TouchPortal.main(new String[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        plugin.start();
        // Blocks until the plugin thread connects.
        Socket socket = touchPortal.accept();
        // readLine then throws a SocketTimeoutException after 15 s without a line.
        socket.setSoTimeout(15000);
        fromPlugin = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        toPlugin = new PrintWriter(socket.getOutputStream(), true, UTF_8);
        JSONObject pair = read(fromPlugin.readLine());
        assertEquals("pair", pair.get("type"));
        assertEquals(ID, pair.get("id"));
        // Starting Chrome is turned off, so actions sent while no extension is connected don't
        // launch it.
        toPlugin.println("{\"type\":\"info\",\"settings\":[{\"Start Chrome when not running\":\"No\"},{\"Delay after starting Chrome (ms)\":\"2000\"}]}");
        // 50 attempts, 100 ms apart, give the server about 5 s to start listening.
        chrome = connectChrome(50, "chrome-extension://test");
    }

    @AfterEach
    void closePlugin() throws Exception {
        toPlugin.println("{\"type\":\"closePlugin\",\"pluginId\":\""+ID+"\"}");
        // Waits at most 15 s and doesn't fail if the thread is still alive.
        plugin.join(15000);
        // Frees port 12136 for the next test.
        touchPortal.close();
    }

    private Session connectChrome(int attempts, String origin) throws Exception {
        Endpoint endpoint = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // Each text message the plugin sends is added to toChrome.
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) toChrome::add);
            }

            @Override
            public void onClose(Session session, CloseReason reason) {
                chromeClosed.countDown();
            }
        };
        for (int attempt = 1; ; attempt++) {
            try {
                Session session = ClientManager.createClient().connectToServer(endpoint,
                        ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
                            @Override
                            public void beforeRequest(Map<String, List<String>> headers) {
                                headers.put("Origin", List.of(origin));
                            }
                        }).build(), URI.create("ws://localhost:12167/zenbetra"));
                while (!GoogleChromeServer.hasSession()) Thread.sleep(10);
                return session;
            } catch (DeploymentException e) {
                // With attempts set to 1, the first refusal is rethrown, which lets tests assert
                // that a connection is rejected.
                if (attempt >= attempts) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static JSONObject read(String line) throws Exception {
        // A null line means the plugin closed the stream or poll timed out, and fails here rather
        // than in the parser.
        assertNotNull(line);
        return (JSONObject) new JSONParser().parse(line);
    }

    /**
     * Arguments come as field, value pairs; sendAction("getText", "parent", "form") sends actionId
     * com.zenbetra.googlechrome.getText with data
     * [{"id":"com.zenbetra.googlechrome.getText.parent","value":"form"}].
     */
    private void sendAction(String name, String... fieldsAndValues) {
        JSONArray data = new JSONArray();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            JSONObject field = new JSONObject();
            field.put("id", ID+"."+name+"."+fieldsAndValues[i]);
            field.put("value", fieldsAndValues[i+1]);
            data.add(field);
        }
        toPlugin.println("{\"type\":\"action\",\"pluginId\":\""+ID+"\",\"actionId\":\""+ID+"."+name+"\",\"data\":"+data+"}");
    }

    private JSONObject nextToChrome() throws Exception {
        // poll gives null after 10 s, which read turns into a failure.
        return read(toChrome.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void skipsLinesThatAreNotJsonAndStopsOnClosePlugin() throws Exception {
        toPlugin.println("not json");
        toPlugin.println("{\"type\":\"closePlugin\",\"pluginId\":\""+ID+"\"}");
        // After closePlugin, main returns, and since info was received it also shuts the server
        // down.
        plugin.join(15000);
        assertFalse(plugin.isAlive());
        // With the server stopped, a single connection attempt is refused.
        assertThrows(DeploymentException.class, () -> connectChrome(1, "chrome-extension://test"));
    }

    // Each action of entry.tp, its text fields set to their own names and its choices to their first value.
    @Test
    void eachActionOfEntryTpSendsItsMessageToChrome() throws Exception {
        // An origin that is not an extension's is refused while the session from setup stays open.
        assertThrows(DeploymentException.class, () -> connectChrome(1, "https://example.org"));
        // Each case reads "<action> <expected message type> key=value ...", with the expected
        // payload entries compared as text through String.valueOf, so true and 1 match their text.
        String[] cases = {
            "openUrl open_url url=url useTab=true",
            "focusOrOpenUrl focus_or_open_url url=url matchExact=1 useTab=true",
            "focusTab focus title=title url=url matchExact=1 bothShouldMatch=1",
            "executeJavascript exeJs title=title matchExact=1 bothShouldMatch=1 javascript=js",
            "websiteFunction websideFunc websiteId=websiteId websiteDomain=domain functionId=functionId param01=param01 param03=param03",
            "closeTab close_tabs url=url bothShouldMatch=1 closeAll=0",
            "muteTab mute_tab title=title matchExact=1 mute=1",
            "setTextField insert_text text=text parent=parent control=control",
            "clickElement click_element parent=parent control=control",
            "setDropDown set_dropdown text=text parent=parent control=control"};
        // entry.tp is read from the working directory; its first category holds the actions.
        JSONObject entry = (JSONObject) new JSONParser().parse(new FileReader("entry.tp", UTF_8));
        JSONArray actions = (JSONArray) ((JSONObject) ((JSONArray) entry.get("categories")).get(0)).get("actions");
        for (String testCase : cases) {
            String[] expected = testCase.split(" ");
            JSONObject action = (JSONObject) actions.stream().filter(a -> ((JSONObject) a).get("id").equals(ID+"."+expected[0])).findFirst().orElseThrow();
            List<String> fieldsAndValues = new ArrayList<>();
            for (Object item : (JSONArray) action.get("data")) {
                JSONObject field = (JSONObject) item;
                // The field name is the field id minus the action id and its dot.
                String name = ((String) field.get("id")).substring(((String) action.get("id")).length()+1);
                JSONArray choices = (JSONArray) field.get("valueChoices");
                fieldsAndValues.add(name);
                // A text field is sent with its own name as the value, so the url field sends
                // "url" and the case expects url=url.
                fieldsAndValues.add(choices == null ? name : (String) choices.get(0));
            }
            sendAction(expected[0], fieldsAndValues.toArray(new String[0]));
            // Each action must give exactly one message, taken in order from the queue.
            JSONObject message = nextToChrome();
            assertEquals(expected[1], message.get("type"), testCase);
            JSONObject payload = (JSONObject) message.get("payload");
            for (int i = 2; i < expected.length; i++) {
                String[] keyAndValue = expected[i].split("=");
                assertEquals(keyAndValue[1], String.valueOf(payload.get(keyAndValue[0])), testCase);
            }
        }
    }

    @Test
    void openUrlStartsChromeWhenTheSettingsAllowIt() throws Exception {
        Path log = Path.of("target/chrome-extension.log");
        Files.deleteIfExists(log);
        // The plugin must see no extension connected, so the test waits until the server has
        // dropped the session.
        chrome.close();
        while (GoogleChromeServer.hasSession()) Thread.sleep(10);
        // Turns starting Chrome on, with a 5000 ms delay after starting it.
        toPlugin.println("{\"type\":\"settings\",\"values\":[{\"Start Chrome when not running\":\"Yes\"},{\"Delay after starting Chrome (ms)\":\"5000\"}]}");
        sendAction("openUrl", "type", "Current tab", "url", "https://example.org");
        // Polls up to 150 times, 100 ms apart, so about 15 s, for the log to mention open_url.
        for (int i = 0; i < 150 && !(Files.exists(log) && Files.readString(log).contains("open_url")); i++) Thread.sleep(100);
        // json-simple writes "/" as "\/", hence the escaped url in the expected text.
        assertTrue(Files.readString(log).contains("{\"useTab\":true,\"url\":\"https:\\/\\/example.org\"}"));
    }

    @Test
    void getTextSetsTheStateToTheTextOrToEmptyAfterTheTimeout() throws Exception {
        // This client doesn't answer, so the plugin sends an empty text once its own wait ends,
        // which must be shorter than the 15 s read timeout.
        sendAction("getText", "parent", "form", "control", "name");
        assertEquals("get_text", nextToChrome().get("type"));
        JSONObject update = read(fromPlugin.readLine());
        assertEquals("stateUpdate", update.get("type"));
        assertEquals(ID+".text", update.get("id"));
        assertEquals("", update.get("value"));

        sendAction("getText", "parent", "form", "control", "name");
        JSONObject request = (JSONObject) nextToChrome().get("payload");
        assertEquals("name", request.get("control"));
        // The reply carries the same requestId the plugin sent, which ties it to the pending
        // request.
        chrome.getBasicRemote().sendText("{\"type\":\"get_text_result\",\"payload\":{\"requestId\":\""+request.get("requestId")+"\",\"text\":\"hello\"}}");
        assertEquals("hello", read(fromPlugin.readLine()).get("value"));
    }

    @Test
    void messagesFromChromeBecomeStates() throws Exception {
        chrome.getBasicRemote().sendText("{\"type\":\"tab\",\"context\":\"Tabs\",\"payload\":{\"title\":\"A\",\"count\":3}}");
        chrome.getBasicRemote().sendText("{\"type\":\"tab\",\"context\":\"Tabs\",\"payload\":{\"title\":\"B\",\"count\":4}}");
        List<String> created = new ArrayList<>(), updates = new ArrayList<>();
        // Two messages with two entries each give 2 createState lines and 4 stateUpdate lines, 6
        // in all.
        for (int i = 0; i < 6; i++) {
            JSONObject line = read(fromPlugin.readLine());
            if (line.get("type").equals("createState")) {
                assertEquals("Tabs", line.get("parentGroup"));
                created.add((String) line.get("id"));
            }
            else updates.add(line.get("id")+"="+line.get("value"));
        }
        // Entries come in no fixed order, so both lists are sorted before comparing.
        assertEquals(List.of(ID+".tab.count", ID+".tab.title"), created.stream().sorted().toList());
        assertEquals(List.of(ID+".tab.count=3", ID+".tab.count=4", ID+".tab.title=A", ID+".tab.title=B"), updates.stream().sorted().toList());
    }

    @Test
    void messageThatIsNotJsonClosesTheChromeSession() throws Exception {
        chrome.getBasicRemote().sendText("not json");
        // The server closes the session within 5 s of receiving text that is not JSON.
        assertTrue(chromeClosed.await(5, TimeUnit.SECONDS));
    }
}
