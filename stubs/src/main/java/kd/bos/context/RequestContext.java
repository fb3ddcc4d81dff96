// Stand-in for the host platform: who is signed in, in which org, account and language. One context for the
// whole process: the console signs the seeded administrator in at start.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private String accountId = "";
    private String tenantId = "";
    private Lang lang = Lang.defaultLang();

    public static RequestContext get() {
        return CURRENT;
    }

    /** Signs a user in, in an org of an account of a tenant. */
    public void signIn(long userId, long orgId, String accountId, String tenantId) {
        this.currUserId = userId;
        this.orgId = orgId;
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
