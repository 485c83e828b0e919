/*
 * Sorts row strings in place by a list of sort specs, using each field's text taken from the rows.
 */
package com.gitee.syvitia.basic.utils;

import java.util.List;

/**
 * 行数据排序
 */
public class MySortList {

    /**
     * 按排序字段依次排序行数据，"field"为升序，"field desc"为降序
     */
    public static void sortString(List<String> list, List<String> sortList) {
        list.sort((a, b) -> {
            for (String sort : sortList) {
                // The first word of a spec is the field, and a second word equal to desc in any
                // case reverses the order. The first field that differs decides the order.
                String[] sortAry = sort.trim().split("\\s+");
                int result = ListSortUtils.compareValue(ListSortUtils.forceGetFieldString(a, sortAry[0]),
                        ListSortUtils.forceGetFieldString(b, sortAry[0]));
                if (result != 0) {
                    return sortAry.length > 1 && "desc".equalsIgnoreCase(sortAry[1]) ? -result : result;
                }
            }
            return 0;
        });
    }
}
