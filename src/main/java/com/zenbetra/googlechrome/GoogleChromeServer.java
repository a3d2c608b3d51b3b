/*
 * WebSocket endpoint at /zenbetra for the browser extension. It keeps the latest connection in one
 * static session, so the static send can reach it from action threads. Incoming JSON messages
 * carry a type, an optional context and a payload. get_text_result replies complete a pending
 * future found by request id, and other types go to the single registered listener. Outgoing
 * commands are wrapped by send with type, version and timestamp and written on the current session
 * if it is open. A failure while processing a message closes that session.
 */
package com.zenbetra.googlechrome;

import com.zenbetra.googlechrome.TouchPortal.Logger;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@ServerEndpoint(value = "/zenbetra", configurator = GoogleChromeServer.ExtensionOrigin.class)
public class GoogleChromeServer {

    /**
     * volatile so that a session set on a container thread is visible to action threads calling
     * send and hasSession.
     */
    private static volatile Session session;
    /**
     * Concurrent because callers add futures while the message thread removes and completes them.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<String>> pendingTextRequests = new ConcurrentHashMap<>();

    // Only the Chrome extension may connect, web pages are refused
    public static class ExtensionOrigin extends ServerEndpointConfig.Configurator {
        @Override
        public boolean checkOrigin(String originHeaderValue) {
            // A missing Origin header is refused as well.
            return originHeaderValue != null && originHeaderValue.startsWith("chrome-extension://");
        }
    }

    public interface MessageListener {
        void onMessage(String type, String message, String context, JSONObject payload);
    }
    /**
     * Only one listener is held; setting another replaces it.
     */
    private static MessageListener listener;

    public static void setMessageListener(MessageListener l) {
        listener = l;
    }

    @OnOpen
    public void onOpen (Session newSession) {
        session = newSession;
        // Just some feedback that Chrome Ext has connected
        Logger.get().log("Connected to Google Chrome");
    }

    @OnMessage
    public void onMessage (String message, Session currentSession) throws IOException {
        // Every message makes its sender the current session, so when several connections exist,
        // commands go to whichever spoke last.
        session = currentSession;
        try {
            Logger.get().logError("Message from Ext: "+message);
            JSONParser parser = new JSONParser();
            // A message that is not a JSON object fails the cast and ends up in the catch below,
            // which closes the session.
            JSONObject json = (JSONObject)parser.parse(message);
            if(json.containsKey("type")) {
                String type = (String) json.get("type");
                // context is null when the message has no context key.
                String context = (String) json.get("context");
                JSONObject payload = null;
                if(json.containsKey("payload")) {
                    payload = (JSONObject)json.get("payload");
                }
                // Text results complete the pending request, everything else goes to the listener
                if (type.equalsIgnoreCase("get_text_result")){
                    Logger.get().log("Received text feedback: "+message);
                    if(payload.containsKey("requestId") && payload.containsKey("text")) {
                        String requestId = (String)payload.get("requestId");
                        String text = (String)payload.get("text");
                        if (requestId != null) {
                            // remove ensures each future is completed at most once. A duplicate or
                            // late reply finds nothing and is only logged.
                            CompletableFuture <String> future = pendingTextRequests.remove(requestId);
                            if (future != null) {
                                future.complete(text);
                            }
                            else {
                                Logger.get().log("No future found.");
                            }
                        }
                    }
                }
                else if (listener!=null) {
                    // The listener gets the raw message as well as the parsed parts, and payload
                    // is null when absent.
                    listener.onMessage(type, message, context, payload);
                }
            }
        }
        catch(Exception e) {
            Logger.get().logError("Failed processing message, reason: "+e.getMessage());
            // Something went wrong here so we will close the session to prevent further stuff haywire with messages
            closeSession(session);
        }
    }

    @OnClose
    public void onClose (Session session) {
        closeSession(session);
    }

    /**
     * The shared session is cleared only if it is the one being closed, so closing an older
     * connection does not drop a newer one.
     */
    private void closeSession(Session sessionToClose) {
        Logger.get().log("Session for Google Chrome closing...");
        try {
            sessionToClose.close();
        } catch (IOException e) {
        }
        if (session == sessionToClose) session = null;
    }

    @OnError
    public void onError (Session session, Throwable t) {
        Logger.get().logError("Websocket Error: "+t.getMessage());
    }

    // Using the connection from Google Chrome to send messages
    public static void send(String type, JSONObject payload) {
        // Unlike hasSession, this also checks that the session is still open.
        if (session != null && session.isOpen()) {
            JSONObject msg = createMessage(type, payload);
            try {
                Logger.get().log("Sending message to Chrome Ext: "+msg.toString());
                // The basic remote sends synchronously, so the calling thread waits until the text
                // is written.
                session.getBasicRemote().sendText(msg.toString());
            } catch (Exception e) {
                Logger.get().logError("Can't communicate with Chrome, failed to send message. Reason: "+e.getMessage());
            }
        }
        else {
            Logger.get().logError("Can't communicate with Chrome, session not available.");
        }
    }

    /**
     * Example result: {"type":"focus","version":1,"time":<current millis>,"payload":{...}}.
     */
    private static JSONObject createMessage(String type, JSONObject payload) {
        JSONObject msg = new JSONObject();
        msg.put("type", type);
        msg.put("version", 1);
        msg.put("time", System.currentTimeMillis());
        msg.put("payload", payload);
        return msg;
    }

    public static void setGetTextWaitObject(String requestId, CompletableFuture<String> future) {
        pendingTextRequests.put(requestId, future);
    }

    public static void removeGetTextWaitObject(String requestId) {
        pendingTextRequests.remove(requestId);
    }

    /**
     * True after any connection until a close clears it, even if the socket has since dropped
     * without onClose.
     */
    public static boolean hasSession() {return session != null;}
}
