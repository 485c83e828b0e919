/*
 * Plain data holder for order rows tied to a user by userCode; all four fields are nullable and
 * set without checks.
 */
package com.gitee.syvitia.test.busitest.tablematching;

/**
 * 用户订单实体
 */
public class UserOrderEntity {

    // 用户编码
    private String userCode;

    // 订单编码
    private String orderCode;

    // 支付类型
    private String payType;

    // 金额
    private Integer amount;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * amount is an Integer, so an unset amount reads back as null rather than 0.
     */
    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }
}
