/*
 * Turns the condition that the archive condition dialog stored (the filter grid's FilterCondition
 * as JSON) into a QFilter on the rule's entity. Each filter row is a comparison of a field; a row's
 * logic ("0" AND, "1" OR) joins it to the next row, and its brackets group rows. No condition gives
 * a filter that keeps every record.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * 归档条件解析工具类
 */
public class ConditionParseUtil {

    private ConditionParseUtil() {
    }

    public static QFilter parse2QFilter(String entityNumber, String filterJson) {
        FilterCondition condition = StringUtils.isBlank(filterJson) ? null
            : SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return new QFilter("id", "is not null", null);
        }
        // Each open bracket keeps the filter built so far and the logic that joins the group to it.
        Deque<Object[]> outer = new ArrayDeque<>();
        QFilter current = null;
        String logic = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            for (int i = 0; i < count(row.getLeftBracket(), '('); i++) {
                outer.push(new Object[] {current, logic});
                current = null;
                logic = null;
            }
            current = join(current, logic, toQFilter(row));
            for (int i = 0; i < count(row.getRightBracket(), ')') && !outer.isEmpty(); i++) {
                Object[] group = outer.pop();
                current = join((QFilter) group[0], (String) group[1], current);
            }
            logic = row.getLogic();
        }
        while (!outer.isEmpty()) {
            Object[] group = outer.pop();
            current = join((QFilter) group[0], (String) group[1], current);
        }
        return current;
    }

    private static int count(String brackets, char bracket) {
        return brackets == null ? 0 : (int) brackets.chars().filter(c -> c == bracket).count();
    }

    private static QFilter join(QFilter left, String logic, QFilter right) {
        if (left == null) {
            return right;
        }
        return "1".equals(logic) ? left.or(right) : left.and(right);
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        List<Object> values = row.getValue() == null ? List.of()
            : row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        Object first = values.isEmpty() ? null : values.get(0);
        CompareTypeEnum compareType = CompareTypeEnum.getCompareType(row.getCompareType());
        if (compareType == null) {
            throw new IllegalArgumentException("Unknown compare type " + row.getCompareType());
        }
        switch (compareType) {
            case BETWEEN:
                return new QFilter(field, ">=", first).and(field, "<=", values.size() > 1 ? values.get(1) : null);
            case IN:
            case NOTIN:
                return new QFilter(field, compareType.getId(), values);
            case LIKE:
                return new QFilter(field, "like", "%" + first + "%");
            default:
                return new QFilter(field, compareType.getId(), first);
        }
    }
}
