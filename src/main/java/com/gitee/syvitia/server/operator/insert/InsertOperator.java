/*
 * Writes rows into a table's plain-text data files: each row is one line, and its line number
 * together with the file name forms its longId. insert either stages the row for the current
 * transaction, keyed by thread name, or writes it at once; batchInsertDataWriteTable later replays
 * staged rows in order. Each direct write locks the table object, chooses or creates a data file,
 * appends the line, and updates the row counts and index. It then replicates the line to slaves,
 * whose insertLongIdData places it at the same file and line.
 */
package com.gitee.syvitia.server.operator.insert;

import com.gitee.syvitia.basic.constant.ConcurrentDataMap;
import com.gitee.syvitia.basic.constant.LongDbConstant;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.basic.entity.insert.InsertDataEntity;
import com.gitee.syvitia.basic.entity.matchingrule.MatchingDataTime;
import com.gitee.syvitia.basic.utils.FieldHandlerUtils;
import com.gitee.syvitia.basic.utils.GenerateSequenceUtils;
import com.gitee.syvitia.basic.utils.LongFileOperator;
import com.gitee.syvitia.server.connect.LongDbConnect;
import com.gitee.syvitia.server.datasync.LongdbMasterSalveDataSync;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插入执行器
 */
public class InsertOperator {

    private final Logger logger = LoggerFactory.getLogger(InsertOperator.class);

    private LongDbConnect connect;

    public InsertOperator(LongDbConnect connect) {
        logger.debug("[中国龙cnlongdb]初始化[插入执行器]...");
        this.connect = connect;
    }

    /**
     * 插入数据，表不存在时创建；开启事务时暂存，提交时写入
     *
     * @param object        实体对象
     * @param tableName     表名
     * @param isynchronized 是否立即写入表格索引
     * @return true：添加成功
     */
    public boolean insert(Object object, String tableName, boolean isynchronized) throws Exception {
        if (null == object || StringUtils.isBlank(tableName)) {
            return false;
        }
        Map<String, Object> dataMap = FieldHandlerUtils.parserLongObjectToMap(object);
        String transactionName = Thread.currentThread().getName();
        // A thread whose name ends with -transaction is treated as running a transaction. Its rows
        // are staged in a map keyed by that name instead of being written, and isynchronized is
        // ignored on this path.
        if (StringUtils.isNotBlank(transactionName) && transactionName.endsWith("-transaction")) {
            // The staged key is the current count padded to ten digits, so 0 becomes 0000000000
            // and 12 becomes 0000000012. Unpadded, 12 would sort before 2.
            ConcurrentHashMap<String, InsertDataEntity> insertDataMap =
                    ConcurrentDataMap.tempInsertDataMap.computeIfAbsent(transactionName, name -> new ConcurrentHashMap<>());
            // 序号补零，按文本排序即插入顺序
            insertDataMap.put(String.format("%010d", insertDataMap.size()), new InsertDataEntity(tableName, FieldHandlerUtils.parserLongMapToStr(dataMap)));
            return true;
        }
        writeTableData(tableName, dataMap, isynchronized);
        return true;
    }

    /**
     * 提交事务时，按插入顺序写入暂存的数据
     *
     * @param insertDataMap 序号 -> 插入数据
     */
    public void batchInsertDataWriteTable(ConcurrentHashMap<String, InsertDataEntity> insertDataMap) throws Exception {
        List<String> keyList = new ArrayList<>(insertDataMap.keySet());
        // Sorting the padded keys restores insertion order, which the concurrent map does not
        // keep; each staged row is written with its index updated at once.
        Collections.sort(keyList);
        for (String key : keyList) {
            InsertDataEntity insertData = insertDataMap.get(key);
            writeTableData(insertData.getTableName(), FieldHandlerUtils.parserLongStrToMap(insertData.getDataContent()), true);
        }
    }

    /**
     * 写入一行数据：追加到表最新的数据文件，行号即龙id的位置，写入后同步到从库
     */
    private void writeTableData(String tableName, Map<String, Object> dataMap, boolean isynchronized) throws IOException {
        LongTableEntity table = connect.getCreateOperator().createTable(tableName);
        // Choosing the file, computing the position and replicating all happen under the table
        // lock, so concurrent writers to this table object cannot get the same position.
        synchronized (table) {
            ConcurrentHashMap<String, Integer> rowCountMap = table.getDataFileRowCountMap();
            File file = getWriteFile(table);
            String fileName = file.getName();
            int rowCount = rowCountMap.getOrDefault(fileName, 0);
            // Positions start at 1: a file with 3 rows gets its next row at position 4, and that
            // number with the file name forms the longId.
            int position = rowCount + 1;
            Map<String, Object> rowMap = new LinkedHashMap<>();
            rowMap.put("longId", GenerateSequenceUtils.getLongId(position, fileName));
            rowMap.putAll(dataMap);
            String content = FieldHandlerUtils.parserLongMapToStr(rowMap);
            writeFileLineData(file, rowCount, position, content);
            rowCountMap.put(fileName, position);
            connect.getCreateOperator().updateTableConfigFileContent(table, isynchronized);
            // The replicated content already carries the longId, so the slave writes the same line
            // at the same position instead of making its own id.
            LongdbMasterSalveDataSync.masterSlaveSyncData(connect, "insertActuator", "insertLongIdData", new InsertDataEntity(tableName, content));
        }
    }

