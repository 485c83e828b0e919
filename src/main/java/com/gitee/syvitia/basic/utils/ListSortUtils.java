/*
 * Helpers that pull a field's text out of a row string and that order files, object fields and
 * plain values.
 */
package com.gitee.syvitia.basic.utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 排序与取值工具
 */
public class ListSortUtils {

    /**
     * 取行数据中字段的值："key":" 与其后第一个 "& 之间的文本，没有该字段时返回空字符串
     */
    public static String forceGetFieldString(String content, String key) {
        // The search includes the quote before the key, so key id does not match inside
        // "userid":". Null content or a missing field gives an empty string.
        String keyStr = "\"" + key + "\":\"";
        int start = null == content ? -1 : content.indexOf(keyStr);
        if (start < 0) {
            return "";
        }
        start += keyStr.length();
        int end = content.indexOf("\"&", start);
        return end < 0 ? "" : content.substring(start, end);
    }

    /**
     * 数据文件按文件名（即写入顺序）排序
     */
    public static void sortFileList(List<File> list, boolean isAsc) {
        Comparator<File> comparator = Comparator.comparing(File::getName);
        list.sort(isAsc ? comparator : comparator.reversed());
    }

    /**
     * 按对象字段的值比较两个对象
     */
    public static int compareObject(String fieldName, boolean isAsc, Object a, Object b) throws Exception {
        int result = compareValue(FieldUtils.readField(a, fieldName, true), FieldUtils.readField(b, fieldName, true));
        return isAsc ? result : -result;
    }

    /**
     * 比较两个值：都是数字时按数字，否则按文本，空值在前
     */
    public static int compareValue(Object value1, Object value2) {
        if (null == value1 || null == value2) {
            return null == value1 ? (null == value2 ? 0 : -1) : 1;
        }
        String str1 = value1.toString();
        String str2 = value2.toString();
        // When both strings parse as numbers they are compared as BigDecimal, so "10" sorts after
        // "9" and "1.0" equals "1". If either string is not a number, plain String order applies,
        // and "10" sorts before "9".
        if (NumberUtils.isCreatable(str1) && NumberUtils.isCreatable(str2)) {
            return new BigDecimal(str1).compareTo(new BigDecimal(str2));
        }
        return str1.compareTo(str2);
    }
}
