/*
 * Stand-in for the host platform's cache settings: the size limit and the entry lifetime.
 */
package kd.bos.cache;

public class CacheConfigInfo {

    private int maxItemSize;
    private int timeout;
    private boolean timeToLive;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
