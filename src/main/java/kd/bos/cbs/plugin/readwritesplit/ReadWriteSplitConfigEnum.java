/*
 * Lists the marks a read/write split config row can carry in current_config (and, once released,
 * in release_config), with the string stored for each: delete the row, read from the master
 * database first, or read from a slave database first.
 */
package kd.bos.cbs.plugin.readwritesplit;

public enum ReadWriteSplitConfigEnum {

	Delete("delete"), MasterFirst("master_first"), SlaveFirst("slave_first");

	private final String value;

	ReadWriteSplitConfigEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
