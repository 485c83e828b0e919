/*
 * Handles deletion for a file-based table store: it clears a table, drops a table or drops a
 * database, and removes rows found by a query or by id. A clear or drop first deletes any folder
 * left by an earlier one with the "-delete" suffix, then renames the live folder to that name.
 * Each row delete becomes an UpdateDateEntity. If the current thread's name ends in
 * "-transaction", the entity is queued in ConcurrentDataMap.tempUpdDelDataMap under that name.
 * Otherwise updateTableFileLineData applies it at once. That method also applies updates from
 * UpdateOperator: it locks the row's data file, rewrites the whole file with the target line
 * blanked or replaced, and lowers the table's "-delete" counter. Applied changes are then passed
 * to LongdbMasterSalveDataSync.
 */
package com.gitee.syvitia.server.operator.remove;

import com.gitee.syvitia.basic.constant.ConcurrentDataMap;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.update.UpdateDateEntity;
import com.gitee.syvitia.basic.utils.FieldHandlerUtils;
import com.gitee.syvitia.basic.utils.GenerateSequenceUtils;
import com.gitee.syvitia.server.connect.LongDbConnect;
import com.gitee.syvitia.server.datasync.LongdbMasterSalveDataSync;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除执行器
 *
 */
public class RemoveOperator {

    private final Logger logger = LoggerFactory.getLogger(RemoveOperator.class);

    /**
     * Source of the root directory, of table metadata through the create operator, and of row and
     * file lookups through the query operator.
     */
    private LongDbConnect connect;

    /**
     * 构造方法
     *
     * @param connect
     */
    public RemoveOperator(LongDbConnect connect) {
        logger.debug("[中国龙cnlongdb]初始化[删除执行器]...");
        this.connect = connect;
    }

    /**
     * 删除一张表,清除全部表数据
     *
     * @param tableName
     * @return
     */
    public boolean remove(String tableName) {
        // A blank name returns false before any metadata or disk access.
        if (StringUtils.isBlank(tableName)) {
            return false;
        }

        // 根据表名获取该表信息
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
        if (null == table) {
            return false;
        }
        // The root directory is copied onto the table entity, which is later handed to
        // updateTableConfigFileContent when the rename succeeds.
        table.setDataBaseRootDirectory(connect.getDataBaseRootDirectory());

        // 判断表数据文件夹是否存在
        File tableFile = new File(connect.getDataBaseRootDirectory() + table.getFilePath() + File.separator + "dataHouse");
        // With no dataHouse folder there is nothing to clear, so an empty one is created and false
        // is returned, leaving counts and config as they were.
        if (!tableFile.exists()) {
            tableFile.mkdirs();
            return false;
        }

        System.gc();
        File newFile = new File(tableFile.getParentFile().getAbsolutePath() + File.separator + "dataHouse" + "-delete");
        // Data is moved aside to "dataHouse-delete", in place of what an earlier clear left there.
        // Counts, config and slave sync change only when the rename succeeds.
        deleteFile(newFile);
        if (tableFile.renameTo(newFile)) {
            // 删除对应文件描述信息
            table.getDataFileRowCountMap().clear();
            // 修改配置文件内容
            connect.getCreateOperator().updateTableConfigFileContent(table, false);

            // The sync call names the operator "removeActuator", the method "remove" and the
            // table, so a slave can repeat the same clear.
            LongdbMasterSalveDataSync.masterSlaveSyncData(connect, "removeActuator", "remove", tableName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 完全删除某文件或者文件夹
     *
     * @param file
     */
    public void deleteFile(File file) {
        // Deletion is depth-first, because File.delete only removes a directory once it is empty.
        // A path that does not exist is neither a directory nor deletable, so the call simply does
        // nothing, and delete results are not checked.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteFile(f);
            }
        }
        System.gc();
        file.delete();
    }

    /**
     * 根据条件删除表中特定数据
     *
     * @param query
     * @return
     * @throws Exception
     */
    public boolean remove(LongDbQuery query) throws Exception {
        // A null query or a query without an entity class returns false.
        if (null == query || null == query.getClassz()) {
            return false;
        }

        // The table name comes from the query when it is not blank, otherwise from the class; for
        // example, a blank name with class User reads table "User".
        Class<?> cls = query.getClassz();
        // 优先使用查询条件中的表名,否则使用类名
        String tableName = StringUtils.isBlank(query.getTableName()) ? cls.getSimpleName() : query.getTableName();
        // 根据表名获取该表信息
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
        if (null == table) {
            return false;
        }

        // The matching rows come back as stored strings. No match returns false, the same as an
        // unknown table.
        List<String> list = connect.getQueryOperator().getTableContentJson(query, cls, tableName);
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }

        // True here means the rows were queued or written. Inside a transaction nothing has
        // reached disk yet.
        removeDataByTransacation(list, tableName);
        return true;
    }

