/*
 * Plain data holder for user rows: five string fields with getters and setters that do no checks,
 * so an unset field stays null.
 */
package com.gitee.syvitia.test.busitest.tablematching;

/**
 * 用户实体
 */
public class UserEntity {

    // 用户编码
    private String code;

    // 姓名
    private String name;

    // 电话
    private String phone;

    // 地址
    private String addr;

    // 邮箱
    private String email;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    /**
     * The join tests fill email from another table's column through an alias, so it may hold a
     * value unrelated to mail.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
