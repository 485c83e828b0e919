/*
 * Starts five LongDbServer nodes on loopback ports, all reading one shared rule file, and checks
 * how they talk to each other: a direct query request over the node protocol, read rules that may
 * send a query to either of two nodes, master-to-slave replication of writes, data pushed by a
 * third system, fail answers from a port nobody listens on, and rule loading that keeps only a
 * node's own rules. Nodes stay up for the whole class, so tests use distinct table or database
 * names.
 */
package com.gitee.syvitia.server.connect;

import com.alibaba.fastjson.JSON;
import com.gitee.syvitia.LongDbServer;
import com.gitee.syvitia.basic.entity.datasync.CnLongDataSyncRequest;
import com.gitee.syvitia.basic.entity.matchingrule.MatchingReadWrite;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.query.LongDbWhere;
import com.gitee.syvitia.basic.entity.update.LongDbUpdate;
import com.gitee.syvitia.basic.utils.ListSortUtils;
import com.gitee.syvitia.server.config.LongdbConfigHandler;
import com.gitee.syvitia.server.connect.nettymission.LongdbNettyClient;
import com.gitee.syvitia.server.transaction.actuator.LongdbTransactionActuator;
import com.gitee.syvitia.test.busitest.TtestEntity;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

/**
 * 节点之间的通信：远程查询、读规则、主从同步、第三方推送
 */
