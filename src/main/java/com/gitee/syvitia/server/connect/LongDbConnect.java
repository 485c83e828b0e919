/*
 * Builds a database connection object. The constructor checks the root directory, name, IP and
 * port and stores them. It then creates the create, insert, query, update and remove operators,
 * each holding a reference back to this object, and asks the create operator to create the
 * database named by dataBaseName. Last, it starts a Netty listener thread on the stored port. The
 * steps must run in that order: the operators and the server read their settings through this
 * object, and creating the database needs the create operator. The object also keeps a list of
 * date-time matching rules that setDateTimeMatching adds to.
 */
package com.gitee.syvitia.server.connect;

import com.gitee.syvitia.basic.entity.matchingrule.MatchingDataTime;
import com.gitee.syvitia.basic.utils.NumberHandlerUtils;
import com.gitee.syvitia.server.connect.nettymission.LongdbNettyServer;
import com.gitee.syvitia.server.connect.nettymission.operator.NettyDataOperator;
import com.gitee.syvitia.server.operator.create.CreateOperator;
import com.gitee.syvitia.server.operator.insert.InsertOperator;
import com.gitee.syvitia.server.operator.query.QueryOperator;
import com.gitee.syvitia.server.operator.remove.RemoveOperator;
import com.gitee.syvitia.server.operator.update.UpdateOperator;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 中国龙数据库连接对象
 * </p>
 * 构造时校验连接信息，初始化数据库操作对象和数据库，并启动监听服务。<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;- 构造方法参数信息如下：<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;- 参数1 数据库根目录 - String<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;- 参数2 数据库名称 - String<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;- 参数3 数据库IP地址 - String<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;- 参数4 数据库端口号 - int<br>
 */
public class LongDbConnect implements Serializable {

    private static final long serialVersionUID = 1L;

    // 数据库根路径
    private String dataBaseRootDirectory;

    // 数据库名称
    private String dataBaseName;

    // 数据库IP
    private String dataBaseIp;

    // 数据库端口号
    private int dataBasePort = 52168;

    // 匹配规则列表
    private List<Object> matchingList = new ArrayList<>();

    // 数据库操作对象 - 创建
    private CreateOperator createOperator;
    // 数据库操作对象 - 增加
    private InsertOperator insertOperator;
    // 数据库操作对象 - 删除
    private RemoveOperator removeOperator;
    // 数据库操作对象 - 更新
    private UpdateOperator updateOperator;
    // 数据库操作对象 - 查询
    private QueryOperator queryOperator;

    /**
     * 构造方法
     * @param dataBaseRootDirectory 数据库根路径
     * @param dataBaseName 数据库名称
     * @param dataBaseIp 数据库ip
     * @param dataBasePort 数据库端口号
     */
    public LongDbConnect(String dataBaseRootDirectory, String dataBaseName, String dataBaseIp, int dataBasePort) {
        // 校验数据库基本数据正确性
        checkConnectData(dataBaseRootDirectory, dataBaseName, dataBaseIp, dataBasePort);
        // 中国龙数据库连接对象基本数据初始化
        this.dataBaseRootDirectory = dataBaseRootDirectory;
        // Fields are assigned only after checkConnectData passes. Because this is the only
        // constructor, the field's default port of 52168 is always overwritten by the caller's
        // value.
        this.dataBaseName = dataBaseName;
        this.dataBaseIp = dataBaseIp;
        this.dataBasePort = dataBasePort;
        // 数据库操作实现对象初始化
        this.initOperatorActuator();
        // 数据库信息初始化
        this.initDataBaseInfo();
        // 中国龙数据库 监控程序启动
        this.startOperatorMonitor();
    }

    /**
     * 初始化数据库信息
     */
    private void initDataBaseInfo() {
        // Relies on initOperatorActuator having run first; if createOperator were still null this
        // call would throw NullPointerException.
        this.createOperator.createDataBase(dataBaseName);
    }

    /**
     * 数据库操作实现对象初始化
     */
    private void initOperatorActuator() {
        // Each operator receives this connection while the constructor is still running, but after
        // the root directory, name, IP and port have already been set.
        this.insertOperator = new InsertOperator(this);
        this.createOperator = new CreateOperator(this);
        this.queryOperator = new QueryOperator(this);
        this.updateOperator = new UpdateOperator(this);
        this.removeOperator = new RemoveOperator(this);
    }

