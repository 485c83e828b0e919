/*
 * Read/write matching rule that LongdbConfigHandler builds from .rule files with fastjson's
 * toJavaObject, so the JSON keys must match these property names. That loader keeps a
 * readLongdbConnect or slaveLongdbConnect rule only when relationIp and relationPort equal the
 * loading node's own IP and port. The ports are boxed Integer, so a rule that lacks a port key
 * holds null there and never matches.
 */
package com.gitee.syvitia.basic.entity.matchingrule;

import java.io.Serializable;

/**
 * 读写匹配规则：relationIp:relationPort 的节点从 dataBaseIp:dataBasePort 的节点读取，或向其同步写入
 */
public class MatchingReadWrite implements Serializable {

    private static final long serialVersionUID = 1L;

    // 规则类型：readLongdbConnect、slaveLongdbConnect
    private String matchingType;

    // 规则所属节点的IP
    private String relationIp;

    // 规则所属节点的端口号
    private Integer relationPort;

    // 目标节点的IP
    private String dataBaseIp;

    // 目标节点的端口号
    private Integer dataBasePort;

    public String getMatchingType() {
        return matchingType;
    }

    public void setMatchingType(String matchingType) {
        this.matchingType = matchingType;
    }

    public String getRelationIp() {
        return relationIp;
    }

    public void setRelationIp(String relationIp) {
        this.relationIp = relationIp;
    }

    public Integer getRelationPort() {
        return relationPort;
    }

    public void setRelationPort(Integer relationPort) {
        this.relationPort = relationPort;
    }

    public String getDataBaseIp() {
        return dataBaseIp;
    }

    public void setDataBaseIp(String dataBaseIp) {
        this.dataBaseIp = dataBaseIp;
    }

    public Integer getDataBasePort() {
        return dataBasePort;
    }

    public void setDataBasePort(Integer dataBasePort) {
        this.dataBasePort = dataBasePort;
    }
}
