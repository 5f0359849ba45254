/*
 * Lists the read/write split scenes and the lowercase string stored for each. fromValue lowercases
 * its input first, so "Report" maps to REPORT, while null or unknown text gives null.
 */
package kd.bos.cbs.plugin.readwritesplit;

import java.util.Locale;

public enum ReadWriteScenesEnum {

	BILL_LIST("billlist"), REPORT("report"), CUSTOM("custom"), OPENAPI("openapi");

	private final String value;

	ReadWriteScenesEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static ReadWriteScenesEnum fromValue(String value) {
		if (value == null) {
			return null;
		}
		value = value.toLowerCase(Locale.getDefault());
		switch (value) {
		case "billlist":
			return BILL_LIST;
		case "report":
			return REPORT;
		case "custom":
			return CUSTOM;
		case "openapi":
			return OPENAPI;
		default:
			return null;
		}
	}
}
