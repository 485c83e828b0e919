package com.gitee.syvitia.server.service;

import com.gitee.syvitia.basic.entity.database.LongDataBaseEntity;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.update.LongDbUpdate;

import java.util.List;

/**
 * 中国龙cnlongdb数据库服务接口
 */
public interface LongDbService {

    // 创建数据库
    LongDataBaseEntity createDataBase(String dataBaseName) throws Exception;

    // 通过表名创建表格
    LongTableEntity createTable(String tableName) throws Exception;

    // 通过数据库名称，获取数据库实体对象
    LongDataBaseEntity getLongDataBaseEntity(String dataBaseName) throws Exception;

    // 插入数据，表名取类名
    boolean insert(Object object) throws Exception;

    // 插入数据
    boolean insert(Object object, String tableName) throws Exception;

    // 插入数据，isynchronized为true时立即写入表格索引
    boolean insert(Object object, String tableName, boolean isynchronized) throws Exception;

    // 批量插入数据，表名取类名
    boolean insertAll(List<Object> objectList, boolean isynchronized) throws Exception;

    // 批量插入数据
    boolean insertAll(List<Object> objectList, String tableName, boolean isynchronized) throws Exception;

    // 查询表的所有数据，表名取类名
    <T> List<T> findAll(Class<T> cls) throws Exception;

    // 查询表的所有数据
    <T> List<T> findAll(Class<T> cls, String tableName) throws Exception;

    // 条件查询
    <T> List<T> find(LongDbQuery query) throws Exception;

    // 按id查询，表名取类名
    <T> T findById(String longId, Class<T> cls) throws Exception;

    // 按id查询
    <T> T findById(String id, Class<T> cls, String tableName) throws Exception;

    // 查询一个，如果有一个以上返回第一个
    <T> T findOne(LongDbQuery query) throws Exception;

    // 统计数据表的记录条数
    long count(String tableName) throws Exception;

    // 统计数据表的记录条数，表名取类名
    <T> long count(Class<T> cls) throws Exception;

    // 统计符合条件的记录条数
    long count(LongDbQuery query) throws Exception;

    // 清除数据表
    boolean remove(String tableName) throws Exception;

    // 清除数据表，表名取类名
    boolean remove(Class<?> cls) throws Exception;

    // 删除符合条件的数据
    boolean remove(LongDbQuery query) throws Exception;

    // 删除数据表
    boolean drop(String tableName) throws Exception;

    // 按更新字段集合更新符合条件的数据
    boolean update(LongDbQuery query, LongDbUpdate update) throws Exception;

    // 按对象更新符合条件的数据
    boolean update(LongDbQuery query, Object object) throws Exception;

    // 删除数据表，表名取类名
    boolean drop(Class<?> cls) throws Exception;

    // 删除数据库
    boolean dropDataBase(String dataBaseName) throws Exception;

    // 按龙id删除数据
    void removeById(String longId, Class<?> cls) throws Exception;

    // 查询固定日期的数据，表名取类名
    <T> List<T> findByYearMothDay(Class<T> cls, String yearMothDayArys) throws Exception;

    // 查询固定日期的数据
    <T> List<T> findByYearMothDay(Class<T> cls, String tableName, String yearMothDayArys) throws Exception;

    // 条件查询固定日期的数据
    <T> List<T> findByYearMothDay(Class<T> cls, LongDbQuery query, String yearMothDayArys) throws Exception;

    // 条件查询固定日期的数据
    <T> List<T> findByYearMothDay(Class<T> cls, LongDbQuery query, String tableName, String yearMothDayArys) throws Exception;

    // 统计固定日期的记录条数
    long countByYearMothDay(String tableName, String yearMothDay) throws Exception;

    // 统计固定日期的记录条数，表名取类名
    <T> long countByYearMothDay(Class<T> cls, String yearMothDay) throws Exception;

    // 统计固定日期符合条件的记录条数
    long countByYearMothDay(LongDbQuery query, String yearMothDayArys) throws Exception;
}
