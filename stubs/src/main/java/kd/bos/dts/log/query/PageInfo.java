/*
 * Stand-in for the host platform's page of a data-sync query: the rows of one page and the number
 * of rows that the whole query matches.
 */
package kd.bos.dts.log.query;

import java.util.List;

public class PageInfo<T> {

    private final List<T> list;
    private final long total;

    public PageInfo(List<T> list, long total) {
        this.list = list;
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }
}
