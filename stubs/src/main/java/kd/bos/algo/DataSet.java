/*
 * Stand-in for the host platform's data set: the rows of a query, read once in order.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    boolean hasNext();

    @Override
    Row next();

    boolean isEmpty();

    /** The rows not yet read, less the first start of them, up to limit rows. */
    DataSet limit(int start, int limit);

    @Override
    void close();
}
