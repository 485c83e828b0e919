/*
 * Executes a request sent by another node or an outside system and turns the outcome into a JSON
 * answer with returnCode and returnObject. operator parses the request and picks one branch by the
 * request's fields. It catches every exception, so a failure becomes a fail answer instead of a
 * thrown error. Insert and remove requests are resolved by reflection to a one-argument public
 * method on the connection's insert or remove operator. Third-system pushes become ordinary
 * inserts into the named table.
 */
package com.gitee.syvitia.server.connect.nettymission.operator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gitee.syvitia.basic.entity.datasync.CnLongDataSyncRequest;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.enums.sysnc.LongdbDataSyncEnms;
import com.gitee.syvitia.server.connect.LongDbConnect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点数据操作器：执行其他节点和第三方系统发来的请求
 */
public class NettyDataOperator {

    private final Logger logger = LoggerFactory.getLogger(NettyDataOperator.class);

    private LongDbConnect connect;

    public NettyDataOperator(LongDbConnect connect) {
        this.connect = connect;
    }

    /**
     * 执行一个请求
     *
     * @param request 请求的JSON文本
     * @return 应答的JSON文本：returnCode 与 returnObject
     */
    public String operator(String request) {
        Map<String, String> answerMap = new HashMap<>();
        try {
            JSONObject requestObject = JSON.parseObject(request);
            Object result;
            // The checks run in order: a thirdSystem dataSyncType wins over any actuator key, and
            // queryActuator is tested before insertActuator and removeActuator. A request carrying
            // several keys therefore takes the first matching branch.
            if (LongdbDataSyncEnms.thirdSystem.name().equals(requestObject.getString(LongdbDataSyncEnms.dataSyncType.name()))) {
                result = insertThirdSystemData(requestObject.getObject(LongdbDataSyncEnms.dataSyncContent.name(), CnLongDataSyncRequest.class));
            } else if (requestObject.containsKey(LongdbDataSyncEnms.queryActuator.name())) {
                result = connect.getQueryOperator().findLocal(requestObject.getObject(LongdbDataSyncEnms.queryActuator.name(), LongDbQuery.class));
            } else if (requestObject.containsKey(LongdbDataSyncEnms.insertActuator.name())) {
                result = invokeActuator(connect.getInsertOperator(), requestObject.getString(LongdbDataSyncEnms.insertActuator.name()), requestObject);
            } else if (requestObject.containsKey(LongdbDataSyncEnms.removeActuator.name())) {
                result = invokeActuator(connect.getRemoveOperator(), requestObject.getString(LongdbDataSyncEnms.removeActuator.name()), requestObject);
            } else {
                throw new RuntimeException("未知的请求类型！");
            }
            answerMap.put(LongdbDataSyncEnms.returnCode.name(), LongdbDataSyncEnms.success.name());
            // The result is serialized to JSON text and stored as a string value, so the answer
            // holds it JSON-encoded inside the outer JSON.
            answerMap.put(LongdbDataSyncEnms.returnObject.name(), JSON.toJSONString(result));
        } catch (Exception e) {
            // A failure inside a reflectively called method arrives wrapped in
            // InvocationTargetException; unwrapping it passes the operator's own message back to
            // the caller.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            logger.error("执行节点请求异常：{}", cause.getMessage());
            answerMap.put(LongdbDataSyncEnms.returnCode.name(), LongdbDataSyncEnms.fail.name());
            answerMap.put(LongdbDataSyncEnms.returnObject.name(), cause.getMessage());
        }
        return JSON.toJSONString(answerMap);
    }

    /**
     * 执行操作器的同名方法，dataSyncContent为其唯一的参数（文本参数与对象参数的同名方法按内容区分）
     */
    private Object invokeActuator(Object actuator, String methodName, JSONObject requestObject) throws Exception {
        // Whether dataSyncContent is a JSON string decides between text and object overloads. For
        // example, object content with method name insertLongIdData selects
        // insertLongIdData(InsertDataEntity), and the content is converted to that parameter type
        // before the call.
        boolean isText = requestObject.get(LongdbDataSyncEnms.dataSyncContent.name()) instanceof String;
        for (Method method : actuator.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1
                    && isText == (method.getParameterTypes()[0] == String.class)) {
                return method.invoke(actuator, requestObject.getObject(LongdbDataSyncEnms.dataSyncContent.name(), method.getParameterTypes()[0]));
            }
        }
        throw new RuntimeException("不支持的同步方法：" + methodName);
    }

    /**
     * 第三方系统推送的每条数据写为表的一行
     *
     * @return 写入的行数
     */
    private int insertThirdSystemData(CnLongDataSyncRequest dataSync) throws Exception {
        if (null == dataSync || StringUtils.isBlank(dataSync.getTableName())) {
            throw new RuntimeException("推送数据的表名不能为空！");
        }
        for (Map<String, Object> data : dataSync.getDataList()) {
            // Each row goes through the normal insert path with the table index written at once,
            // which also creates the table when it is missing.
            connect.getInsertOperator().insert(data, dataSync.getTableName(), true);
        }
        return dataSync.getDataList().size();
    }
}