    /**
     * 中国龙数据库 实例连接监控程序启动
     */
    private void startOperatorMonitor() {
        // The server is a Thread, so start() returns at once and the constructor finishes while
        // binding happens on the new thread. A bind failure therefore ends that thread with a
        // RuntimeException rather than reaching the caller.
        LongdbNettyServer nettyServer = new LongdbNettyServer(this, new NettyDataOperator(this));
        nettyServer.start();
    }

    /**
     * 中国龙数据库连接信息校验
     * @param dataBaseRootDirectory 数据库根路径
     * @param dataBaseName 数据库名称
     * @param dataBaseIp 数据库ip
     * @param dataBasePort 数据库端口号
     */
    public static void checkConnectData(String dataBaseRootDirectory, String dataBaseName, String dataBaseIp, int dataBasePort) {
        // Checks run in this order and the first failing one throws. For example, a blank name
        // with an existing root directory reports the name error even if the IP is also malformed.
        if (StringUtils.isBlank(dataBaseRootDirectory) || !new File(dataBaseRootDirectory).exists()){
            throw new RuntimeException("[中国龙cnlongdb]数据库[DataBaseRootDirectory]根目录不存在！");
        }
        if (StringUtils.isBlank(dataBaseName)){
            throw new RuntimeException("[中国龙cnlongdb]数据库名称不能为空！");
        }
        if (StringUtils.isBlank(dataBaseIp) || !NumberHandlerUtils.isIpStr(dataBaseIp)){
            throw new RuntimeException("[中国龙cnlongdb]数据库IP格式有误！");
        }
        // Only ports of 1 or above pass, so 0 and negative values throw; the listener later binds
        // to the value stored here.
        if (dataBasePort <= 0){
            throw new RuntimeException("[中国龙cnlongdb]数据库端口必须大于0！");
        }
    }

    /**
     * 设置日期匹配规则
     * @param relationName 关联名称
     * @param timePartition 时间切分
     * @param isBaseData 是否是数据库名称
     */
    public void setDateTimeMatching(String relationName, String timePartition, boolean isBaseData) {
        // Each call appends a new rule, so calling again with the same arguments leaves duplicates
        // in the list. When isBaseData is true only the relation database is set, otherwise only
        // the relation table name, so each rule fills exactly one of the two.
        MatchingDataTime dataTime = new MatchingDataTime();
        if (isBaseData){
            dataTime.setRelationDataBase(relationName);
        }else {
            dataTime.setRelationTableName(relationName);
        }
        dataTime.setTimePartition(timePartition);
        this.matchingList.add(dataTime);
    }

    public String getDataBaseRootDirectory() {
        return dataBaseRootDirectory;
    }

    public void setDataBaseRootDirectory(String dataBaseRootDirectory) {
        this.dataBaseRootDirectory = dataBaseRootDirectory;
    }

    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getDataBaseIp() {
        return dataBaseIp;
    }

    public void setDataBaseIp(String dataBaseIp) {
        this.dataBaseIp = dataBaseIp;
    }

    public int getDataBasePort() {
        return dataBasePort;
    }

    public void setDataBasePort(int dataBasePort) {
        this.dataBasePort = dataBasePort;
    }

    /**
     * Returns the live list that setDateTimeMatching appends to, so a caller's additions or
     * removals change the rules this object holds. If setMatchingList is given null, later
     * setDateTimeMatching calls throw.
     */
    public List<Object> getMatchingList() {
        return matchingList;
    }

    public void setMatchingList(List<Object> matchingList) {
        this.matchingList = matchingList;
    }

    /**
     * The operator getters return the instances built in the constructor unless a setter has since
     * replaced them.
     */
    public CreateOperator getCreateOperator() {
        return createOperator;
    }

    public void setCreateOperator(CreateOperator createOperator) {
        this.createOperator = createOperator;
    }

    public InsertOperator getInsertOperator() {
        return insertOperator;
    }

    public void setInsertOperator(InsertOperator insertOperator) {
        this.insertOperator = insertOperator;
    }

    public RemoveOperator getRemoveOperator() {
        return removeOperator;
    }

    public void setRemoveOperator(RemoveOperator removeOperator) {
        this.removeOperator = removeOperator;
    }

    public UpdateOperator getUpdateOperator() {
        return updateOperator;
    }

    public void setUpdateOperator(UpdateOperator updateOperator) {
        this.updateOperator = updateOperator;
    }

    public QueryOperator getQueryOperator() {
        return queryOperator;
    }

    public void setQueryOperator(QueryOperator queryOperator) {
        this.queryOperator = queryOperator;
    }
}
