/*
 * Builds and reads long ids, which are a ten-digit row number followed by a data file name, and
 * makes data file names from timestamps.
 */
package com.gitee.syvitia.basic.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 龙id与数据文件名的生成和解析
 */
public class GenerateSequenceUtils {

    // 龙id中行号的位数
    public static final int ORDER_LENGTH = 10;

    /**
     * 生成龙id：补零到10位的行号 + 数据文件名
     */
    public static String getLongId(int position, String fileName) {
        // For example, position 42 with file name F gives 0000000042F. A number longer than ten
        // digits is not cut, and a negative number starts with a minus sign.
        return String.format("%0" + ORDER_LENGTH + "d", position) + fileName;
    }

    /**
     * 取龙id中的行号（从1开始），前10位不是数字时返回null
     */
    public static Integer getLongDataOrder(String longId) {
        if (null == longId || longId.length() < ORDER_LENGTH || !StringUtils.isNumeric(longId.substring(0, ORDER_LENGTH))) {
            return null;
        }
        return Integer.valueOf(longId.substring(0, ORDER_LENGTH));
    }

    /**
     * 数据文件名：开始写入时刻的 yyyyMMddHHmmssSSS
     */
    public static String getDataFileName(long time) {
        // Creates a new SimpleDateFormat on every call and formats in the JVM's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time));
    }
}
