/*
 * Checks for a dotted IPv4 address with each part from 0 to 255 and no leading zeros. matches
 * requires the whole string to fit the pattern.
 */
package com.gitee.syvitia.basic.utils;

import java.util.regex.Pattern;

/**
 * 数字处理工具
 */
public class NumberHandlerUtils {

    // 点分十进制的IPv4地址
    private static final Pattern IP_PATTERN = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * 是否IPv4地址
     */
    public static boolean isIpStr(String ip) {
        return null != ip && IP_PATTERN.matcher(ip).matches();
    }
}
