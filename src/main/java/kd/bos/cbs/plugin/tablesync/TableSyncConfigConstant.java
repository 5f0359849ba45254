/*
 * Keys of the table copy form's fields and save operation, used by the edit plugin to read values
 * and recognise saving.
 */
package kd.bos.cbs.plugin.tablesync;

/**
 * @description 表复制配置的控件常量
 */
public class TableSyncConfigConstant {

    public static final String SOURCEROUTE_FIELD = "sourceroute";

    public static final String TARGETROUTE_FIELD = "targetroute";

    public static final String TABLE_FIELD = "table";

    public static final String SAVE_BUTTON = "save";

}
