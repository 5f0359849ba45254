/*
 * One stored shard metric: the bill number it was taken for and the call stack that was recorded.
 */
package kd.bos.cbs.plugin.statistics.common.entity;

public class MetricInfoEntity {

	private final String billNumber;
	private final String stack;

	public MetricInfoEntity(String billNumber, String stack) {
		this.billNumber = billNumber;
		this.stack = stack;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public String getStack() {
		return stack;
	}
}