    /**
     * 删除数据事务处理
     *
     * @param list
     * @param tableName
     * @throws Exception
     */
    private void removeDataByTransacation(List<String> list, String tableName) throws Exception {
        // 事务操作
        String transactionName = Thread.currentThread().getName();
        // 判断是否开启事务
        boolean isOpenTrans = StringUtils.isNotBlank(transactionName) && transactionName.endsWith("-transaction");
        // A transaction is detected only by the thread name; for example, a thread named
        // "job-transaction" queues its deletes under that key, while "job" writes them straight
        // away.
        try {
            for (String jsonStr : list) {
                UpdateDateEntity updDelData = new UpdateDateEntity();
                updDelData.setDataContent(jsonStr);
                updDelData.setTableName(tableName);
                updDelData.setRemoveOrUpdate(true);

                //判断是否开启事务
                if (isOpenTrans) {
                    // Get-or-create, then put back, so a list made on the first delete of a
                    // transaction is stored and later deletes append to it.
                    List<UpdateDateEntity> updDelDataList = ConcurrentDataMap.tempUpdDelDataMap.get(transactionName);
                    if (null == updDelDataList) {
                        updDelDataList = new ArrayList<UpdateDateEntity>();
                    }
                    updDelDataList.add(updDelData);
                    ConcurrentDataMap.tempUpdDelDataMap.put(transactionName, updDelDataList);
                } else {
                    // Each row is applied separately, so every call locks and rewrites its own
                    // data file.
                    updateTableFileLineData(updDelData);
                }
            }
        } catch (Exception e) {
            // Outside a transaction, rows handled before the failing one stay deleted on disk,
            // because the wrap only reports the error.
            throw new RuntimeException("删除数据操作异常：" + e.getMessage(), e);
        }
    }

