/*
 * Tests the group tree editor of a knowledge base and the group buttons of its knowledge list.
 * Groups are added with getTreeNodeId and addTreeNodeData events and persisted by saveData, after
 * which each group row carries its parent_id and a longnumber built from the ids. The tests cover
 * renaming and restricting visibility, deleting a subtree, showing a group whose parent is
 * disabled, release of edit locks when the editor closes, and refusals for the root and for groups
 * holding knowledge.
 */
package kd.ai.km.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** B1 and the group part of B2: the group tree editor and the knowledge list's group buttons. */
class TemplateGroupTreeEditPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void addsEditsLabelsAndDeletesGroupsThroughTheTreeEditor() {
        String kmEntity = openNewKnowledgeBase("分组树库", false);
        String groups = kmEntity + "_group";
        String parent = addGroup("人事", null);
        String child = addGroup("考勤", parent);
        String other = addGroup("财务", null);
        // The child's parent_id is the parent's id and its longnumber joins both ids with ".",
        // e.g. parent "12" and child "34" give "12.34".
        assertEquals(Long.parseLong(parent), row(groups, "id", Long.parseLong(child)).getLong("parent_id"));
        assertEquals(parent + "." + child, row(groups, "id", Long.parseLong(child)).getString("longnumber"));

        // The edit needs the node selected and its mutex lock taken before the edit event;
        // visibility becomes specify with user 10001, and saveData stores it.
        String out = run("focus " + parent, "click btngroupedit",
                "event customcontrolap selectNode {\"key\":\"" + parent + "\",\"text\":\"人事\"}",
                "event customcontrolap tryMutexLock {\"id\":\"" + parent + "\"}",
                "set combofield specify", "set mulbasedatauser 10001",
                "event customcontrolap addTreeNodeData {\"type\":\"edit\",\"nodeKey\":\"" + parent
                        + "\",\"langs\":{\"zh_CN\":\"人力资源\"}}",
                "click btnok", "event customcontrolap saveData {}");
        // The selectNode event must report the node as selected.
        assertTrue(out.contains("\"selected\":true"), out);
        DynamicObject edited = row(groups, "id", Long.parseLong(parent));
        assertEquals("人力资源", edited.getString("name"));
        assertEquals("specify", edited.getString("visiblerange"));
        assertEquals("10001", edited.getString("visibleuser_tag"));

        // The list tree labels each group by visibility: "指定" for the edited group, "公开" for its
        // untouched child.
        out = run("show");
        assertTrue(out.contains("人力资源 [" + parent + "] [{text=指定"), out);
        assertTrue(out.contains("考勤 [" + child + "] [{text=公开"), out);

