// Stand-in for the absent platform: opens transaction scopes (see TXHandle).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