    /**
     * 根据长龙id更新表数据行
     * @param updDelData 修改业务数据实体
     *                   jsonStr 表文件单行数据字符串
     *                   tableName 表名
     *                   removeOrUpdate   true-删除操作  false-更新数据
     * @throws Exception
     */
    public void updateTableFileLineData(UpdateDateEntity updDelData) throws Exception {
        //表文件单行数据字符串
        String jsonStr = updDelData.getDataContent();
        //表名
        String tableName = updDelData.getTableName();
        //true-删除操作  false-更新数据
        boolean removeOrUpdate = updDelData.isRemoveOrUpdate();

        RandomAccessFile fout = null;
        FileChannel fcout = null;
        FileLock flout = null;
        try {
            // The row string is parsed only to read its longId; the string itself is what an
            // update writes back.
            LongTableEntity tab = FieldHandlerUtils.parserLongStrToObject(jsonStr, LongTableEntity.class);
            //根据表名获取该表信息
            LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
            if (null == table) {
                throw new RuntimeException("未获取到表的基本数据信息！");
            }
            //长龙id
            String longId = tab.getLongId();
            //数据所在表文件名
            String fileName = longId.substring(GenerateSequenceUtils.ORDER_LENGTH, longId.length());
            //获取行数据所在文件对象
            File tabFile = connect.getQueryOperator().getFileByFileName(tableName, fileName);
            // The longId serves twice: the part after the first GenerateSequenceUtils.ORDER_LENGTH
            // characters names the data file, and getLongDataOrder below reads the row's 1-based
            // line position from it.
            if (null == tabFile || !tabFile.exists()) {
                throw new RuntimeException("未找到要删除的数据信息！");
            }

            fout = new RandomAccessFile(tabFile, "rw");
            fcout = fout.getChannel();

            //循环获取文件锁
            for (; ; ) {
                // The loop has no limit and ends only when a lock is obtained. tryLock gives null
                // while another process holds the lock, and throws (logged, then retried) when
                // this JVM already holds it.
                try {
                    flout = fcout.tryLock();
                    // 其他进程持有锁时返回null,继续循环
                    if (null != flout) {
                        break;
                    }
                } catch (Exception e) {
                    //异常后不退出,继续循环
                    logger.error("文件上锁异常！");
                    continue;// 不成功则继续循环
                }
            }

            //使用RandomAccessFile读数据,上锁后再取文件大小
            long filelength = fout.length();
            // The whole file is read into one buffer under the lock, so its size must fit in an
            // int.
            fout.seek(0);
            //按照文件大小申请空间
            byte[] buffer = new byte[(int) filelength];
            fout.read(buffer);
            //转化为字符串
            String content = new String(buffer, "utf-8");
            // Rows end with "\r\n"; blank (deleted) lines at the end are kept. Position is 1-based,
            // so position 3 is array[2].
            String[] array = StringUtils.removeEnd(content, "\r\n").split("\r\n", -1);
            Integer position = GenerateSequenceUtils.getLongDataOrder(tab.getLongId());
            // A position past the last line is rejected; for example, content "a\r\nb\r\n\r\n"
            // splits to three lines, so position 3 passes and position 4 throws.
            if (position < 0 || array.length < position) {
                throw new RuntimeException("未找到要" + (removeOrUpdate ? "删除" : "修改") + "的数据！");
            }
            StringBuffer text = new StringBuffer();
            // A blank line means the row was already deleted. Then neither a delete nor an update
            // changes it, the file is rewritten unchanged, and no count is adjusted.
            boolean isLineData = StringUtils.isNotBlank(array[position - 1]);
            if (isLineData) {
                if (removeOrUpdate) {
                    //进行删除操作
                    array[position - 1] = "";
                } else {
                    array[position - 1] = jsonStr;
                }
            }
            // isValue stays true only while every line is blank. In that case the file is
            // truncated to zero bytes instead of holding only line breaks; for example, ["", ""]
            // would otherwise write "\r\n\r\n".
            boolean isValue = true;
            for (String str : array) {
                if (isValue && StringUtils.isNotBlank(str)) {
                    isValue = false;
                }
                // Every line, including the last, gets its "\r\n" back, restoring the terminator
                // that removeEnd stripped before splitting.
                text.append(str).append("\r\n");
            }
            //判断文件是否为空文件
            if (isValue) {
                text.setLength(0);
            }

            //清空文件后重新写入
            fout.setLength(0);
            // setLength(0) also moves the file pointer, left at the old end by read, back to 0, so
            // the write starts at the beginning.
            fout.write(text.toString().getBytes("utf-8"));
            //释放文件锁
            flout.release();
            // Only a delete of a row that was there lowers the table's row count.
            if (removeOrUpdate && isLineData) {
                // The counter is adjusted after the lock is released and only for a real delete,
                // so a repeated delete of the same id does not count twice.
                updateTableTotalCount(table, fileName);
            }
        } catch (Exception e) {
            // Every failure, including a missing table, missing file or bad position, reaches the
            // caller as a RuntimeException with this prefix.
            throw new RuntimeException("修改数据操作异常: " + e.getMessage(), e);
        } finally {
            // Closing the channel also releases any lock it holds. IOExceptions while closing are
            // swallowed, so they never hide the original exception.
            if (fcout != null) {
                try {
                    fcout.close();
                } catch (IOException ee) {
                    fcout = null;
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ee) {
                    fout = null;
                }
            }
            if (null != flout) {
                try {
                    flout.release();
                    flout.close();
                } catch (IOException e) {
                    flout = null;
                }
            }
        }
        // This line is reached only when no exception was thrown, so only applied row changes are
        // synced, passing the whole entity.
        LongdbMasterSalveDataSync.masterSlaveSyncData(connect, "removeActuator", "updateTableFileLineData", updDelData);
    }