    /**
     * 写入一行含龙id的数据到龙id所指的文件和行（从库同步时使用），表和文件不存在时创建
     *
     * @param insertData 表名与含龙id的行数据
     */
    public void insertLongIdData(InsertDataEntity insertData) throws IOException {
        LongTableEntity table = connect.getCreateOperator().createTable(insertData.getTableName());
        String longId = (String) FieldHandlerUtils.parserLongStrToMap(insertData.getDataContent()).get("longId");
        Integer position = GenerateSequenceUtils.getLongDataOrder(longId);
        if (null == position) {
            throw new RuntimeException("龙id格式有误：" + longId);
        }
        // The part after the first ORDER_LENGTH characters is the data file name, matching how
        // writeTableData built the id from position and file name.
        String fileName = longId.substring(GenerateSequenceUtils.ORDER_LENGTH);
        synchronized (table) {
            int rowCount = table.getDataFileRowCountMap().getOrDefault(fileName, 0);
            writeFileLineData(getDataFile(table, fileName), rowCount, position, insertData.getDataContent());
            table.getDataFileRowCountMap().put(fileName, Math.max(rowCount, position));
            connect.getCreateOperator().updateTableConfigFileContent(table, true);
        }
    }

    /**
     * 把一行数据写在文件的第position行，之前缺少的行写为空行
     *
     * @param rowCount 文件已有的行数
     */
    private void writeFileLineData(File file, int rowCount, int position, String content) throws IOException {
        if (position <= rowCount) {
            throw new RuntimeException("数据文件" + file.getName() + "的第" + position + "行已存在！");
        }
        // 数据全部删除后文件被清空，补回空行保持行号不变
        int emptyLines = file.length() == 0 ? position - 1 : position - 1 - rowCount;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < emptyLines; i++) {
            text.append("\r\n");
        }
        LongFileOperator.appendFileData(file, text.append(content).append("\r\n").toString());
    }

    /**
     * 取表写入的数据文件：最新的数据文件仍存在、是今天开始的并且未写满时继续写入，否则新建
     */
    private File getWriteFile(LongTableEntity table) {
        ConcurrentHashMap<String, Integer> rowCountMap = table.getDataFileRowCountMap();
        String lastFileName = null;
        for (String fileName : rowCountMap.keySet()) {
            // Names ending in -delete are skipped, and the greatest remaining name in text order
            // is taken as the newest file.
            if (!fileName.endsWith("-delete") && (null == lastFileName || fileName.compareTo(lastFileName) > 0)) {
                lastFileName = fileName;
            }
        }
        long time = System.currentTimeMillis();
        String newFileName = GenerateSequenceUtils.getDataFileName(time);
        // The newest file is reused only when three conditions hold: its first eight characters
        // match a name made for the current time, it holds fewer than dataFileMaxRowCount rows,
        // and the query operator still finds it.
        if (null != lastFileName && lastFileName.startsWith(newFileName.substring(0, 8))
                && rowCountMap.get(lastFileName) < LongDbConstant.dataFileMaxRowCount) {
            File lastFile = connect.getQueryOperator().getFileByFileName(table.getTableName(), lastFileName);
            if (null != lastFile) {
                return lastFile;
            }
        }
        // 文件名在表内唯一
        while (rowCountMap.containsKey(newFileName)) {
            newFileName = GenerateSequenceUtils.getDataFileName(++time);
        }
        return new File(getDataFilePath(table) + File.separator + newFileName);
    }

    /**
     * 表的数据文件：已有的文件，或新数据文件目录下的新文件
     */
    private File getDataFile(LongTableEntity table, String fileName) {
        File file = connect.getQueryOperator().getFileByFileName(table.getTableName(), fileName);
        return null != file ? file : new File(getDataFilePath(table) + File.separator + fileName);
    }

    /**
     * 新数据文件的目录：表的dataHouse，有日期匹配规则时为其下按时间切分的目录
     */
    private String getDataFilePath(LongTableEntity table) {
        String path = connect.getDataBaseRootDirectory() + table.getFilePath() + File.separator + "dataHouse";
        // The first date rule naming this table or this database wins: the current date, formatted
        // with its timePartition pattern, becomes a sub-folder of dataHouse.
        for (Object matching : connect.getMatchingList()) {
            if (matching instanceof MatchingDataTime) {
                MatchingDataTime dataTime = (MatchingDataTime) matching;
                if (table.getTableName().equals(dataTime.getRelationTableName())
                        || connect.getDataBaseName().equals(dataTime.getRelationDataBase())) {
                    return path + File.separator + new SimpleDateFormat(dataTime.getTimePartition()).format(new Date());
                }
            }
        }
        return path;
    }
}
