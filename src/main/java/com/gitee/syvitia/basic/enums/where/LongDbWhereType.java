package com.gitee.syvitia.basic.enums.where;

/**
 * 查询条件类型
 */
public enum LongDbWhereType {
    // 等于
    is,
    // 联表等于
    eq,
    // 包含
    in,
    // 模糊（子串）
    like,
    // 大于
    large,
    // 大于等于
    largeq,
    // 小于
    small,
    // 小于等于
    smallq,
    // 区间
    between
}
