// Stand-in for the host platform: the rows of a query, read once.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    default void close() {
    }
}
