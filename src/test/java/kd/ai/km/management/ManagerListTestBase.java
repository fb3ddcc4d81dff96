package kd.ai.km.management;

import kd.ai.km.ConsoleTestBase;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Opens the knowledge-base manager list on one knowledge base, as a user filters and picks its row. */
abstract class ManagerListTestBase extends ConsoleTestBase {

    /**
     * Opens the manager list, waits until its background recount has pushed the list (it saves every manager row,
     * so acting before it ends would race it), filters the list to the number and selects the row.
     */
    protected String openManagerRow(String number) {
        StringBuilder out = new StringBuilder(run("open aikm_knl_manager"));
        // The wait is capped at 10 seconds. If nothing is pushed, the test carries on and fails on
        // its assertions instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!out.toString().contains("pushed:") && System.currentTimeMillis() < end) {
            sleep(20);
            // Each "# wait" pumps the console so output pushed in the background is collected.
            out.append(run("# wait"));
        }
        // "select 0" relies on the number filter leaving this base's row first.
        return out + run("search filtercontainerap number=" + number, "select 0");
    }

    /**
     * Tests treat a null result as a deleted row.
     */
    protected static DynamicObject manager(String number) {
        return QueryServiceHelper.queryOne("aikm_knl_manager", "id,number,name,desc,enable,authorizestatus,knlcount,"
                        + "assistantcount,adminuser_tag,adminrole_tag,edituser_tag,viewuser_tag",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /** An agent or process of the host's agent app that refers to the knowledge base (host data, seeded). */
    protected static void referBy(String agentForm, String name, String enable, long managerId) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("gai_assistant_ref");
        ref.set("number", name);
        ref.set("name", name);
        ref.set("formid", agentForm);
        ref.set("enable", enable);
        ref.set("refformid", "aikm_knl_manager");
        // refdataid holds the manager id as a string.
        ref.set("refdataid", String.valueOf(managerId));
        SaveServiceHelper.save(new DynamicObject[]{ref});
    }

    protected static boolean userGranted(long user, String entity) {
        return QueryServiceHelper.exists("perm_userperm",
                new QFilter[]{new QFilter("user", "=", user), new QFilter("entity", "=", entity)});
    }

    /** Runs the action signed in as another user (and org), then signs the administrator in again. */
    protected static void as(long user, long org, Runnable action) {
        RequestContext context = RequestContext.get();
        long admin = context.getCurrUserId();
        // The org is saved too, so the finally block restores the admin's own org.
        long adminOrg = context.getOrgId();
        context.signIn(user, org, context.getAccountId(), context.getTenantId());
        try {
            action.run();
        } finally {
            context.signIn(admin, adminOrg, context.getAccountId(), context.getTenantId());
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag swallowed by the catch.
            Thread.currentThread().interrupt();
        }
    }
}