    /**
     * 修改文件删除行数
     * @param table 表信息
     * @param fileName 表文件名
     */
    public void updateTableTotalCount(LongTableEntity table, String fileName) {
        // 获取到表文件所对应的删除记录数量
        Integer oldDeleteNumber = table.getDataFileRowCountMap().get(fileName + "-delete");
        if (null == oldDeleteNumber) {
            oldDeleteNumber = -1;
        } else {
            oldDeleteNumber = oldDeleteNumber - 1;
        }
        table.getDataFileRowCountMap().put(fileName + "-delete", oldDeleteNumber);
        // The config file is rewritten on every single row delete to persist the new counter.
        connect.getCreateOperator().updateTableConfigFileContent(table, false);
    }

    /**
     * 删除整张表,包括表数据文件
     *
     * @param tableName
     * @return
     */
    public boolean drop(String tableName) {
        if (StringUtils.isBlank(tableName)) {
            return false;
        }

        // 根据表名获取该表信息
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
        if (null == table) {
            return false;
        }

        // 判断表数据文件夹是否存在
        File tableFile = new File(connect.getDataBaseRootDirectory() + table.getFilePath());
        // A missing table folder returns false; unlike a clear, nothing is created.
        if (!tableFile.exists()) {
            return false;
        }

        System.gc();
        // The whole table folder is renamed to "<tableName>-delete" beside it, in place of what an
        // earlier drop left there. Slave sync runs only when the rename worked.
        File newFile = new File(tableFile.getParentFile().getAbsolutePath() + File.separator + tableName + "-delete");
        deleteFile(newFile);
        // The folder path is the root directory plus the table's filePath, and the returned value
        // is exactly the rename result.
        boolean result = tableFile.renameTo(newFile);
        if (result) {
            LongdbMasterSalveDataSync.masterSlaveSyncData(connect, "removeActuator", "drop", tableName);
        }
        return result;
    }

    /**
     * 删除数据库以及数据库下的所有表和数据
     *
     * @param dataBaseName
     * @return
     */
    public boolean dropDataBase(String dataBaseName) {
        if (StringUtils.isBlank(dataBaseName)) {
            return false;
        }

        // The database folder sits directly under the root; for example, root "/data" and name
        // "shop" give "/data/shop", renamed to "/data/shop-delete". No table metadata is
        // consulted.
        String dbCfgFilePath = connect.getDataBaseRootDirectory() + File.separator + dataBaseName;
        // 数据库文件夹
        File dbCfgFile = new File(dbCfgFilePath);
        if (!dbCfgFile.exists()) {
            return false;
        }

        System.gc();
        // The database folder is renamed with a "-delete" suffix, in place of what an earlier drop
        // left there; sync happens only after a successful rename.
        File newFile = new File(dbCfgFile.getAbsolutePath() + "-delete");
        deleteFile(newFile);
        if (dbCfgFile.renameTo(newFile)) {
            LongdbMasterSalveDataSync.masterSlaveSyncData(connect, "removeActuator", "dropDataBase", dataBaseName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据龙id删除数据
     *
     * @param longId
     * @param cls
     * @throws Exception
     */
    public void removeById(String longId, Class<?> cls) throws Exception {
        // A blank id or a null class returns silently, with no error and no effect.
        if (StringUtils.isBlank(longId) || null == cls) {
            return;
        }
        // The table name is always the class's simple name here; there is no override like the one
        // in the query-based remove.
        String tableName = cls.getSimpleName();
        String content = connect.getQueryOperator().findContentById(longId, tableName);
        // An id that finds no row does nothing. A found row goes through the same transaction
        // check as query deletes.
        if (StringUtils.isNotBlank(content)) {
            List<String> list = Arrays.asList(content);
            removeDataByTransacation(list, tableName);
        }
    }
}
