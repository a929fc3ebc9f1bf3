/*
 * Builds model objects from literal server data and checks what they derive from it. The inputs
 * are JSON members, survey XML, task dates, expiry times, contact numbers and form paths.
 * Robolectric supplies the context and resources that palette colours, form paths and views need.
 * The last test builds a small TreeNode hierarchy with a test renderer and renders it through
 * TreeView, checking where each view ends up.
 */
package app.model;

import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.telvotec.nationale.R;
import com.telvotec.nationale.activities.NodeSource;
import com.telvotec.nationale.core.basecore.BaseApp;
import com.telvotec.nationale.views.TreeView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void groupMembersFromJsonWithMaskedNumberLocalDateAndPaletteColour() throws Exception {
        // The second member has almost no keys and an unparsable date, so it exercises the
        // defaults.
        ArrayList<GroupMember> members = GroupMember.parseList(new JSONArray(
                "[{\"fullname\":\"Ann\",\"countrycode\":\"91\",\"mobilenumber\":\"1234567890\",\"profile_url\":null,"
                        + "\"latitude\":null,\"subscribed_on\":\"2026-03-05 10:00:00\"},{\"fullname\":\"Bo\",\"subscribed_on\":\"soon\"}]"));
        assertEquals(2, members.size());
        GroupMember ann = members.get(0);
        // The mask keeps "+", the country code, the first digit and the last two digits of
        // 1234567890, with seven X in between: +91 1 XXXXXXX 90.
        assertEquals("+911XXXXXXX90", ann.maskedNumber());
        // A JSON null profile_url becomes "", and a null latitude becomes "0".
        assertEquals("", ann.profileUrl);
        assertEquals("0", ann.latitude);
        // The server's yyyy-MM-dd HH:mm:ss value comes out as MMM dd-yyyy, while an unparsable
        // value such as "soon" is kept as given.
        assertEquals("Mar 05-2026", ann.subscribedOn);
        assertEquals("soon", members.get(1).subscribedOn);
        assertEquals("", members.get(1).maskedNumber());
        // Only membership in the palette is asserted, so the test does not depend on which palette
        // entry is picked.
        Set<Integer> palette = new HashSet<>();
        for (int colour : BaseApp.context.getResources().getIntArray(R.array.mdcolor_500)) {
            palette.add(colour);
        }
        assertTrue(palette.contains(ann.color));
    }

    @Test
    public void surveyFieldsFromXml() {
        String xml = "<fi><fn>name</fn><fv><v>Ann</v></fv></fi><fi><fn>age</fn><fv><v>30</v></fv></fi>"
                + "<fi><fn>pick</fn><fv><v>a|b</v></fv></fi><fi><fn>note</fn></fi>";
        Survey survey = new Survey("", 1, 2, 3, 1, "t", "d", 3, xml, null, null, null, 0, 0, 0, 0, 0, "", 0, 0, "", 0, 0, 0, 0, 0,
                0, 0, "", 0, "", 0, 0, "", "", "", 0);
        // Fields are not read from the XML at construction; the maps stay empty until loadFields
        // is called.
        assertTrue(survey.fieldNames.isEmpty());
        // The three arrays select names, values and options. "" and a field with no fv element add
        // nothing, so "name" is the only name and "note" has no value.
        survey.loadFields(new String[]{"name", ""}, new String[]{"age", "note"}, new String[]{"pick", "none"});
        assertEquals("Ann", survey.fieldNames.get("name"));
        assertEquals(1, survey.fieldNames.size());
        assertEquals("30", survey.fieldValues.get("age"));
        assertFalse(survey.fieldValues.containsKey("note"));
        assertEquals("a|b", survey.fieldOptions.get("pick"));
        // Passing null arrays leaves the value map empty again.
        survey.loadFields(null, null, null);
        assertTrue(survey.fieldValues.isEmpty());
    }

    @Test
    public void taskDatesAndLateness() {
        // Only their order matters here: start at 1000 ms, end at 2000 ms, due at 3000 ms.
        Date start = new Date(1000), end = new Date(2000), due = new Date(3000);
        // Traced from the asserts: with no end, due is returned; an end at 500 ms, before the
        // start, gives start; an end after the start gives end.
        assertSame(due, task(0, due, start, null).getEffectiveDate());
        assertSame(start, task(0, due, start, new Date(500)).getEffectiveDate());
        assertSame(end, task(0, due, start, end).getEffectiveDate());
        // Status 4 counts as late without any dates. A start alone is not late, an end (with or
        // without a start) is late, and an end equal to the start is not.
        assertTrue(task(4, null, null, null).isLate());
        assertFalse(task(0, null, start, null).isLate());
        assertTrue(task(0, null, null, end).isLate());
        assertTrue(task(0, null, start, end).isLate());
        assertFalse(task(0, null, start, start).isLate());
    }

    /**
     * Only status, due, start and end vary between tasks; every other argument is fixed.
     */
    private Task task(int status, Date due, Date start, Date end) {
        return new Task(1, 0, "t", "s", "d", status, 0, "c", 0, 0, "o", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, due, "l", 0, 0, 0, 0, 0,
                "n", "lb", 0, 5, start, end, "", 0, 0);
    }

    @Test
    public void expiryReadsTheServersTwentyFourHourTime() {
        // Noon today (UTC) has passed only in the afternoon; read as midnight it would always have.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Epoch hours line up with UTC days, so this is the current UTC hour; at 13:xx UTC it
        // gives 13 >= 12, which is true.
        boolean afterNoon = (System.currentTimeMillis() / 3600000L) % 24 >= 12;
        assertEquals(afterNoon, new Expiry(0, 0, 0, 1, true, day.format(new Date()) + " 12:00:00", false).expired);
        // A past time expires, an unparsable time does not, and false in the fifth argument turns
        // the date check off. true in the last argument marks an expiry as expired even with an
        // empty date.
        assertTrue(new Expiry(0, 0, 0, 1, true, "2000-01-01 00:00:00", false).expired);
        assertFalse(new Expiry(0, 0, 0, 1, true, "not a date", false).expired);
        assertFalse(new Expiry(0, 0, 0, 1, false, "2000-01-01 00:00:00", false).expired);
        assertTrue(new Expiry(0, 0, 0, 0, false, "", true).expired);
    }

    @Test
    public void contactNumberTextsAndFormFilePath() {
        Contact contact = new Contact("Ann", "911234", "IN");
        // The digits get a "+" prefix, the labelled form appends two spaces and the country, and a
        // null country prints as "null".
        assertEquals("+911234", contact.getInternationalNumber());
        assertEquals("+911234  IN", contact.getLabeledNumber());
        assertEquals("null", new Contact("Bo", "1", null).getCountryCodeText());
        FormFile form = new FormFile(1, 42, 0, "f", "d", "c", "i", "p", 10, 20, 1);
        // The path is the absolute path of <Forms dir>/<second argument>.svg.
        assertEquals(new File(BaseApp.context.getDir("Forms", 0), "42.svg").getAbsolutePath(), form.absolutePath);
    }

    @Test
    public void treeRendersVisibleChildrenInsideTheirParentsItems() {
        TreeNode root = TreeNode.createRoot();
        TreeNode open = node("open").setExpanded(true), closed = node("closed"), hidden = node("hidden");
        TreeNode child = node("child"), closedChild = node("closedChild");
        hidden.setVisible(false);
        open.addChild(child);
        closed.addChild(closedChild);
        root.addChildren(open, hidden, closed);
        // Children are numbered from 1 in the order given, and the hidden node still gets its
        // index. The height equals the Entry's second value, 20.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(open.getIndex(), hidden.getIndex(), closed.getIndex()));
        assertEquals(20, open.getHeight());

        TreeView treeView = new TreeView(BaseApp.context, root);
        ViewGroup tree = (ViewGroup) treeView.getView();
        // The hidden node and its subtree produce no view, which leaves two rows.
        assertEquals(2, tree.getChildCount());
        assertSame(open.getRenderer().getView(), tree.getChildAt(0));
        assertSame(closed.getRenderer().getView(), tree.getChildAt(1));
        assertSame(child.getRenderer().getView(), open.getRenderer().getItemsContainer().getChildAt(0));
        assertEquals(View.VISIBLE, open.getRenderer().getItemsContainer().getVisibility());
        assertSame(closedChild.getRenderer().getView(), closed.getRenderer().getItemsContainer().getChildAt(0));
        assertEquals(View.GONE, closed.getRenderer().getItemsContainer().getVisibility());
        // The host reaches the nested child through the recursion, not just the top-level nodes.
        assertSame(treeView, child.getRenderer().getHost());
    }

    private TreeNode node(String label) {
        // Every node carries the same Entry and its own LabelRenderer.
        return new TreeNode(new NodeSource.Entry(10, 20)).setRenderer(new LabelRenderer(label));
    }

    /**
     * Its view is a text row followed by an empty layout with the node_items id; the tests expect
     * getItemsContainer to return that layout.
     */
    static class LabelRenderer extends TreeNode.Renderer<NodeSource.Entry> {
        final String label;

        LabelRenderer(String label) {
            super(RuntimeEnvironment.getApplication());
            this.label = label;
        }

        @Override
        public View createView(TreeNode node, NodeSource.Entry data) {
            LinearLayout view = new LinearLayout(context);
            TextView text = new TextView(context);
            text.setText(label);
            view.addView(text);
            LinearLayout items = new LinearLayout(context);
            items.setId(R.id.node_items);
            view.addView(items);
            return view;
        }
    }
}
