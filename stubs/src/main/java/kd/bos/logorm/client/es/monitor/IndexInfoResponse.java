/*
 * Stand-in for the host platform's answer to a cat-indices request: one entry per index.
 */
package kd.bos.logorm.client.es.monitor;

import java.util.List;

public class IndexInfoResponse {

    private final List<Index> indices;

    public IndexInfoResponse(List<Index> indices) {
        this.indices = indices;
    }

    public List<Index> getIndices() {
        return indices;
    }

    /** An index: its name, its document count and its store size in bytes, as the cluster wrote it. */
    public static class Index {
        private final String indexName;
        private final Integer docsCount;
        private final String storeSize;

        public Index(String indexName, Integer docsCount, String storeSize) {
            this.indexName = indexName;
            this.docsCount = docsCount;
            this.storeSize = storeSize;
        }

        public String getIndexName() {
            return indexName;
        }

        public Integer getDocsCount() {
            return docsCount;
        }

        public String getStoreSize() {
            return storeSize;
        }
    }
}
