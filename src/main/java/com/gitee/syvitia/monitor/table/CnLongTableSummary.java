/*
 * Reads a database's tableHouse directory on disk to collect its table entities and the data files
 * kept under each table's dataHouse directory. checkDataBaseInfo builds that directory path from
 * the connection's root directory and database name. Both listing methods call it first, then
 * treat each entry name as a table name and resolve it through the connection's create operator.
 * Entries that do not resolve to a table are skipped, and nested directories are searched
 * recursively for files.
 */
package com.gitee.syvitia.monitor.table;

import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.server.connect.LongDbConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据表汇总信息：表格对象与数据文件
 *
 */
public class CnLongTableSummary {

    /**
     * 获取数据表中的所有table对象集合
     *
     * 1、找到中国龙目录
     * 2、获取表格对象
     *
     */
    public static List<LongTableEntity> getTableListByConnect(LongDbConnect connect){
        File dataBaseFile = checkDataBaseInfo(connect);

        List<LongTableEntity> list = new ArrayList<>();
        File[] files = dataBaseFile.listFiles();
        // Each child name of tableHouse is tried as a table name; when the create operator returns
        // null for it, the entry is left out.
        for (File file : files){
            LongTableEntity table = connect.getCreateOperator().getLongTableByName(file.getName());
            if (null != table){
                list.add(table);
            }
        }
        return list;
    }

    /***
     * 获取数据库下所有数据表的数据文件
     * @param connect
     * @return
     */
    public static List<File> getTableFileByConnect(LongDbConnect connect){
        File dataBaseFile = checkDataBaseInfo(connect);

        List<File> list = new ArrayList<>();
        File[] files = dataBaseFile.listFiles();
        for (File file : files){
            list.addAll(getFileByTableName(connect,file.getName()));
        }
        return list;
    }

    /**
     * 检测数据库的信息
     * @param connect
     * @return
     */
    public static File checkDataBaseInfo(LongDbConnect connect){
        // 找到数据库下的tableHouse目录
        String dataBasePath = connect.getDataBaseRootDirectory()+ File.separator
                +connect.getDataBaseName()+File.separator
                +"tableHouse";
        File dataBaseFile = new File(dataBasePath);

        // The exception is unchecked, so both listing methods fail at once when the directory is
        // absent.
        if (!dataBaseFile.exists()){
            throw new RuntimeException("数据库文件目录不存在，目录为："+dataBasePath);
        }
        return dataBaseFile;
    }

    /**
     * 根据表格名，查找到数据表所有的data文件
     * @param connect
     * @param tableName 表格名称
     * @return
     */
    public static List<File> getFileByTableName(LongDbConnect connect,String tableName){
        List<File> files = new ArrayList<>();
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
        if (null == table){
            return files;
        }
        // The root and the table's file path are joined with no separator between them; for
        // example, root "/data" and path "/db/tableHouse/user" give
        // "/data/db/tableHouse/user/dataHouse".
        String tableFilePath = connect.getDataBaseRootDirectory()
                +table.getFilePath()+File.separator+"dataHouse";
        // 查找文件
        File tableFile = new File(tableFilePath);
        if (!tableFile.exists()){
            return files;
        }
        File[] fileAry = tableFile.listFiles();
        // A missing, unlisted or empty dataHouse directory gives an empty list rather than an
        // exception.
        if (null == fileAry || fileAry.length <= 0){
            return files;
        }
        // The result holds only files, because subdirectories are flattened through
        // getDirectoryFiles.
        for (File file : fileAry){
            if (file.isDirectory()){
                files.addAll(getDirectoryFiles(file));
            }else {
                files.add(file);
            }
        }
        // 返回数据
        return files;
    }

    /**
     * 遍历目录下所有文件/目录，如果是文件返回，如果是目录递归检索并返回
     * @param file 文件
     * @return 所有文件
     */
    public static List<File> getDirectoryFiles(File file){
        List<File> files = new ArrayList<>();
        if (null == file || !file.exists()){
            return files;
        }

        // A plain file comes back as a one-element list, while a directory yields every file
        // beneath it at any depth.
        if (file.isDirectory()){
            File[] ary = file.listFiles();
            for (File fi : ary){
                if (fi.isDirectory()){
                    files.addAll(getDirectoryFiles(fi));
                }else {
                    files.add(fi);
                }
            }
        }else {
            files.add(file);
        }
        return files;
    }

}
