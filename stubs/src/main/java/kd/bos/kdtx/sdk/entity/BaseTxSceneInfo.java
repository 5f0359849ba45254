/*
 * Stand-in for the host platform's distributed-transaction scene: its id and name.
 */
package kd.bos.kdtx.sdk.entity;

public class BaseTxSceneInfo {

    private final String id;
    private final String name;

    public BaseTxSceneInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
