/*
 * Checks how the parsers treat an answer whose top level is an {"error": ...} object.
 * ChildListParser returns a JSON object whose error text comes from the Globals error table, both
 * for a server error and for a reply missing its fields. RatioListParser gives no records for an
 * error, while an empty error string still lets the data be read.
 */
package lt.jalvivia.manodienynas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.ratio.RatioListParser;
import lt.jalvivia.manodienynas.ratio.RatioRecord;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.parser.ChildListParser;

/** How the legacy answers' {"error": ...} object is told from data. */
@RunWith(RobolectricTestRunner.class)
public class ErrorObjectsTest {

    @Test
    public void childListErrorBecomesTheConnectErrorText() throws Exception {
        // The server's own error code is not kept: the result must carry the shared connect-error
        // text instead, and the cast relies on the parser returning a JSONObject for an error
        // answer.
        Object result = new ChildListParser().parse("{\"error\":\"wrong_password\"}");

        String connectError = Globals.getInstance().Errors().get("errMessageConnect");
        // Without this check, a missing table entry would reduce the comparison below to one
        // against null.
        assertNotNull(connectError);
        assertEquals(connectError, ((JSONObject) result).getString("error"));
    }

    @Test
    public void childListWithoutItsRequiredFieldsIsADataParseError() throws Exception {
        // A reply with no error key but without the fields the parser needs gives the data_parse
        // text rather than an exception.
        Object result = new ChildListParser().parse("{\"diaryium_plus\":0}");

        assertEquals(Globals.getInstance().Errors().get("data_parse"), ((JSONObject) result).getString("error"));
    }

    @Test
    public void ratingErrorGivesNoRecords() {
        assertTrue(RatioListParser.parse("{\"error\":\"no_rating\"}").isEmpty());

        // An empty error string counts as no error, so the summary and each lesson become one
        // record apiece, summary first.
        ArrayList<RatioRecord> records = RatioListParser.parse("{\"error\":\"\","
                + "\"summary\":{\"label\":\"Summary\",\"data\":[{\"label\":\"Average\",\"key\":\"avg\","
                + "\"value\":\"8.5\",\"highlighted\":1,\"underlined\":2}]},"
                + "\"lessons\":[{\"label\":\"Maths\",\"data\":[]}]}");
        assertEquals(2, records.size());
        assertEquals("Summary", records.get(0).getLabel());
        assertEquals("Maths", records.get(1).getLabel());
        // A highlighted flag of 1 reads as set, while the underlined flag of 2 below does not.
        assertTrue(records.get(0).getData().get(0).isHighlighted());
        assertFalse(records.get(0).getData().get(0).isUnderlined());
    }
}
