package com.gitee.syvitia;

import com.alibaba.fastjson.JSON;
import com.gitee.syvitia.basic.entity.database.LongDataBaseEntity;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.update.LongDbUpdate;
import com.gitee.syvitia.plugin.LongdbPluginManager;
import com.gitee.syvitia.server.config.LongdbConfigHandler;
import com.gitee.syvitia.server.connect.LongDbConnect;
import com.gitee.syvitia.server.engine.LongDbEngine;
import com.gitee.syvitia.server.service.LongDbService;
import com.gitee.syvitia.server.transaction.LongdbTransactionManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中国龙cnlongdb服务器
 *
 */
public class LongDbServer implements LongDbService {
    private final Logger logger = LoggerFactory.getLogger(LongDbServer.class);
    /***
     * 连接对象
     */
    private LongDbConnect connect;
    /***
     * 插件管理器
     */
    private LongdbPluginManager pluginManager;

    /***
     * 初始化操作对象
     *
     * @param longdbConfigPath：龙cnlongdb的配置路径
     */
    public LongDbServer(String longdbConfigPath) {
        // Here connect is still null. It is set only if the config directory holds a .cfg file;
        // otherwise every later operation runs against a null connect.
        unifiedHandlerLongDbServer(longdbConfigPath);
    }

    /***
     * 初始化操作对象
     *
     * @param dataBaseRootDirectory：数据库所在的父目录
     * @param dataBaseName:                  数据库名
     * @param dataBaseIp：数据库的服务器ip
     * @param dataBasePort：数据库开放的端口号
     */
    public LongDbServer(String dataBaseRootDirectory, String dataBaseName, String dataBaseIp, int dataBasePort, String longdbConfigPath) {
        // Setting connect before loading config means any .cfg file is ignored. The explicit
        // arguments take precedence, and only .rule files are then read.
        connect = new LongDbConnect(dataBaseRootDirectory, dataBaseName, dataBaseIp, dataBasePort);
        unifiedHandlerLongDbServer(longdbConfigPath);
    }

    /***
     * 初始化操作对象
     *
     * @param longdbConfigPath
     */
    private void unifiedHandlerLongDbServer(String longdbConfigPath) {
        // With the single-argument constructor this logs a null connect, because config has not
        // been loaded yet.
        logger.info("实例化[中国龙cnlongdb]数据库连接对象：{}", JSON.toJSONString(connect));
        // Config must load before the helpers start. The transaction manager, engine monitor and
        // plugin manager each receive connect as it stands at that moment, so reversing these
        // calls would hand them the pre-config value.
        loadLongdbConfig(longdbConfigPath);
        initAssistActuator();
    }

