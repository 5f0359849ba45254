/*
 * Stand-in for the host platform's link entry type: the entry that records a bill's source links.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
