/*
 * Stand-in for the host platform's sharding metadata service. getShardingTableName answers which
 * of an entity's existing shard tables may hold the rows that meet the conditions, given as
 * "<field>$<op>" keys (">=", "<" on a date, "in" on values). A condition narrows the tables only
 * when it is on the config's first sharding field and the strategy tells the rows of each shard:
 * - a date strategy (DateYearStrategy, DateMonthStrategy, DateDayStrategy, or any strategy whose
 *   parameters name a "pattern") reads the suffix with its pattern (yyyy, yyyyMM, yyyyMMdd) as the
 *   start of a year, month or day;
 * - MapStrategy maps values to shard indexes by its "map" parameter ("value:index,value:index");
 *   the values it does not map are in the shards that no value maps to (such as shard 0).
 * A date shard whose suffix the pattern cannot read (such as the default shard 0) may hold any row.
 */
package kd.bos.xdb.mservice;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingMetadataService {

    private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();
    private static final Map<String, String> PATTERNS = new HashMap<>();

    static {
        PATTERNS.put("DateYearStrategy", "yyyy");
        PATTERNS.put("DateMonthStrategy", "yyyyMM");
        PATTERNS.put("DateDayStrategy", "yyyyMMdd");
    }

    public static ShardingMetadataService getInstance() {
        return INSTANCE;
    }

    public List<String> getShardingTableName(String entityNumber, Map<String, Object> conditions) {
        ShardConfigEntity config = ShardConfigRepository.get().loadConfig(entityNumber);
        String table = EntityMetadataCache.getDataEntityType(entityNumber).getAlias();
        List<String> names = new ArrayList<>();
        if (config == null) {
            return names;
        }
        Properties params = new Properties();
        try {
            params.load(new StringReader(config.getStrategyparams() == null ? "" : config.getStrategyparams()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String field = config.getShardingfields() == null ? "" : config.getShardingfields().split(",")[0].trim();
        for (String shard : XDBConfig.getTableManager().getShardingTable(table)) {
            String suffix = TableName.of(shard).getSuffix();
            boolean keep = true;
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                String[] key = condition.getKey().split("\\$", 2);
                if (key[0].equals(field) && key.length == 2) {
                    keep &= mayHold(config.getStrategy(), params, suffix, key[1], condition.getValue());
                }
            }
            if (keep) {
                names.add(shard);
            }
        }
        return names;
    }

    private static boolean mayHold(String strategy, Properties params, String suffix, String op, Object value) {
        String pattern = params.getProperty("pattern", PATTERNS.get(strategy));
        if (pattern != null && value instanceof Date) {
            Date start;
            if (suffix.length() != pattern.length()) {
                return true;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                start = format.parse(suffix);
            } catch (ParseException e) {
                return true;
            }
            Calendar end = Calendar.getInstance();
            end.setTime(start);
            end.add(pattern.contains("d") ? Calendar.DATE : pattern.contains("M") ? Calendar.MONTH : Calendar.YEAR, 1);
            return ">=".equals(op) ? end.getTime().after((Date) value)
                : !"<".equals(op) || start.before((Date) value);
        }
        if ("MapStrategy".equals(strategy) && "in".equals(op) && params.getProperty("map") != null) {
            Map<String, String> map = new HashMap<>();
            for (String pair : params.getProperty("map").split(",")) {
                String[] mapped = pair.trim().split(":");
                map.put(mapped[0], mapped[mapped.length - 1]);
            }
            List<String> values = Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.toList());
            // a value that the map does not name is in a shard that no value maps to
            return values.stream().anyMatch(v -> suffix.equals(map.get(v)))
                || values.stream().anyMatch(v -> !map.containsKey(v)) && !map.containsValue(suffix);
        }
        return true;
    }
}
