/*
 * Checks that the group form opened from the manager list's new button takes its org from the list
 * rather than from the signed-in user, both for a top-level group and for a sub-group made under
 * the focused group.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.ConsoleTestBase;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class KMManageGroupFormPluginTest extends ConsoleTestBase {

    @Test
    void aNewGroupOfTheTreeTakesTheListsOrgAndShowsInTheTree() {
        String out = run("open aikm_knl_manager", "click btnnew", "show");
        assertTrue(out.contains("opened: aikm_knl_group") && out.contains("org=100 总公司"), out);
        out = run("set number kmg01", "set name 制度分组", "op save", "close", "item tblrefresh", "show");
        assertTrue(out.contains("制度分组 ["), out);
        DynamicObject group = QueryServiceHelper.queryOne("aikm_knl_group", "id,org",
                new QFilter[]{new QFilter("number", "=", "kmg01")});
        // The saved group carries org 100, the org the list showed.
        assertEquals(100L, group.getLong("org"));

        // A sub-group made under the focused group; the org is still the list's, not the signed-in one's.
        RequestContext context = RequestContext.get();
        run("focus " + group.getLong("id"));
        // Signing in with org 0 means that an org=100 on the new sub-group can only come from the
        // list; the finally block signs back in with org 100 even if the run throws.
        context.signIn(context.getCurrUserId(), 0L, context.getAccountId(), context.getTenantId());
        try {
            out = run("click btnnew", "show");
        } finally {
            context.signIn(context.getCurrUserId(), 100L, context.getAccountId(), context.getTenantId());
        }
        assertTrue(out.contains("org=100 总公司") && out.contains("parent=" + group.getLong("id") + " 制度分组"), out);
    }
}
