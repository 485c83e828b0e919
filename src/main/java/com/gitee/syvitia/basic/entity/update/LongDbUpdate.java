/*
 * Update payload that maps field names to new values in a HashMap, so the order in which fields
 * were put is not kept; the map starts empty.
 */
package com.gitee.syvitia.basic.entity.update;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 更新条件：字段名 -> 新值
 */
public class LongDbUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> updateMap = new HashMap<>();

    public Map<String, Object> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, Object> updateMap) {
        this.updateMap = updateMap;
    }
}