public class NodeNetworkingTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    // 节点互相等待时不要挂住整个构建
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private static final String IP = "127.0.0.1";
    // A主(读A、B，从B)，B从，C的从库不在线，M主S从，X只用于规则加载，DOWN无人监听
    private static final int A = 54200, B = 54201, C = 54202, S = 54203, M = 54204, X = 54205, DOWN = 54249;
    private static LongDbServer a, b, c, s, m;
    /**
     * Shared rule file, also read directly by rulesOfOtherNodesAreIgnored.
     */
    private static File ruleFile;

    @BeforeClass
    public static void startNodes() throws Exception {
        // 所有节点共用一个规则文件，放在测试类路径下
        File dir = new File(NodeNetworkingTest.class.getClassLoader().getResource("").getPath(), "nodeNetRules");
        dir.mkdirs();
        ruleFile = new File(dir, "nodes.rule");
        // Seven rules: A slaves to B and reads from A and B, M slaves to S, C slaves to the
        // unlistened DOWN port, and X has one read rule to A plus a slave rule whose relation IP
        // is 127.0.0.2.
        String rules = "[" + rule("slave", IP, A, B) + "," + rule("read", IP, A, A) + "," + rule("read", IP, A, B) + ","
                + rule("slave", IP, M, S) + "," + rule("slave", IP, C, DOWN) + "," + rule("read", IP, X, A) + ","
                + rule("slave", "127.0.0.2", X, B) + "]";
        Files.write(ruleFile.toPath(), rules.getBytes(StandardCharsets.UTF_8));
        b = node(B);
        a = node(A);
        c = node(C);
        s = node(S);
        // 事务提交用最后启动的节点，所以M最后启动
        m = node(M);
        // Waits until each node accepts TCP connections: up to 102 attempts 50 ms apart, about
        // five seconds, after which the last connection error is rethrown.
        for (int port : new int[]{A, B, C, S, M}) {
            for (int i = 0; ; i++) {
                try (Socket so = new Socket(IP, port)) {
                    break;
                } catch (Exception e) {
                    if (i > 100) throw e;
                    Thread.sleep(50);
                }
            }
        }
    }

    /**
     * Builds one rule object: type gets the suffix LongdbConnect, from becomes relationPort and to
     * dataBasePort, e.g. rule("slave", IP, A, B) gives slaveLongdbConnect with relationPort 54200
     * and dataBasePort 54201.
     */
    private static String rule(String type, String ip, int from, int to) {
        return "{\"matchingType\":\"" + type + "LongdbConnect\",\"relationIp\":\"" + ip + "\",\"relationPort\":" + from
                + ",\"dataBaseIp\":\"127.0.0.1\",\"dataBasePort\":" + to + "}";
    }

    private static LongDbServer node(int port) throws Exception {
        // Each node gets a fresh temp folder and database db, so nodes share no files except the
        // rule file.
        return new LongDbServer(tmp.newFolder().getPath(), "db", IP, port, "nodeNetRules");
    }

    private static TtestEntity e(String code, String name) {
        TtestEntity t = new TtestEntity();
        t.setCode(code);
        t.setName(name);
        t.setAge(20);
        return t;
    }

    private static LongDbQuery q(String table, String key, Object value) {
        LongDbQuery q = new LongDbQuery();
        q.setClassz(TtestEntity.class);
        q.setTableName(table);
        if (key != null) q.addLongDbWhere(LongDbWhere.where(key).is(value));
        return q;
    }

    private static List<Object> rows(LongDbServer n, String table) throws Exception {
        LongDbQuery q = q(table, null, null);
        // Raw row strings are returned so two nodes' rows can be compared exactly, longId
        // included.
        q.setTransObject(false);
        return n.find(q);
    }

    @Test
    public void nodeAnswersQueryRequest() throws Exception {
        b.insert(e("1", "n1"), "q1");
        b.insert(e("2", "n2"), "q1");
        LongDbQuery q = q("q1", "name", "n2");
        q.setTransObject(false);
        Map<String, Object> req = new HashMap<>();
        // The query goes under key queryActuator; the reply map carries returnCode and
        // returnObject as text.
        req.put("queryActuator", q);
        Map<String, String> ans = LongdbNettyClient.sendNettyMessageByLongdb(IP, B, req);
        assertEquals("success", ans.get("returnCode"));
        List<String> list = JSON.parseArray(ans.get("returnObject"), String.class);
        assertEquals(1, list.size());
        // The match is the second row inserted, so its longId starts 0000000002, and each field
        // appears as "key":"value" followed by &.
        assertTrue(list.get(0).startsWith("\"longId\":\"0000000002"));
        assertTrue(list.get(0).contains("\"name\":\"n2\"&"));
        // count查询返回查询对象本身
        LongDbQuery cq = q("q1", null, null);
        // With queryCount set, returnObject is the query itself, with queryTotalCount holding the
        // count of 2.
        cq.setQueryCount(true);
        cq.setTransObject(false);
        req.put("queryActuator", cq);
        ans = LongdbNettyClient.sendNettyMessageByLongdb(IP, B, req);
        assertEquals("success", ans.get("returnCode"));
        assertEquals(Long.valueOf(2), JSON.parseObject(ans.get("returnObject"), LongDbQuery.class).getQueryTotalCount());
    }

    @Test
    public void readRulesGiveSameAnswersOnEitherNode() throws Exception {
        for (int i = 1; i <= 3; i++) a.insert(e("" + i, "r" + i), "rd");
        LongDbQuery objQ = q("rd", "code", "2");
        LongDbQuery strQ = q("rd", "code", "2");
        strQ.setTransObject(false);
        // 节点随机选取，多次重复
        for (int i = 0; i < 10; i++) {
            List<TtestEntity> found = a.find(objQ);
            assertEquals(1, found.size());
            assertEquals("r2", found.get(0).getName());
            List<Object> str = a.find(strQ);
            assertTrue(str.get(0) instanceof String);
            assertTrue(((String) str.get(0)).contains("\"code\":\"2\"&"));
            // find must leave the caller's query unchanged, so strQ stays in string mode after
            // each round.
            assertFalse(strQ.isTransObject());
            assertEquals(1, a.count(q("rd", "code", "2")));
            assertEquals(3, a.findAll(TtestEntity.class, "rd").size());
            LongDbUpdate u = new LongDbUpdate();
            u.getUpdateMap().put("name", "u" + i);
            // Each round renames code 3 and reads it back at once, so whichever node answers must
            // show the latest update.
            assertTrue(a.update(q("rd", "code", "3"), u));
            assertEquals("u" + i, ((TtestEntity) a.find(q("rd", "code", "3")).get(0)).getName());
        }
        // Six insert-then-remove rounds; each removal must leave no x row for the following count.
        for (int i = 0; i < 6; i++) {
            a.insert(e("x", "gone"), "rd");
            assertTrue(a.remove(q("rd", "code", "x")));
            assertEquals(0, a.count(q("rd", "code", "x")));
        }
    }

    @Test
    public void masterWritesShowOnSlave() throws Exception {
        String t = "TtestEntity";
        assertTrue(m.insert(e("1", "a")));
        assertTrue(m.insertAll(Arrays.<Object>asList(e("2", "b"), e("3", "c")), true));
        // A write committed through a transaction must replicate like a plain insert, bringing S
        // to four rows.
        LongdbTransactionActuator.transactionManager(() -> {
            try {
                return m.insert(e("4", "d"));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(4, rows(s, t).size());
        // Whole lists compared, so order and longIds match between master and slave.
        assertEquals(rows(m, t), rows(s, t));
        LongDbUpdate u = new LongDbUpdate();
        u.getUpdateMap().put("name", "z");
        assertTrue(m.update(q(t, "code", "1"), u));
        assertTrue(m.remove(q(t, "code", "2")));
        // After removing code 2 the rows are codes 1, 3, 4; index 1 is code 3, removed by its
        // longId, leaving 2 rows on the slave.
        String row = (String) rows(m, t).get(1);
        m.removeById(ListSortUtils.forceGetFieldString(row, "longId"), TtestEntity.class);
        List<Object> slaveRows = rows(s, t);
        assertEquals(2, slaveRows.size());
        assertTrue(((String) slaveRows.get(0)).contains("\"name\":\"z\"&"));
        assertEquals(rows(m, t), slaveRows);
        // Emptying the table on M must empty it on S too.
        assertTrue(m.remove(t));
        assertEquals(0, s.count(t));
        // 从库自己的写入不回到主库
        s.insert(e("9", "own"), "own");
        assertEquals(0, m.count("own"));
        m.insert(e("5", "e"), "sd");
        assertEquals(1, s.count("sd"));
        assertTrue(m.drop("sd"));
        assertEquals(0, s.count("sd"));
        // Both nodes create db2 on their own, then dropping it on M must remove S's entity as
        // well.
        m.createDataBase("db2");
        s.createDataBase("db2");
        assertTrue(m.dropDataBase("db2"));
        assertNull(s.getLongDataBaseEntity("db2"));
    }

    @Test
    public void thirdSystemPushWritesRows() throws Exception {
        CnLongDataSyncRequest req = new CnLongDataSyncRequest();
        req.setTableName("third");
        Map<String, Object> r1 = new HashMap<>();
        r1.put("code", "t1");
        r1.put("name", "甲");
        req.getDataList().add(r1);
        // The second row carries only code, and the push still accepts it.
        req.getDataList().add(Collections.singletonMap("code", "t2"));
        Map<String, String> ans = LongdbNettyClient.sendNettyMessageByThirdSystem(IP, B, req);
        assertEquals("success", ans.get("returnCode"));
        // returnObject is the number of rows written, here 2.
        assertEquals("2", ans.get("returnObject"));
        List<TtestEntity> got = b.findAll(TtestEntity.class, "third");
        assertEquals(2, got.size());
        assertEquals("甲", got.get(0).getName());
        assertEquals("t2", got.get(1).getCode());
        // An empty table name makes the push answer fail.
        req.setTableName("");
        assertEquals("fail", LongdbNettyClient.sendNettyMessageByThirdSystem(IP, B, req).get("returnCode"));
    }

    @Test
    public void unreachableNodeAnswersFail() throws Exception {
        Map<String, Object> req = new HashMap<>();
        req.put("queryActuator", q("q1", null, null));
        // Nothing listens on DOWN, and the client reports fail instead of throwing.
        assertEquals("fail", LongdbNettyClient.sendNettyMessageByLongdb(IP, DOWN, req).get("returnCode"));
        // 从库不在线只记日志，主库写入照常
        assertTrue(c.insert(e("1", "d"), "dead"));
        assertEquals(1, c.findAll(TtestEntity.class, "dead").size());
    }

    @Test
    public void rulesOfOtherNodesAreIgnored() throws Exception {
        // A connection for port X that is never started as a server, only fed the shared rule
        // file.
        LongDbConnect x = new LongDbConnect(tmp.newFolder().getPath(), "db", IP, X);
        LongdbConfigHandler.initLongdbRuleData(Collections.singletonList(ruleFile), x);
        List<MatchingReadWrite> read = LongdbConfigHandler.getMatchingRuleListByConnect(x, "readLongdbConnect");
        assertEquals(1, read.size());
        assertEquals(Integer.valueOf(A), read.get(0).getDataBasePort());
        assertTrue(LongdbConfigHandler.getMatchingRuleListByConnect(x, "slaveLongdbConnect").isEmpty());
    }
}
