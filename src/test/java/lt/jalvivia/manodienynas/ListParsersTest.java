/*
 * Feeds the list parsers JSON that is empty, malformed or holds one bad entry, and pins down how
 * each parser reacts, since they differ. SubscriptionListParser gives null when any entry is bad.
 * RemarksParser drops a remark with an empty id. UserGroupParser skips a bad entry.
 * UserGroupDataParser picks the entry kind from the type field and skips entries missing their key
 * field. MessageParser gives null when no message has recipients.
 */
package lt.jalvivia.manodienynas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.entities.GroupClass;
import lt.jalvivia.manodienynas.utils.entities.GroupUser;
import lt.jalvivia.manodienynas.utils.entities.MessageBound;
import lt.jalvivia.manodienynas.utils.entities.Subscription;
import lt.jalvivia.manodienynas.utils.entities.UserGroup;
import lt.jalvivia.manodienynas.utils.entities.UserGroupData;
import lt.jalvivia.manodienynas.utils.parser.MessageParser;
import lt.jalvivia.manodienynas.utils.parser.RemarksParser;
import lt.jalvivia.manodienynas.utils.parser.SubscriptionListParser;
import lt.jalvivia.manodienynas.utils.parser.UserGroupDataParser;
import lt.jalvivia.manodienynas.utils.parser.UserGroupParser;

/** Lists in service data: empty, malformed, and with a bad entry (org.json is Android's). */
@RunWith(RobolectricTestRunner.class)
public class ListParsersTest {

    /**
     * One valid plan, used alone and next to a bad entry, so the bad entry is the only difference
     * between the cases.
     */
    private static final String PLAN =
            "{\"amount\":2.99,\"currency\":\"EUR\",\"duration\":30,"
                    + "\"provider_product_id\":\"plus_month\",\"title\":\"Plus\"}";

    @Test
    public void oneBadSubscriptionDiscardsTheWholeList() {
        ArrayList<Subscription> plans = SubscriptionListParser.parse("[" + PLAN + "]");
        assertEquals(1, plans.size());
        assertEquals("plus_month", plans.get(0).getProviderId());
        // The amount is read as a double; a delta of 0.0 demands the exact parsed value.
        assertEquals(2.99, plans.get(0).getAmount(), 0.0);

        // An empty array gives an empty list, not null, unlike the cases below.
        assertTrue(SubscriptionListParser.parse("[]").isEmpty());
        // A plan whose amount is a string makes the whole result null, valid plan included; an
        // error object and null input also give null.
        assertNull(SubscriptionListParser.parse("[" + PLAN + ",{\"amount\":\"free\"}]"));
        assertNull(SubscriptionListParser.parse("{\"error\":\"x\"}"));
        assertNull(SubscriptionListParser.parse(null));
    }

    @Test
    public void aRemarkWithAnEmptyIdEndsTheRemarks() {
        String remark = "{\"remark_id\":\"%s\",\"remark_date\":\"2026-10-01\",\"teacher_id\":\"7\","
                + "\"teacher_name\":\"Rasa\",\"teacher_surname\":\"J\",\"remark_type\":\"praise\","
                + "\"remark\":\"Good\",\"isremark\":\"0\"}";
        // Two remarks that differ only in remark_id. The one with an empty id is not returned, so
        // one remark comes back.
        List<?> remarks = (List<?>) new RemarksParser().parse(
                "{\"remarks\":[" + String.format(remark, "5") + "," + String.format(remark, "") + "]}");
        assertEquals(1, remarks.size());
    }

    @Test
    public void aBadGroupIsSkippedAndABadListGivesNull() {
        // The middle entry lacks an id and is left out, while the others keep their order, so
        // index 1 holds the third entry.
        ArrayList<UserGroup> groups = UserGroupParser.parse(
                "[{\"id\":5,\"label\":\"Parents\",\"key\":\"p\"},{\"label\":\"no id\"},"
                        + "{\"id\":7,\"label\":\"Mine\",\"key\":\"m\",\"show_online\":1}]");
        assertEquals(2, groups.size());
        assertEquals(5, groups.get(0).getId());
        assertEquals("m", groups.get(1).getKey());

        assertTrue(UserGroupParser.parse("[]").isEmpty());
        // Text that is not JSON gives null, whereas an empty array gives an empty list.
        assertNull(UserGroupParser.parse("not json"));
    }

    @Test
    public void groupDataFollowsItsType() {
        // Type "user" maps to 1, and data is an object keyed by arbitrary names. The entry without
        // glid is dropped, leaving one GroupUser.
        UserGroupData users = UserGroupDataParser.parse(
                "{\"groupId\":1,\"label\":\"Class\",\"type\":\"user\",\"data\":{"
                        + "\"a\":{\"glid\":1001,\"label\":\"Jonas\"},\"b\":{\"label\":\"no glid\"}}}");
        assertEquals(1, users.getType());
        assertEquals(1, users.getData().size());
        assertEquals(1001, ((GroupUser) users.getData().get(0)).getId());

        // Type "class" maps to 3. The class without a users object is dropped, and the kept class
        // carries its own users as GroupUser entries.
        UserGroupData classes = UserGroupDataParser.parse(
                "{\"groupId\":2,\"label\":\"School\",\"type\":\"class\",\"data\":{"
                        + "\"c\":{\"id\":9,\"label\":\"5a\",\"users\":{\"u\":{\"glid\":7,\"label\":\"Ona\"}}},"
                        + "\"d\":{\"id\":10,\"label\":\"no users\"}}}");
        assertEquals(3, classes.getType());
        assertEquals(1, classes.getData().size());
        GroupClass fiveA = (GroupClass) classes.getData().get(0);
        assertEquals("5a", fiveA.getLabel());
        assertEquals(7, fiveA.getUsers().get(0).getId());

        // A missing type or data field, or an array at the top level, gives null.
        assertNull(UserGroupDataParser.parse("{\"groupId\":1,\"label\":\"x\"}"));
        assertNull(UserGroupDataParser.parse("[]"));
    }

    @Test
    public void aMessageWithoutRecipientsIsSkipped() {
        // Shared message fields. The literal string "null" in text and sender_surname is read as
        // empty, so the full name is the first name followed by a space.
        String info = "\"created\":\"2019-09-15 10:30:00\",\"id\":%d,\"label\":\"Hi\",\"text\":\"null\","
                + "\"sender_name\":\"Ona\",\"sender_surname\":\"null\",\"sender_glid\":7,"
                + "\"sender_type\":\"teacher\",\"hasUnread\":0,\"unread\":1";
        String good = "{\"info\":{" + String.format(info, 1)
                + ",\"recipients\":[{\"name\":\"J\",\"surname\":\"K\",\"fullname\":\"J K\",\"glid\":8}]},"
                + "\"sub\":[]}";
        String noRecipients = "{\"info\":{" + String.format(info, 2) + "},\"sub\":[]}";

        // The message without recipients comes first and is skipped, so the one returned is the
        // message with id 1.
        MessageBound m = MessageParser.parse("[" + noRecipients + "," + good + "]");
        assertEquals(1, m.getId());
        assertEquals("", m.getText());
        assertEquals("Ona ", m.getSender().getFullName());
        // unread 1 makes isUnread true even though hasUnread is 0.
        assertTrue(m.isUnread());
        assertEquals(1, m.getRecipients().size());

        // With no message that has recipients, the result is null, as it is for an empty array or
        // text that is not JSON.
        assertNull(MessageParser.parse("[" + noRecipients + "]"));
        assertNull(MessageParser.parse("[]"));
        assertNull(MessageParser.parse("oops"));
    }
}
