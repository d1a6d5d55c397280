/*
 * Checks SimpleResponseJSONParser.parse. A full envelope keeps status and message as values and
 * keeps data as its raw JSON text, and anything short of a full envelope gives null.
 */
package lt.jalvivia.manodienynas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

/** The {status, message, data} envelope most service answers come in. */
public class SimpleResponseParserTest {

    @Test
    public void envelopeKeepsDataAsRawJsonText() {
        SimpleResponse r = SimpleResponseJSONParser.parse(
                "{\"status\":200,\"message\":\"OK\",\"data\":{\"valid\":1,\"ids\":[3,4]}}");
        assertEquals(200, r.getStatus());
        assertEquals("OK", r.getMessage());
        assertEquals("{\"valid\":1,\"ids\":[3,4]}", r.getData());

        // Data keeps its JSON text verbatim: an empty array stays [], a string keeps its quotes,
        // and JSON null becomes the text null.
        assertEquals("[]", SimpleResponseJSONParser.parse(
                "{\"status\":200,\"message\":\"OK\",\"data\":[]}").getData());
        assertEquals("\"text\"", SimpleResponseJSONParser.parse(
                "{\"status\":200,\"message\":\"OK\",\"data\":\"text\"}").getData());

        SimpleResponse failed = SimpleResponseJSONParser.parse(
                "{\"status\":406,\"message\":\"Wrong password\",\"data\":null}");
        assertEquals(406, failed.getStatus());
        assertEquals("Wrong password", failed.getMessage());
        assertEquals("null", failed.getData());
    }

    @Test
    public void anythingButAnEnvelopeGivesNull() {
        // Null input, an object without the three keys, a top-level array, truncated JSON, HTML, a
        // lone status, and an envelope whose message is null all give null.
        assertNull(SimpleResponseJSONParser.parse(null));
        assertNull(SimpleResponseJSONParser.parse("{\"error\":\"errMessageConnect\"}"));
        assertNull(SimpleResponseJSONParser.parse("[{\"status\":200}]"));
        assertNull(SimpleResponseJSONParser.parse("{\"status\":200,\"message\":\"OK\""));
        assertNull(SimpleResponseJSONParser.parse("<html>Not found</html>"));
        assertNull(SimpleResponseJSONParser.parse("{\"status\":200}"));
        assertNull(SimpleResponseJSONParser.parse("{\"status\":400,\"message\":null,\"data\":null}"));
    }
}
