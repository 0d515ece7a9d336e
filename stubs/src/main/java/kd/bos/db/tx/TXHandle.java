// Stand-in for the absent platform: a transaction scope; statements autocommit, so closing has nothing left to do.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
