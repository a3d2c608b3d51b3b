// Stand-in for Google Chrome with the plugin's extension, which can't be had here.
// Connects to the plugin's WebSocket server with an extension's origin, prints each message it receives, keeps the text
// of elements as a page would (insert_text, set_dropdown, get_text) and sends each line typed on standard input to the plugin.
// Run: java -cp "$(cat target/classpath.txt)" stubs/ChromeExtension.java
import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnMessage;
import jakarta.websocket.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.glassfish.tyrus.client.ClientManager;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@ClientEndpoint(configurator = ChromeExtension.ExtensionOrigin.class)
public class ChromeExtension {

    public static class ExtensionOrigin extends ClientEndpointConfig.Configurator {
        @Override
        public void beforeRequest(Map<String, List<String>> headers) {
            headers.put("Origin", List.of("chrome-extension://stand-in"));
        }
    }

    private static final CountDownLatch closed = new CountDownLatch(1);
    private final Map<String, String> elementTexts = new ConcurrentHashMap<>();

    @OnMessage
    public void onMessage(String message, Session session) throws Exception {
        System.out.println(message);
        JSONObject json = (JSONObject) new JSONParser().parse(message);
        JSONObject payload = (JSONObject) json.get("payload");
        String element = payload.get("parent")+" "+payload.get("control");
        switch ((String) json.get("type")) {
            // Text is only recorded in the map against the parent and control pair; no page or
            // control exists here, so later reads come only from this map.
            case "insert_text", "set_dropdown" -> elementTexts.put(element, (String) payload.get("text"));
            case "get_text" -> {
                JSONObject result = new JSONObject();
                result.put("requestId", payload.get("requestId"));
                result.put("text", elementTexts.getOrDefault(element, ""));
                JSONObject answer = new JSONObject();
                answer.put("type", "get_text_result");
                answer.put("payload", result);
                session.getBasicRemote().sendText(answer.toJSONString());
            }
            default -> { }
        }
    }

    @OnClose
    public void onClose(Session session) {
        closed.countDown();
    }

    public static void main(String[] args) throws Exception {
        Session session = ClientManager.createClient().connectToServer(new ChromeExtension(), URI.create("ws://localhost:12167/zenbetra"));
        Thread input = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) session.getBasicRemote().sendText(line);
            } catch (Exception e) {
                System.err.println("Stopped reading standard input: "+e.getMessage());
            }
        });
        input.setDaemon(true);
        input.start();
        closed.await();
    }
}
