package kd.ai.km;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Drives a knowledge base's own forms: its knowledge list, its group tree editor and its bills.
 */
public abstract class KnowledgeBaseFormsTestBase extends ConsoleTestBase {
    /**
     * The node id the editor returns in its JSON reply, digits only.
     */
    private static final Pattern NODE_ID = Pattern.compile("\"treeNodeId\":\"(\\d+)\"");
    private static final Pattern PAGE = Pattern.compile("page (p\\d+)");
    /**
     * In view output the current form's line is marked with "*", and its page id comes just before
     * "(parent".
     */
    private static final Pattern CURRENT = Pattern.compile("\\* .* (p\\d+) \\(parent");

    /** Creates a knowledge base, opens its knowledge list and returns the knowledge entity number. */
    protected String openNewKnowledgeBase(String name, boolean enableIndex) {
        String kmEntity = "aikm_" + createKnowledgeBase(name, enableIndex).getString("number");
        run("open " + kmEntity);
        return kmEntity;
    }

    /** Adds a named group (under the parent, when given) through the group tree editor of the open list. */
    protected String addGroup(String name, String parentId) {
        // A root sends an empty object. A child sends its parent id as both key and long number,
        // with "." as the long-number separator.
        String parent = parentId == null ? "{}"
                : "{\"parentKey\":\"" + parentId + "\",\"parentLongNumber\":\"" + parentId + "\",\"longNumberDLM\":\".\"}";
        // The editor assigns the new node's id before the node is named, so the id is read from
        // this reply and used in the naming event.
        String out = run("click btngroupnew", "event customcontrolap getTreeNodeId " + parent);
        Matcher matcher = NODE_ID.matcher(out);
        assertTrue(matcher.find(), out);
        String id = matcher.group(1);
        run("event customcontrolap addTreeNodeData {\"type\":\"add\",\"nodeKey\":\"" + id + "\",\"langs\":{\"zh_CN\":\""
                + name + "\"}}", "click btnok", "event customcontrolap saveData {}");
        return id;
    }

    /** From the open knowledge list: a knowledge record of the group, saved; its bill stays open. */
    protected long addKnowledge(String kmEntity, String groupId, String name, String content) {
        // Focusing the group first makes the new record belong to that group.
        run("focus " + groupId, "item tblnew", "set number " + name, "set name " + name,
                "set inputcontent_tag " + content, "op save");
        // The number is set to the name, so the saved record is found again by its number.
        return row(kmEntity, "number", name).getLong("id");
    }

    /** The stored row of the entity whose field has this value, or null. */
    protected static DynamicObject row(String entity, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    /** The page id of the last form the output says was opened. */
    protected static String lastPage(String out) {
        Matcher matcher = PAGE.matcher(out);
        String page = null;
        // Keeps the last match, so when several forms were opened the newest wins. Returns null
        // when none was.
        while (matcher.find()) {
            page = matcher.group(1);
        }
        return page;
    }

    /** The page id of the current form. */
    protected String currentPage() {
        Matcher matcher = CURRENT.matcher(run("view"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }
}
