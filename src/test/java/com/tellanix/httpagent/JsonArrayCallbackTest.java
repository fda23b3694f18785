/*
 * Drives the array callback directly with response bodies through notify and records what its
 * onDone hook receives. A JSON array body must arrive parsed, with success and no error. A JSON
 * object body must arrive as a failure, with a null result and the error flag set.
 */
package com.tellanix.httpagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class JsonArrayCallbackTest {
    private static class Recorder extends JsonArrayCallback {
        /**
         * Boxed, so it stays null until onDone has been called.
         */
        Boolean success;
        JSONArray result;

        @Override
        protected void onDone(boolean success, JSONArray result) {
            this.success = success;
            this.result = result;
        }
    }

    @Test
    public void parsesABodyIntoAnArray() throws Exception {
        Recorder callback = new Recorder();
        callback.notify("[{\"id\":1},{\"id\":2}]");
        assertTrue(callback.success);
        // Index 1 is the second element, whose id is 2.
        assertEquals(2, callback.result.getJSONObject(1).getInt("id"));
        assertFalse(callback.hasError());
    }

    @Test
    public void reportsABodyThatIsNoArray() {
        Recorder callback = new Recorder();
        callback.notify("{\"id\":1}");
        assertFalse(callback.success);
        assertNull(callback.result);
        assertTrue(callback.hasError());
    }
}