    /***
     * 加载龙cnlongdb的配置文件
     *
     * @param longdbConfigPath
     */
    private void loadLongdbConfig(String longdbConfigPath) {
        // A blank path means no config at all, so connect keeps whatever the constructor gave it.
        if (StringUtils.isBlank(longdbConfigPath)) {
            return;
        }
        // The path is resolved through the class loader, so it is relative to the classpath, not
        // the working directory.
        URL url = this.getClass().getClassLoader().getResource(longdbConfigPath);
        if (null == url) {
            logger.debug("未加载到[中国龙cnlongdb]的配置信息！");
            return;
        }
        List<File> ruleList = new ArrayList<>();
        File file = new File(url.getPath());
        if (!file.exists()) {
            logger.info("[中国龙cnlongdb]配置目录中没有文件！");
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read. That case,
        // like an empty directory, ends loading without reading rules.
        File[] files = file.listFiles();
        if (null == files || files.length == 0) {
            logger.info("[中国龙cnlongdb]配置目录为空！");
            return;
        }
        for (File fi : files) {
            // Only the first .cfg in listing order sets connect, and that order is not defined. A
            // .cfg seen while connect is already set fails both branches and is skipped.
            if (fi.isFile() && fi.getName().endsWith(".cfg") && null == connect) {
                connect = LongdbConfigHandler.getLongdbConnect(fi);
            } else if (fi.isFile() && fi.getName().endsWith(".rule")) {
                ruleList.add(fi);
            }
        }
        // Rules are applied with connect as it stands after the loop. This may still be null if no
        // .cfg was found and none was passed in.
        if (ruleList.size() > 0) {
            LongdbConfigHandler.initLongdbRuleData(ruleList, connect);
        }
    }

    /***
     * 初始化辅助执行器
     *
     */
    private void initAssistActuator() {
        // 初始化事务管理器
        LongdbTransactionManager.setConnect(connect);
        // 初始化记忆索引增删改监听
        LongDbEngine.startEngineMonitor(connect);
        // 初始化插件管理器
        pluginManager = new LongdbPluginManager(connect);
    }

    /**
     * 创建数据库
     *
     * @param dataBaseName：数据库名称
     * @return 数据库最新实体类
     * @throws Exception
     */
    @Override
    public LongDataBaseEntity createDataBase(String dataBaseName) throws Exception {
        return connect.getCreateOperator().createDataBase(dataBaseName);
    }

    /**
     * 通过表名创建表格
     *
     * @param tableName：表格名称
     * @return 表格实体对象
     * @throws Exception
     */
    @Override
    public LongTableEntity createTable(String tableName) throws Exception {
        return connect.getCreateOperator().createTable(tableName);
    }

    /**
     * 通过数据库名称，获取数据库实体对象
     *
     * @param dataBaseName：数据库名称
     * @return 数据库实体对象
     * @throws Exception
     */
    @Override
    public LongDataBaseEntity getLongDataBaseEntity(String dataBaseName) throws Exception {
        return connect.getCreateOperator().getLongDataBaseEntity(dataBaseName);
    }

    /***
     * 插入数据
     *
     * @param object：实体对象
     * @throws Exception ：无
     * @return true：添加成功，false添加失败
     */
    @Override
    public boolean insert(Object object)
            throws Exception {
        // The table name is the object's simple class name, so same-named classes from different
        // packages share one table. A null object throws before any insert.
        return connect.getInsertOperator()
                .insert(object, object.getClass().getSimpleName(), false);
    }

    /***
     * 插入数据
     *
     * @param object：实体对象
     * @param tableName：数据表名称
     * @throws Exception ：无
     * @return true：添加成功，false添加失败
     */
    @Override
    public boolean insert(Object object, String tableName)
            throws Exception {
        return connect.getInsertOperator()
                .insert(object, tableName, false);
    }

    /***
     * 插入数据
     *
     * @param object：实体对象
     * @param isynchronized：是否加入表格索引系统
     * @param tableName：数据表名称
     * @throws Exception ：无
     * @return true：添加成功，false添加失败
     */
    @Override
    public boolean insert(Object object, String tableName, boolean isynchronized)
            throws Exception {
        return connect.getInsertOperator()
                .insert(object, tableName, isynchronized);
    }

    /***
     * 批量插入数据，table按实体对象的类名创建
     *
     * @param objectList：实体对象
     * @param isynchronized：是否加入表格索引系统（一般来说，都需要加入索引系统，所以，就不把加入索引系统开放给开发人员了）
     * @throws Exception ：无
     * @return true：添加成功，false添加失败
     */
    @Override
    public boolean insertAll(List<Object> objectList, boolean isynchronized)
            throws Exception {
        // A null or empty list returns false without touching the store.
        if (null == objectList || CollectionUtils.isEmpty(objectList)) {
            return false;
        }
        // Every insert passes true for isynchronized, whatever the caller gave. Each object goes
        // to the table named after its own class, so a mixed list spreads across tables. If one
        // insert throws, earlier ones stay written.
        for (Object object : objectList) {
            connect.getInsertOperator()
                    .insert(object, object.getClass().getSimpleName(), true);
        }
        // True means the loop finished without an exception; each insert's own boolean result is
        // not checked.
        return true;
    }

    /***
     * 批量插入数据
     *
     * @param objectList：实体对象
     * @param tableName：数据表名称
     * @param isynchronized：是否加入表格索引系统（一般来说，都需要加入索引系统，所以，就不把加入索引系统开放给开发人员了）
     * @throws Exception ：无
     * @return true：添加成功，false添加失败
     */
    @Override
    public boolean insertAll(List<Object> objectList, String tableName, boolean isynchronized)
            throws Exception {
        if (null == objectList || CollectionUtils.isEmpty(objectList)) {
            return false;
        }
        // isynchronized is passed as true regardless of the argument, and all objects go to the
        // one given table.
        for (Object object : objectList) {
            connect.getInsertOperator()
                    .insert(object, tableName, true);
        }
        return true;
    }

    /***
     * 通过实体对象，寻找到所有实体类
     *
     * @param cls：实体对象泛型
     * @throws Exception ：无
     * @return List：查询结果
     */
    @Override
    public <T> List<T> findAll(Class<T> cls) throws Exception {
        // Neither a table name nor a date selector is passed.
        return connect.getQueryOperator()
                .findAll(cls, null, null);
    }

    /***
     * 通过表名，寻找到所有实体类
     *
     * @param cls：实体对象泛型
     * @param tableName：表名
     * @throws Exception ：无
     * @return List：查询结果
     */
    @Override
    public <T> List<T> findAll(Class<T> cls, String tableName) throws Exception {
        return connect.getQueryOperator()
                .findAll(cls, tableName, null);
    }

    /**
     * 查询记录
     *
     * @param query：封装的复杂查询对象
     * @return
     * @throws Exception
     */
    @Override
    public <T> List<T> find(LongDbQuery query)
            throws Exception {
        return connect.getQueryOperator()
                .find(query);
    }

    /**
     * 按id查询记录
     *
     * @param longId：记录id
     * @return
     * @throws Exception
     */
    @Override
    public <T> T findById(String longId, Class<T> cls) throws Exception {
        // A blank id or null class returns null without a query. The three-argument overload has
        // no such guard.
        if (null == cls || StringUtils.isBlank(longId)) {
            return null;
        }
        // The table defaults to the class's simple name, for example a class User maps to table
        // "User".
        return findById(longId, cls, cls.getSimpleName());
    }

    /**
     * 按id查询记录
     *
     * @param id：记录id
     * @param tableName    默认等于 classz 的类名simpleName，可以进行自定义
     * @return
     * @throws Exception
     */
    @Override
    public <T> T findById(String id, Class<T> cls, String tableName) throws Exception {
        return connect.getQueryOperator()
                .findById(id, cls, tableName);
    }

    /**
     * 查询一个，如果有一个以上返回第一个
     *
     * @param query：封装的复杂查询对象
     * @return
     * @throws Exception
     */
    @Override
    public <T> T findOne(LongDbQuery query)
            throws Exception {
        return connect.getQueryOperator()
                .findOne(query);
    }

    /***
     * 统计数据表的记录条数
     *
     * @param tableName：表名称
     * @return 记录条数
     * @throws Exception
     */
    @Override
    public long count(String tableName) throws Exception {
        // Passing null as the date selects no specific date; countByYearMothDay passes a value in
        // this slot.
        return connect.getQueryOperator()
                .count(tableName, null);
    }

    /***
     * 统计数据表的记录条数，表名取类名
     *
     * @param cls：泛型类
     * @return 记录条数，cls为空时返回0
     * @throws Exception
     */
    @Override
    public <T> long count(Class<T> cls) throws Exception {
        // A null class yields 0 rather than an exception.
        if (null == cls) {
            return 0;
        }
        return connect.getQueryOperator()
                .count(cls.getSimpleName(), null);
    }

    /**
     * 统计记录条数
     *
     * @param query：封装的复杂查询对象
     * @return
     * @throws Exception
     */
    @Override
    public long count(LongDbQuery query)
            throws Exception {
        return connect.getQueryOperator()
                .count(query);
    }

    /***
     * 清除数据表
     *
     * @param tableName：表名称
     * @throws Exception
     */
    @Override
    public boolean remove(String tableName) throws Exception {
        return connect.getRemoveOperator().remove(tableName);
    }

    /***
     * 清除数据表
     *
     * @param cls：泛型类
     * @throws Exception
     */
    @Override
    public boolean remove(Class<?> cls) throws Exception {
        // A null class yields false and nothing is removed.
        if (null == cls) {
            return false;
        }
        return connect.getRemoveOperator().remove(cls.getSimpleName());
    }

    /**
     * 清空
     *
     * @param query：封装的复杂查询对象
     * @return
     * @throws Exception
     */
    @Override
    public boolean remove(LongDbQuery query)
            throws Exception {
        return connect.getRemoveOperator()
                .remove(query);
    }

    /***
     * 通过表名删除数据表
     *
     * @param tableName：表名称
     * @return true：删除成功，false删除失败
     * @throws Exception
     */
    @Override
    public boolean drop(String tableName) throws Exception {
        return connect.getRemoveOperator()
                .drop(tableName);
    }

    /**
     * 更新数据
     *
     * @param query：封装的复杂查询对象
     * @param update       更新条件
     * @return
     * @throws Exception
     */
    @Override
    public boolean update(LongDbQuery query, LongDbUpdate update)
            throws Exception {
        return connect.getUpdateOperator()
                .update(query, update);
    }

    /**
     * 更新数据
     *
     * @param query：封装的复杂查询对象
     * @param object       更新的实体对象
     * @return
     * @throws Exception
     */
    @Override
    public boolean update(LongDbQuery query, Object object)
            throws Exception {
        return connect.getUpdateOperator()
                .update(query, object);
    }

    /***
     * 删除数据表，表名取类名
     *
     * @param cls：泛型类
     * @return true：删除成功，false删除失败
     * @throws Exception
     */
    @Override
    public boolean drop(Class<?> cls) throws Exception {
        // A null class yields false and no table is dropped.
        if (null == cls) {
            return false;
        }
        return connect.getRemoveOperator()
                .drop(cls.getSimpleName());
    }

    /***
     * 删除数据库
     *
     * @param dataBaseName：数据库名称
     * @return true：删除成功，false删除失败
     * @throws Exception
     */
    @Override
    public boolean dropDataBase(String dataBaseName) throws Exception {
        return connect.getRemoveOperator()
                .dropDataBase(dataBaseName);
    }

    /***
     * 按照删除数据表中id为longId的信息
     *
     * @param longId：数据表中特征属信息
     * @throws Exception
     */
    @Override
    public void removeById(String longId, Class<?> cls) throws Exception {
        connect.getRemoveOperator().removeById(longId, cls);
    }

    /***
     * 查询固定日期数据表格的信息
     *
     * @param cls：实体注解
     * @return List：查询结果
     * @throws Exception
     */
    @Override
    public <T> List<T> findByYearMothDay(Class<T> cls, String yearMothDayArys) throws Exception {
        // A null class yields a new empty list, not null.
        if (null == cls) {
            return new ArrayList<>();
        }
        return connect.getQueryOperator()
                .findAll(cls, cls.getSimpleName(), yearMothDayArys);
    }

    /***
     * 查询固定日期数据表格的信息
     *
     * @param cls：实体注解
     * @return List：查询结果
     * @throws Exception
     */
    @Override
    public <T> List<T> findByYearMothDay(Class<T> cls, String tableName, String yearMothDayArys) throws Exception {
        return connect.getQueryOperator()
                .findAll(cls, tableName, yearMothDayArys);
    }

    /**
     * 查询记录
     *
     * @param query：封装的复杂查询对象
     * @return
     * @throws Exception
     */
    @Override
    public <T> List<T> findByYearMothDay(Class<T> cls, LongDbQuery query, String yearMothDayArys)
            throws Exception {
        if (null == query) {
            return new ArrayList<>();
        }
        // This writes into the caller's query object. Any class or date selector already set on it
        // is overwritten, and the new values remain after the call.
        query.setClassz(cls);
        query.setYearMothDayArys(yearMothDayArys);
        return connect.getQueryOperator()
                .find(query);
    }

    /**
     * 查询记录
     *
     * @param query：封装的复杂查询对象
     * @return
     * @throws Exception
     */
    @Override
    public <T> List<T> findByYearMothDay(Class<T> cls, LongDbQuery query, String tableName, String yearMothDayArys)
            throws Exception {
        if (null == query) {
            return new ArrayList<>();
        }
        // The caller's query is changed the same way as in the three-argument overload, and its
        // table name is set to the given one.
        query.setClassz(cls);
        query.setTableName(tableName);
        query.setYearMothDayArys(yearMothDayArys);
        return connect.getQueryOperator()
                .find(query);
    }

    /**
     * 统计固定日期的记录条数
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    @Override
    public long countByYearMothDay(String tableName, String yearMothDay) throws Exception {
        return connect.getQueryOperator()
                .count(tableName, yearMothDay);
    }

    /**
     * 统计固定日期的记录条数
     *
     * @param cls
     * @param yearMothDay
     * @return
     * @throws Exception
     */
    @Override
    public <T> long countByYearMothDay(Class<T> cls, String yearMothDay) throws Exception {
        if (null == cls) {
            return 0;
        }
        return connect.getQueryOperator()
                .count(cls.getSimpleName(), yearMothDay);
    }

    /**
     * 统计记录条数
     *
     * @param query：封装的复杂查询对象
     * @return
     * @throws Exception
     */
    @Override
    public long countByYearMothDay(LongDbQuery query, String yearMothDayArys)
            throws Exception {
        if (null == query) {
            return 0;
        }
        // Only the date selector is written into the caller's query; its class is left as it was.
        query.setYearMothDayArys(yearMothDayArys);
        return connect.getQueryOperator()
                .count(query);
    }

    /**
     * May return null when built from a config path that supplied no .cfg file.
     */
    public LongDbConnect getConnect() {
        return connect;
    }

    /**
     * Created during construction, so it is never null once a constructor returns.
     */
    public LongdbPluginManager getPluginManager() {
        return pluginManager;
    }

}
