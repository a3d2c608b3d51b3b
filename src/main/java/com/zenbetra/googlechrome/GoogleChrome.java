/*
 * Turns plugin actions into typed JSON commands for the browser extension and hands them to the
 * WebSocket endpoint for sending. init starts a local WebSocket server for the endpoint class and
 * then asks PowerShell for the Start-menu app list to record Chrome's app id. Each action method
 * builds a payload, mapping option strings to 1/0 flags or booleans, and calls send. Only opening
 * a URL may first launch Chrome, and only when no session exists and launching is allowed. Text
 * retrieval is the one request that waits for a reply, matched by a random request id through a
 * future registered with the endpoint.
 */
package com.zenbetra.googlechrome;

import com.zenbetra.googlechrome.TouchPortal.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.glassfish.tyrus.server.Server;
import org.json.simple.JSONObject;

public class GoogleChrome {

    /**
     * volatile makes the double-checked locking in get work, so other threads never see a
     * half-built instance.
     */
    private static volatile GoogleChrome instance;
    private static final Object lock = new Object();
    private static Server server = null;
    private static String chromeAppId = null;
    private static boolean allowChromeExecution = false;
    /**
     * Milliseconds to wait after launching; kept whenever setExecutingChromeDelay cannot parse its
     * input.
     */
    private static long delayAfterChromeExecution = 2000;

    private GoogleChrome() { }

