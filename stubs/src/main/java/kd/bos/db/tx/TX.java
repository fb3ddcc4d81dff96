// Stand-in for the host platform: opens transactions (see TXHandle).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
