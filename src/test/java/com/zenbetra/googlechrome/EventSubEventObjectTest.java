/*
 * Checks that getString and getInt follow a path of keys through nested objects, and give a
 * default ("" or the int passed first) when a key is missing, when the path runs into a plain
 * value, or when the leaf has another type.
 */
package com.zenbetra.googlechrome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class EventSubEventObjectTest {

    @Test
    void pathsLeadToLeavesOrToTheDefault() throws Exception {
        EventSubEventObject event = new EventSubEventObject((JSONObject) new JSONParser().parse(
                "{\"event\":{\"user\":{\"name\":\"ann\",\"age\":7}},\"text\":\"plain\"}"));
        assertEquals("ann", event.getString("event", "user", "name"));
        assertEquals(7, event.getInt(-1, "event", "user", "age"));
        assertEquals("", event.getString("event", "missing", "name"));
        assertEquals("", event.getString("text", "name"));
        assertEquals(-1, event.getInt(-1, "text", "age"));
        // "name" holds the string "ann", so getInt gives the default.
        assertEquals(-1, event.getInt(-1, "event", "user", "name"));
    }
}
