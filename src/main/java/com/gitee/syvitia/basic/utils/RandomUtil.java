/*
 * Makes random strings of the given length with commons-lang RandomStringUtils, either letters and
 * digits or digits only.
 */
package com.gitee.syvitia.basic.utils;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * 随机字符串
 */
public class RandomUtil {

    /**
     * 字母和数字组成的随机字符串
     */
    public static String getCharAndNumr(int length) {
        return RandomStringUtils.randomAlphanumeric(length);
    }

    /**
     * 数字组成的随机字符串
     */
    public static String getRandomNumber(int length) {
        return RandomStringUtils.randomNumeric(length);
    }
}
