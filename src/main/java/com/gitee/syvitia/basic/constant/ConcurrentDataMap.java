package com.gitee.syvitia.basic.constant;

import com.gitee.syvitia.basic.entity.insert.InsertDataEntity;
import com.gitee.syvitia.basic.entity.update.UpdateDateEntity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 事务中暂存的数据，按事务名（线程名）存放
 */
public class ConcurrentDataMap {

    // 暂存的插入数据：事务名 -> (按插入顺序递增的序号 -> 插入数据)
    public static final ConcurrentHashMap<String, ConcurrentHashMap<String, InsertDataEntity>> tempInsertDataMap = new ConcurrentHashMap<>();

    // 暂存的修改、删除数据：事务名 -> 修改删除数据列表
    public static final ConcurrentHashMap<String, List<UpdateDateEntity>> tempUpdDelDataMap = new ConcurrentHashMap<>();
}
