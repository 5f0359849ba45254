/*
 * Builds text for SQL literals. Dates become ODBC timestamp escapes, and free text has its single
 * quotes doubled, with empty text turned into one space.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.util.StringUtils;

public class SqlFormatUtils {

    public static String formatSqlTimestamp(Date date){
        if (date != null) {
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe.
            SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String fmtValue = sFormat.format(date);
            fmtValue = fmtValue.replace("'", "''");
            if (fmtValue.length() == 0) {
                fmtValue = " ";
            }
            return "{ts'" + fmtValue + "'}";
        }
        else {
            // A null date becomes the bare keyword NULL, not a quoted literal.
            return "NULL";
        }
    }


    public static String formatSqlString(String desc){
        return StringUtils.isEmpty(desc)?" " : desc.replace("'","''");
    }

    private SqlFormatUtils(){

    }


}