        // Deleting the parent from the list, once confirmed, removes its child as well, while the
        // unrelated root-level group stays.
        out = run("focus " + parent, "click btngroupdel", "confirm yes", "show");
        assertTrue(out.contains("删除成功。"), out);
        assertFalse(out.contains("[" + child + "]"), out);
        assertTrue(out.contains("财务 [" + other + "] [{text=公开"), out);
        assertNull(row(groups, "id", Long.parseLong(child)));
    }

    @Test
    void aGroupWhoseParentIsDisabledOpensAsARoot() {
        String kmEntity = openNewKnowledgeBase("停用上级库", false);
        String parent = addGroup("后勤", null);
        String child = addGroup("食堂", parent);
        DynamicObject disabled = row(kmEntity + "_group", "id", Long.parseLong(parent));
        // Disables the parent directly in storage, bypassing the forms.
        disabled.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{disabled});
        String out = run("click btngroupnew");
        // In the editor's tree data the child now sits at the top level, with an empty children
        // list.
        assertTrue(out.contains("\"treeNodes\":[{\"children\":[],\"id\":\"" + child + "\""), out);
    }

    @Test
    void closingTheEditorWithoutSavingReleasesItsLocks() {
        openNewKnowledgeBase("分组锁库", false);
        String group = addGroup("法务", null);
        String lock = "event customcontrolap tryMutexLock {\"id\":\"" + group + "\"}";
        // Takes the lock as the current user, closes the editor without saving, and opens it
        // again.
        run("focus " + group, "click btngroupedit", lock, "close", "click btngroupedit");
        RequestContext context = RequestContext.get();
        long admin = context.getCurrUserId();
        // Signs in as user 10002 in the same request context; the finally block signs the original
        // user back in even if the assertion fails.
        context.signIn(10002L, context.getOrgId(), context.getAccountId(), context.getTenantId());
        try {
            String out = run(lock);
            // The second user's lock request is expected to answer "required":true, which the test
            // takes as the lock being free again.
            assertTrue(out.contains("\"required\":true"), out);
        } finally {
            context.signIn(admin, context.getOrgId(), context.getAccountId(), context.getTenantId());
        }
    }

    @Test
    void refusesTheRootAndGroupsThatHoldKnowledge() {
        String kmEntity = openNewKnowledgeBase("分组守卫库", false);
        // With no group focused, edit and delete apply to the root and are refused, and no form
        // opens.
        String out = run("click btngroupedit", "click btngroupdel");
        assertTrue(out.contains("根节点不允许编辑。"), out);
        assertTrue(out.contains("根节点不允许删除。"), out);
        assertFalse(out.contains("opened:"), out);

        String used = addGroup("在用", null);
        addKnowledge(kmEntity, used, "考勤制度", "每天九点上班。");
        // A group holding a knowledge record cannot be deleted from the list.
        out = run("close", "focus " + used, "click btngroupdel");
        assertTrue(out.contains("分组下存在知识，不允许删除。"), out);
        // Nor from the editor's deleteNode event, which answers with a different prompt; the group
        // row stays stored.
        out = run("click btngroupedit",
                "event customcontrolap deleteNode {\"id\":\"" + used + "\",\"newDataKey\":[]}", "confirm yes");
        assertTrue(out.contains("该目录下存在相关知识，不能删除。"), out);
        assertNotNull(row(kmEntity + "_group", "id", Long.parseLong(used)));
    }

    @Test
    void editorDeletesASubtreeWithItsUnsavedChildrenAndDropsUnnamedNodes() {
        String kmEntity = openNewKnowledgeBase("分组编辑库", false);
        String groups = kmEntity + "_group";
        String parent = addGroup("行政", null);
        String child = addGroup("资产", parent);
        // Requests a new node id under the saved child without naming it yet.
        String out = run("focus " + parent, "click btngroupedit",
                "event customcontrolap getTreeNodeId {\"parentKey\":\"" + child + "\"}");
        // Keeps only the captured digits: the greedy leading .* makes the match land on the last
        // "treeNodeId" in the output, e.g. "treeNodeId":"5" gives "5".
        String named = out.replaceAll("(?s).*\"treeNodeId\":\"(\\d+)\".*", "$1");
        // Names that node as a child, then requests a second id that is never named.
        out = run("event customcontrolap addTreeNodeData {\"type\":\"addChild\",\"nodeKey\":\"" + named
                        + "\",\"langs\":{\"zh_CN\":\"未存\"}}", "event customcontrolap getTreeNodeId {}");
        String unnamed = out.replaceAll("(?s).*\"treeNodeId\":\"(\\d+)\".*", "$1");
        // Deletes the parent, listing the unsaved named node in newDataKey so it goes with the
        // subtree.
        out = run("event customcontrolap deleteNode {\"id\":\"" + parent + "\",\"newDataKey\":[\"" + named + "\"]}",
                "confirm yes", "click btnok", "event customcontrolap saveData {}");
        // A delete count of 1 is reported, yet the parent, its child and both new ids all end up
        // absent from storage.
        assertTrue(out.contains("\"delete\":1"), out);
        assertNull(row(groups, "id", Long.parseLong(parent)));
        assertNull(row(groups, "id", Long.parseLong(child)));
        assertNull(row(groups, "id", Long.parseLong(named)));
        assertNull(row(groups, "id", Long.parseLong(unnamed)));
        // The editor closes, returning "dook" to the list.
        assertTrue(out.contains("closed: returned dook"), out);
        assertFalse(run("show").contains("[" + child + "]"));
    }
}
