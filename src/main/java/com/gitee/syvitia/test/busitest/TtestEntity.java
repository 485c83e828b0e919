/*
 * Plain data holder for test rows written and read by the tests: five fields, each with a getter
 * and setter that do no checks, so any field may be null.
 */
package com.gitee.syvitia.test.busitest;

import java.util.Date;

/**
 * 测试数据实体
 */
public class TtestEntity {

    // id
    private String id;

    // 编码
    private String code;

    // 名称
    private String name;

    // 年龄
    private Integer age;

    // 创建时间
    private Date createDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    /**
     * The same Date reference is stored and returned, so changing it afterwards changes the
     * entity.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
