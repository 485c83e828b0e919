/*
 * Loads node configuration from files. A .cfg JSON object becomes a LongDbConnect, and .rule JSON
 * arrays then add date partition rules and read or slave rules to that connection.
 * getMatchingRuleListByConnect filters the loaded rules by type, so it returns only rules already
 * loaded.
 */
package com.gitee.syvitia.server.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gitee.syvitia.basic.entity.matchingrule.MatchingReadWrite;
import com.gitee.syvitia.server.connect.LongDbConnect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件处理：.cfg 连接配置，.rule 匹配规则
 */
public class LongdbConfigHandler {

    private static final Logger logger = LoggerFactory.getLogger(LongdbConfigHandler.class);

    /**
     * 读取.cfg文件，创建连接对象
     *
     * @param file .cfg文件，内容为一个JSON对象
     */
    public static LongDbConnect getLongdbConnect(File file) {
        JSONObject config = JSON.parseObject(readFileContent(file));
        logger.info("加载[中国龙cnlongdb]连接配置：{}", file.getName());
        // getIntValue gives 0 when the port key is missing, while a missing string key comes back
        // as null.
        return new LongDbConnect(config.getString("dataBaseRootDirectory"), config.getString("dataBaseName"),
                config.getString("dataBaseIp"), config.getIntValue("dataBasePort"));
    }

    /**
     * 读取.rule文件，把规则加入连接的匹配规则列表；连接为空时不读取
     *
     * @param files .rule文件，内容为规则的JSON数组
     */
    public static void initLongdbRuleData(List<File> files, LongDbConnect connect) {
        if (null == connect) {
            return;
        }
        for (File file : files) {
            // Each file must hold a JSON array. A rule whose matchingType is not one of the three
            // known values is skipped without notice.
            for (JSONObject rule : JSON.parseArray(readFileContent(file), JSONObject.class)) {
                String matchingType = rule.getString("matchingType");
                if ("dateTimeMatching".equals(matchingType)) {
                    // A non-blank relationDataBase takes precedence: the database name is passed
                    // with true, otherwise the table name is passed with false, so a rule that
                    // names both applies to the whole database.
                    boolean isBaseData = StringUtils.isNotBlank(rule.getString("relationDataBase"));
                    connect.setDateTimeMatching(isBaseData ? rule.getString("relationDataBase") : rule.getString("relationTableName"),
                            rule.getString("timePartition"), isBaseData);
                } else if ("readLongdbConnect".equals(matchingType) || "slaveLongdbConnect".equals(matchingType)) {
                    MatchingReadWrite readWrite = rule.toJavaObject(MatchingReadWrite.class);
                    // 只保留属于本节点的规则
                    if (connect.getDataBaseIp().equals(readWrite.getRelationIp())
                            && Integer.valueOf(connect.getDataBasePort()).equals(readWrite.getRelationPort())) {
                        connect.getMatchingList().add(readWrite);
                    }
                }
            }
        }
    }

    /**
     * 取连接的某类读写匹配规则
     *
     * @param matchingType readLongdbConnect 或 slaveLongdbConnect
     */
    public static List<MatchingReadWrite> getMatchingRuleListByConnect(LongDbConnect connect, String matchingType) {
        List<MatchingReadWrite> list = new ArrayList<>();
        if (null == connect) {
            return list;
        }
        // The matching list may hold other kinds of rules, so each entry is checked with
        // instanceof before its type is compared. A null matchingType argument throws
        // NullPointerException.
        for (Object matching : connect.getMatchingList()) {
            if (matching instanceof MatchingReadWrite && matchingType.equals(((MatchingReadWrite) matching).getMatchingType())) {
                list.add((MatchingReadWrite) matching);
            }
        }
        return list;
    }

    private static String readFileContent(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An IO failure is rethrown unchecked with the file name, so one unreadable file stops
            // the whole load.
            throw new RuntimeException("读取[中国龙cnlongdb]配置文件异常：" + file.getName(), e);
        }
    }
}
