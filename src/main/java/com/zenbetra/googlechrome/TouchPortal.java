package com.zenbetra.googlechrome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

// Starts the plugin: pairs with Touch Portal, applies its settings and turns its actions into calls on GoogleChrome.
public class TouchPortal {

    public static final String PLUGIN_ID = "com.zenbetra.googlechrome";
    private static final String SETTING_START_CHROME = "Start Chrome when not running";
    private static final String SETTING_DELAY = "Delay after starting Chrome (ms)";

    /**
     * Single shared instance; log writes to standard output and logError to standard error, each
     * prefixed with the local time.
     */
    public static class Logger {
        private static final Logger logger = new Logger();

        public static Logger get() {
            return logger;
        }

        public void log(String message) {
            System.out.println(LocalDateTime.now()+" "+message);
        }

        public void logError(String message) {
            System.err.println(LocalDateTime.now()+" ERROR "+message);
        }
    }

    private final PrintWriter out;
    /**
     * Ids for which createState has already been sent; add returns true only the first time, so
     * each state is created once per run.
     */
    private final Set<String> createdStates = ConcurrentHashMap.newKeySet();
    /**
     * Set only after info has called init, so main shuts GoogleChrome down only when it was
     * started.
     */
    private boolean serverStarted;

    private TouchPortal(PrintWriter out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 12136)) {
            // Autoflush is off; send flushes after every message instead.
            TouchPortal touchPortal = new TouchPortal(new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8));
            // Registered before pairing, so the listener is in place before info calls init.
            GoogleChromeServer.setMessageListener(touchPortal::onChromeMessage);
            JSONObject pair = new JSONObject();
            pair.put("type", "pair");
            pair.put("id", PLUGIN_ID);
            touchPortal.send(pair);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // The loop ends when Touch Portal closes the socket (readLine gives null) or when
            // onLine returns false for closePlugin.
            while ((line = in.readLine()) != null && touchPortal.onLine(line)) { }
            if (touchPortal.serverStarted) GoogleChrome.get().shutdown();
        }
        Logger.get().log("Plugin stopped");
    }

    // Handles one line from Touch Portal, returns false when the plugin should stop.
    private boolean onLine(String line) {
        EventSubEventObject message;
        try {
            // Text that is not JSON, and JSON that is not an object (the cast fails), both land in
            // the catch; "not json", for example, is logged and skipped.
            message = new EventSubEventObject((JSONObject) new JSONParser().parse(line));
        } catch (Exception e) {
            Logger.get().logError("Skipped a line from Touch Portal that is not a JSON object: "+line);
            return true;
        }
        // getString gives "" for a missing key, as EventSubEventObjectTest shows, so a message
        // without a type falls to default.
        switch (message.getString("type")) {
            case "info" -> {
                // The settings are applied before init, so GoogleChrome starts with them.
                applySettings(values(message.get().get("settings")));
                GoogleChrome.get().init();
                serverStarted = true;
            }
            case "settings" -> applySettings(values(message.get().get("values")));
            case "action" -> onAction(message.getString("actionId"), values(message.get().get("data")));
            case "closePlugin" -> { return false; }
            default -> { }
        }
        return true;
    }

    // Touch Portal sends settings as [{name: value}, ...] and action data as [{"id": id, "value": value}, ...].
    private static EventSubEventObject values(Object list) {
        // A list that is missing or is not an array yields an empty map.
        JSONObject values = new JSONObject();
        if (list instanceof JSONArray) {
            for (Object item : (JSONArray) list) {
                JSONObject entry = (JSONObject) item;
                // Example: {"id":"com.zenbetra.googlechrome.openUrl.url","value":"x"} becomes
                // url-field-id → "x", while {"Start Chrome when not running":"No"} is copied as it
                // stands.
                if (entry.containsKey("id") && entry.containsKey("value")) values.put(entry.get("id"), entry.get("value"));
                else values.putAll(entry);
            }
        }
        return new EventSubEventObject(values);
    }

    /**
     * Only settings present in the message change; the others keep their earlier values.
     */
    private static void applySettings(EventSubEventObject settings) {
        if (settings.get().containsKey(SETTING_START_CHROME)) {
            // Any value other than "yes", in any case, turns starting Chrome off.
            GoogleChrome.setAllowExecutingChrome(settings.getString(SETTING_START_CHROME).equalsIgnoreCase("yes"));
        }
        if (settings.get().containsKey(SETTING_DELAY)) {
            GoogleChrome.setExecutingChromeDelay(settings.getString(SETTING_DELAY));
        }
    }

    private void onAction(String actionId, EventSubEventObject data) {
        // Field ids are the action id plus "." plus the field name, as in
        // com.zenbetra.googlechrome.getText.parent.
        String prefix = actionId+".";
        // Every field is read up front whatever the action; a field the action lacks comes back as
        // "".
        String title = data.getString(prefix+"title"), url = data.getString(prefix+"url");
        String compare = data.getString(prefix+"compare"), strat = data.getString(prefix+"strat");
        String text = data.getString(prefix+"text"), parent = data.getString(prefix+"parent"), control = data.getString(prefix+"control");
        // Takes the part after the last dot: com.zenbetra.googlechrome.openUrl gives openUrl.
        switch (actionId.substring(actionId.lastIndexOf('.')+1)) {
            case "openUrl" -> GoogleChrome.doOpenUrlNewTab(data.getString(prefix+"type"), url);
            case "focusOrOpenUrl" -> GoogleChrome.doFocusOrOpenUrlNewTab(data.getString(prefix+"type"), url, strat);
            case "focusTab" -> GoogleChrome.doFocusByUrlOrTitle(title, url, compare, strat);
            case "executeJavascript" -> GoogleChrome.doExecuteJavascriptInTabByUrlOrTitle(title, url, compare, strat, data.getString(prefix+"js"));
            case "websiteFunction" -> GoogleChrome.doExecuteDomainSpecificFunction(data.getString(prefix+"websiteId"), data.getString(prefix+"domain"),
                    data.getString(prefix+"functionId"), data.getString(prefix+"param01"), data.getString(prefix+"param02"), data.getString(prefix+"param03"));
            case "closeTab" -> GoogleChrome.doCloseTabByUrlOrTitle(title, url, compare, strat, data.getString(prefix+"option"));
            case "muteTab" -> GoogleChrome.doToggleMuteTabByUrlOrTitle(title, url, compare, strat, data.getString(prefix+"option"));
            case "setTextField" -> GoogleChrome.doSetTextField(text, parent, control);
            case "clickElement" -> GoogleChrome.doClickElement(parent, control);
            case "setDropDown" -> GoogleChrome.doSetDropDown(text, parent, control);
            // The text comes back as the return value, so this thread handles no further line
            // until doGetTextFromElement returns; the result becomes the state
            // com.zenbetra.googlechrome.text.
            case "getText" -> updateState(PLUGIN_ID+".text", GoogleChrome.doGetTextFromElement(parent, control));
            default -> Logger.get().logError("Unknown action: "+actionId);
        }
    }

    // Each payload entry of a message from the extension is kept as the state <plugin id>.<type>.<key>.
    private void onChromeMessage(String type, String message, String context, JSONObject payload) {
        if (payload == null) return;
        for (Object entry : payload.entrySet()) {
            Map.Entry<?, ?> value = (Map.Entry<?, ?>) entry;
            // Example: type "tab" with payload {"title":"A","count":3} gives states
            // com.zenbetra.googlechrome.tab.title and com.zenbetra.googlechrome.tab.count.
            String id = PLUGIN_ID+"."+type+"."+value.getKey();
            if (createdStates.add(id)) {
                JSONObject create = new JSONObject();
                create.put("type", "createState");
                create.put("id", id);
                create.put("desc", type+" "+value.getKey());
                create.put("defaultValue", "");
                // A message without a context puts its states in the group "Google Chrome".
                create.put("parentGroup", context == null ? "Google Chrome" : context);
                send(create);
            }
            // A null value is sent as an empty string.
            updateState(id, Objects.toString(value.getValue(), ""));
        }
    }

    private void updateState(String id, String value) {
        JSONObject update = new JSONObject();
        update.put("type", "stateUpdate");
        update.put("id", id);
        update.put("value", value);
        send(update);
    }

    private synchronized void send(JSONObject message) {
        // A literal "\n" instead of println keeps the line ending the same on every platform,
        // since the other side reads one JSON object per line.
        out.print(message.toJSONString()+"\n");
        out.flush();
    }
}
