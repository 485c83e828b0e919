/*
 * Applies field changes to the rows a query matches, taking them from a key/value map or from an
 * object's fields. Each matched row is parsed, stamped with the current time in "updateDate",
 * merged with the new values and serialized back. Rebuilt rows become UpdateDateEntity records
 * with removeOrUpdate false. They are queued in ConcurrentDataMap.tempUpdDelDataMap when the
 * thread name ends in "-transaction", or else handed to RemoveOperator.updateTableFileLineData,
 * which replaces the stored line found by the row's longId. Both update methods return false
 * without change on missing input, an unknown table or no matching rows.
 */
package com.gitee.syvitia.server.operator.update;

import com.gitee.syvitia.basic.constant.ConcurrentDataMap;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.update.LongDbUpdate;
import com.gitee.syvitia.basic.entity.update.UpdateDateEntity;
import com.gitee.syvitia.basic.utils.FieldHandlerUtils;
import com.gitee.syvitia.server.connect.LongDbConnect;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修改执行器
 *
 */
public class UpdateOperator {

    private final Logger logger = LoggerFactory.getLogger(UpdateOperator.class);

    private LongDbConnect connect;

    /**
     * 构造方法
     *
     * @param connect
     */
    public UpdateOperator(LongDbConnect connect) {
        logger.debug("[中国龙cnlongdb]初始化[修改执行器]...");
        this.connect = connect;
    }

    /**
     * 根据更新字段集合更新表中特定数据
     *
     * @param query
     * @param update
     * @return
     * @throws Exception
     */
    public boolean update(LongDbQuery query, LongDbUpdate update) throws Exception {
        // Both a query with an entity class and an update are required, or nothing happens.
        if (null == query || null == update || null == query.getClassz()) {
            return false;
        }

        Map<String, Object> updateMap = update.getUpdateMap();
        // An update with no fields returns false rather than only refreshing updateDate.
        if (null == updateMap || updateMap.size() <= 0) {
            return false;
        }

        Class<?> cls = query.getClassz();
        // 优先使用查询条件中的表名,否则使用类名
        String tableName = StringUtils.isBlank(query.getTableName()) ? cls.getSimpleName() : query.getTableName();
        if (StringUtils.isBlank(tableName)) {
            tableName = cls.getSimpleName();
        }

        // 根据表名获取该表信息
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
        if (null == table) {
            return false;
        }

        // Rows are fetched as stored strings, the same lookup the query-based delete uses.
        List<String> list = connect.getQueryOperator().getTableContentJson(query, cls, tableName);
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }

        List<String> newList = new ArrayList<String>();
        for (String json : list) {
            Map<String, Object> objMap = FieldHandlerUtils.parserLongStrToMap(json);
            // The timestamp is set before the update keys, so an "updateDate" key in the map
            // overrides it; for example, {"age": 30} on a row with age 20 gives age 30 and the
            // current milliseconds in updateDate.
            objMap.put("updateDate", new Date().getTime());
            Iterator<String> iter = updateMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = updateMap.get(key);
                // Every key of the map is written, so an update can also fill a field that is
                // empty or missing from the row.
                objMap.put(key, value);
            }
            // The rewritten row keeps its longId unless the map changed it, and that id later
            // decides which file and line are replaced.
            newList.add(FieldHandlerUtils.parserLongMapToStr(objMap));
        }

        executeUpdateData(newList, tableName);
        return true;
    }

    /**
     * 根据对象实体属性更新表中特定数据
     *
     * @param query
     * @param object
     * @return
     * @throws Exception
     */
    public boolean update(LongDbQuery query, Object object) throws Exception {
        if (null == query || null == query.getClassz()) {
            return false;
        }

        Class<?> cls = query.getClassz();
        // 优先使用查询条件中的表名,否则使用类名
        String tableName = StringUtils.isBlank(query.getTableName()) ? cls.getSimpleName() : query.getTableName();
        if (StringUtils.isBlank(tableName)) {
            tableName = cls.getSimpleName();
        }

        // 根据表名获取该表信息
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
        if (null == table) {
            return false;
        }

        List<String> list = connect.getQueryOperator().getTableContentJson(query, cls, tableName);
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }

        List<String> newList = new ArrayList<String>();
        for (String json : list) {
            Map<String, Object> objMap = FieldHandlerUtils.parserLongStrToMap(json);
            objMap.put("updateDate", new Date().getTime());
            // The object is converted again for each row, and putAll lets its entries override
            // both the row's fields and the new updateDate.
            Map<String, Object> newMap = FieldHandlerUtils.parserLongObjectToMap(object);
            objMap.putAll(newMap);
            newList.add(FieldHandlerUtils.parserLongMapToStr(objMap));
        }

        executeUpdateData(newList, tableName);
        return true;
    }

    /**
     * 执行更新,开启事务时暂存待更新数据
     *
     * @param newList
     * @param tableName
     * @throws Exception
     */
    private void executeUpdateData(List<String> newList, String tableName) throws Exception {
        // 事务操作
        String transactionName = Thread.currentThread().getName();
        // 判断是否开启事务
        boolean isOpenTrans = StringUtils.isNotBlank(transactionName) && transactionName.endsWith("-transaction");
        // The transaction rule matches the one used for deletes: only a thread name ending in
        // "-transaction" defers the write.
        try {
            for (String jsonStr : newList) {
                UpdateDateEntity updDelData = new UpdateDateEntity();
                updDelData.setDataContent(jsonStr);
                updDelData.setTableName(tableName);
                updDelData.setRemoveOrUpdate(false);

                //判断是否开启事务
                if (isOpenTrans) {
                    List<UpdateDateEntity> updDelDataList = ConcurrentDataMap.tempUpdDelDataMap.get(transactionName);
                    if (null == updDelDataList) {
                        updDelDataList = new ArrayList<UpdateDateEntity>();
                    }
                    updDelDataList.add(updDelData);
                    ConcurrentDataMap.tempUpdDelDataMap.put(transactionName, updDelDataList);
                } else {
                    // Immediate writes go through the delete operator, so updates share its file
                    // locking, whole-file rewrite and slave sync.
                    connect.getRemoveOperator().updateTableFileLineData(updDelData);
                }
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged; errors from updateTableFileLineData already
            // arrive wrapped as RuntimeException.
            throw e;
        }
    }

}