    public static GoogleChrome get() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GoogleChrome();
                }
            }
        }
        return instance;
    }

    public void init() {
        // Serves the endpoint class on localhost only, fixed port 12167, root path, with no extra
        // properties.
        server = new Server("localhost", 12167, "/", null, GoogleChromeServer.class);
        try {
            server.start();
        } catch (Exception e) {
            Logger.get().logError("Failed to set up the communication server on port 12167, please restart plugin and try again. Reason: "+e.getMessage());
        }
        // Runs even when the server failed to start, because the failure above is only logged.
        findPathToChrome();
    }
    
    public void shutdown() {
        try {
            // Relies on init having created the server first.
            server.stop();
            server = null;
        } catch (Exception e) {
            Logger.get().logError("Failed shutting down communication server to Chrome. Reason: "+e.getMessage());
        }
    }

    public static void doOpenUrlNewTab(String type, String url) {
        JSONObject payload = new JSONObject();
        payload.put("url", url);
        // true only for "new tab" (ignoring case); any other value asks for the current tab.
        payload.put("useTab", type.equalsIgnoreCase("new tab"));
        // hasSession only checks that a session was recorded, not that it is still open.
        if(!GoogleChromeServer.hasSession()) {
            if(startChrome()) {
                // After a fresh launch the URL is always sent with useTab true, whatever type was
                // asked for.
                payload.put("useTab", true);
                // Works only if the extension connected during the launch delay; otherwise send
                // logs that no session is available and the command is lost.
                GoogleChromeServer.send("open_url", payload);
            }
            else {
                Logger.get().logError("Action not executed, Chrome is not running. If you want this action to also start Chrome, enable this in the plugin settings. If enabled it might be Chrome could not be detected by the plugin.");
            }
        }
        else GoogleChromeServer.send("open_url", payload);
    }

    /**
     * Returns true when a process was started and the delay was waited out. It does not confirm
     * that Chrome or its extension is ready.
     */
    private static boolean startChrome() {
        if(allowChromeExecution) {
            boolean isStarted = false;
            if(chromeAppId == null) {
                // Fallback: try the known executable locations
                String[] possiblePaths = {"chrome.exe","C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe", "C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe"};
                // Paths are tried in order and the first one whose process starts wins. An
                // IOException means that path could not be run, so the next is tried. A bare
                // "chrome.exe" is resolved through the PATH.
                for(String chromePath :possiblePaths) {
                    try {
                        ProcessBuilder builder = new ProcessBuilder(chromePath);
                        builder.start();
                        isStarted = true;
                        Logger.get().log("Started Chrome (by path): "+chromePath);
                        break;
                    } catch (IOException e) {
                        // intentionally empty
                    }
                }
            }
            else {
                // The preferred way to start chrome
                try {
                    // Opening shell:appsFolder\<AppId> through explorer launches the Start-menu
                    // app with that id.
                    ProcessBuilder builder = new ProcessBuilder("explorer.exe", "shell:appsFolder\\"+chromeAppId);
                    builder.start();
                    isStarted = true;
                    Logger.get().log("Started Chrome (by AppId): "+chromeAppId);
                } catch (Exception e) {
                    Logger.get().logError("Cannot launch Chrome with AppId "+chromeAppId);
                }
            }
            if(!isStarted) return false;

            try {
                // Just give it some time to get the extension in place
                Thread.sleep(delayAfterChromeExecution);
            } catch(Exception e) {
                return false;
            }

            // We can't really check if chrome started and if the extension is ready here really, just hope for the best.
            return true;
        }
        // start Chrome disabled, so return false
        return false;
    }

    public static void doFocusOrOpenUrlNewTab(String type, String url, String strat) {
        JSONObject payload = new JSONObject();
        payload.put("url", url);
        // 1 for "exact" (ignoring case), otherwise 0.
        payload.put("matchExact", (strat.equalsIgnoreCase("exact") ? 1 : 0));
        payload.put("useTab", type.equalsIgnoreCase("new tab"));
        GoogleChromeServer.send("focus_or_open_url", payload);
    }
    
    public static void doFocusByUrlOrTitle(String title, String url, String compare, String strat) {
        JSONObject payload = new JSONObject();
        payload.put("url", url);
        payload.put("title", title);
        payload.put("matchExact", (strat.equalsIgnoreCase("exact") ? 1 : 0));
        // 1 when compare is "AND" (ignoring case), otherwise 0.
        payload.put("bothShouldMatch", (compare.equalsIgnoreCase("AND") ? 1 : 0));
        GoogleChromeServer.send("focus", payload);
    }
    
    public static void doExecuteJavascriptInTabByUrlOrTitle(String title, String url, String compare, String strat, String js) {
        JSONObject payload = new JSONObject();
        payload.put("url", url);
        payload.put("title", title);
        payload.put("matchExact", (strat.equalsIgnoreCase("exact") ? 1 : 0));
        payload.put("bothShouldMatch", (compare.equalsIgnoreCase("AND") ? 1 : 0));
        payload.put("javascript", js);
        GoogleChromeServer.send("exeJs", payload);
    }

    /**
     * At most three extra values are read. Further entries are ignored, and a null entry leaves
     * its param key out of the payload.
     */
    public static void doExecuteDomainSpecificFunction(String websiteId, String domain, String functionId, String ...data) {
        JSONObject payload = new JSONObject();
        payload.put("websiteId", websiteId);
        payload.put("websiteDomain", domain);
        payload.put("functionId", functionId);

        // optionally add parameters
        if (data!=null && data.length>0 && data[0] != null) payload.put("param01", data[0]);
        if (data!=null && data.length>1 && data[1] != null) payload.put("param02", data[1]);
        if (data!=null && data.length>2 && data[2] != null) payload.put("param03", data[2]);
        GoogleChromeServer.send("websideFunc", payload);
    }
    
    public static void doCloseTabByUrlOrTitle(String title, String url, String compare, String strat, String option) {
        JSONObject payload = new JSONObject();
        payload.put("url", url);
        payload.put("title", title);
        payload.put("matchExact", (strat.equalsIgnoreCase("exact") ? 1 : 0));
        payload.put("bothShouldMatch", (compare.equalsIgnoreCase("and") ? 1 : 0));
        // Only "single tab" yields 0; any other option, including an empty one, sets closeAll to
        // 1.
        payload.put("closeAll",(option.equalsIgnoreCase("single tab") ? 0 : 1));
        GoogleChromeServer.send("close_tabs", payload);
    }
    
    public static void doToggleMuteTabByUrlOrTitle(String title, String url, String compare, String strat, String option) {
        JSONObject payload = new JSONObject();
        payload.put("url", url);
        payload.put("title", title);
        payload.put("matchExact", (strat.equalsIgnoreCase("exact") ? 1 : 0));
        payload.put("bothShouldMatch", (compare.equalsIgnoreCase("and") ? 1 : 0));
        // 1 only for "mute"; any other option yields 0.
        payload.put("mute",(option.equalsIgnoreCase("mute") ? 1 : 0));
        GoogleChromeServer.send("mute_tab", payload);
    }

    // Simple action to set a specific value in a input field
    public static void doSetTextField(String text, String parent, String control) {
        JSONObject payload = new JSONObject();
        payload.put("control", control);
        payload.put("parent", parent);
        payload.put("text", text);
        GoogleChromeServer.send("insert_text", payload);
    }

    // Simple action to click specific element
    public static void doClickElement(String parent, String control) {
        JSONObject payload = new JSONObject();
        payload.put("control", control);
        payload.put("parent", parent);
        GoogleChromeServer.send("click_element", payload);
    }

    // Simple action to select a value in a drop down
    public static void doSetDropDown(String text, String parent, String control) {
        JSONObject payload = new JSONObject();
        payload.put("control", control);
        payload.put("parent", parent);
        payload.put("text", text);
        GoogleChromeServer.send("set_dropdown", payload);
    }

    // Starts a retrieval action requesting text.
    public static String doGetTextFromElement(String parent, String control) {
        String result = "";
        String requestId = UUID.randomUUID().toString();
        CompletableFuture<String> future = new CompletableFuture<>();
        // The future is registered before the request is sent, so a reply that arrives at once
        // still finds it.
        GoogleChromeServer.setGetTextWaitObject(requestId, future);

        JSONObject payload = new JSONObject();
        payload.put("control", control);
        payload.put("parent", parent);
        payload.put("requestId", requestId);
        GoogleChromeServer.send("get_text", payload);
        try {
            // Blocks the calling thread for up to 4 seconds. On timeout or failure the future is
            // removed so the map does not keep it, and a late reply then only logs "No future
            // found".
            result = future.get(4000, TimeUnit.MILLISECONDS);
            Logger.get().log("Result received: "+result);
         } catch (TimeoutException e) {
            GoogleChromeServer.removeGetTextWaitObject(requestId);
            Logger.get().log("Timeout ");
        } catch (Exception e) {
            GoogleChromeServer.removeGetTextWaitObject(requestId);
            Logger.get().log("Exception ?  "+e.getMessage());
        }
        // An empty string means both a failed request and an element with no text.
        return result;
    }

    public static void setAllowExecutingChrome(boolean val) {
        allowChromeExecution = val;
    }

    public static void setExecutingChromeDelay(String delay) {
        try {
            // Takes milliseconds as text, with surrounding spaces trimmed. A bad value keeps the
            // current delay, which stays 2000 until a parse succeeds.
            delayAfterChromeExecution = Long.parseLong(delay.trim());
        } catch(Exception e) {
            Logger.get().logError("Failed to convert the delay value to a valid number, using 2000ms instead.");
        }
    }

    // Manual way to get the AppId of chrome
    public static void findPathToChrome() {
        try {
            // Splits a line at the first run of two or more spaces, and the lazy name keeps single
            // spaces inside the name. For example, "My App  X.Y" gives Name "My App" and AppID
            // "X.Y". The header and dash lines of the table also match but never name Chrome.
            Pattern pattern = Pattern.compile("^(?<Name>.+?)\\s{2,}(?<AppID>.+)$");

            String[] commands = { "powershell.exe", "get-StartApps" };
            Process p = Runtime.getRuntime().exec(commands, null, null);
            // Read the PowerShell output as Windows-1252
            Scanner input = new Scanner(new InputStreamReader(p.getInputStream(), Charset.forName("Windows-1252")));
            while (input.hasNextLine()) {
                String line = input.nextLine();
                if(line.trim().isEmpty()) continue;
                Matcher matcher = pattern.matcher(line.trim());
                if(matcher.matches()) {
                    String appId = matcher.group("AppID").trim();
                    String name = matcher.group("Name").trim();
                    // There might be other AppNames containing "chrome", only the exact name is used.
                    if (name.equalsIgnoreCase("Google Chrome")) {
                        Logger.get().log("Chrome Location found. [AppId] "+appId);
                        chromeAppId = appId;
                        continue;
                    }
                    if(name.toLowerCase().contains("chrome")) {
                        Logger.get().log("Other Chrome mention found, [name] "+name+" [AppId] "+appId);
                    }
                }
            }
            input.close();
        }catch(Exception e) {
            Logger.get().logError("Failed retrieving location Chrome.exe - "+e.getMessage());
        }
    }
}
