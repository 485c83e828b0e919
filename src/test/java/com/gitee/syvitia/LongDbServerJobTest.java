/*
 * Exercises one LongDbServer started once over a temporary folder against the jobs it exposes:
 * creating and dropping databases and tables, the insert, find, count, update and remove forms,
 * transactions, reloading the table index, date partitioning and the table summary. All tests
 * share that server and its data root; tests that write to class-named tables mostly compare
 * counts taken before and after, since JUnit does not fix test order. Helpers e, q, idOf and rows
 * build entities and queries, read a row's longId and list a table compactly.
 */
package com.gitee.syvitia;

import com.gitee.syvitia.basic.constant.ConcurrentDataMap;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.query.LongDbWhere;
import com.gitee.syvitia.monitor.table.CnLongTableSummary;
import com.gitee.syvitia.server.operator.create.CreateOperator;
import com.gitee.syvitia.server.transaction.LongdbTransactionManager;
import com.gitee.syvitia.server.transaction.actuator.LongdbTransactionActuator;
import com.gitee.syvitia.test.busitest.TestInsertThread;
import com.gitee.syvitia.test.busitest.TtestEntity;
import com.gitee.syvitia.test.busitest.tablematching.UserEntity;
import com.gitee.syvitia.test.busitest.tablematching.UserOrderEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * LongDbServer 各项作业：每个测试用自己的表，共用一个服务器（端口 54100-54102）
 */
public class LongDbServerJobTest {

    /**
     * One temporary folder for the whole class, created before start() and deleted after the last
     * test; it holds the data root plus the extra config and source files.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String DB = "jobdb";
    /**
     * Date range in the start;end form taken by the year-month-day lookups; rows written during
     * the run fall outside it.
     */
    private static final String Y2020 = "2020-01-01;2020-12-31";
    private static String root;
    private static LongDbServer server;

    @BeforeClass
    public static void start() throws Exception {
        root = tmp.newFolder("data").getPath();
        // Data for database jobdb lives under root/jobdb; the first test expects its tableHouse
        // folder to exist right after construction.
        server = new LongDbServer(root, DB, "127.0.0.1", 54100, null);
    }

    private static TtestEntity e(String code, String name, Integer age) {
        TtestEntity t = new TtestEntity();
        t.setCode(code);
        t.setName(name);
        t.setAge(age);
        return t;
    }

    /**
     * Builds a TtestEntity query for table; a null key means no condition, otherwise one equality
     * condition key = value. The date tests pass a null table so the class-named table applies.
     */
    private static LongDbQuery q(String table, String key, Object value) {
        LongDbQuery query = new LongDbQuery();
        query.setClassz(TtestEntity.class);
        query.setTableName(table);
        if (key != null) {
            query.addLongDbWhere(LongDbWhere.where(key).is(value));
        }
        return query;
    }

    // 按 code 取行字符串里的 longId
    private static String idOf(LongDbServer s, String table, String code) throws Exception {
        LongDbQuery query = q(table, "code", code);
        // Makes find return raw row strings instead of entities, which the split below needs.
        query.setTransObject(false);
        List<String> rows = s.find(query);
        // Fails unless exactly one row has this code, so callers must pick codes unique in the
        // table.
        assertEquals(1, rows.size());
        // Row strings begin with "longId":"<id>", so splitting on double quotes gives "",
        // "longId", ":" and then the id at index 3.
        return rows.get(0).split("\"")[3];
    }

    // 表中全部行：code/name/age
    private static String rows(String table) throws Exception {
        // Entities come back in stored order, so a listing such as "a/n/1,b/n/2" also checks
        // order; a null field prints as null.
        return server.findAll(TtestEntity.class, table).stream()
                .map(t -> t.getCode() + "/" + t.getName() + "/" + t.getAge()).collect(Collectors.joining(","));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void startFromConfigFolderAndArguments() throws Exception {
        assertTrue(new File(root, DB + "/tableHouse").isDirectory());
        // The config folder sits under the test classpath root and the constructor below gets only
        // its name, jobcfg.
        File dir = new File(getClass().getClassLoader().getResource("").getFile(), "jobcfg");
        File cfg = new File(dir, "job.cfg");
        String cfgRoot = tmp.newFolder("cfgroot").getPath();
        dir.mkdirs();
        // Config JSON naming a fresh data root, database cfgdb and port 54101, which the new
        // server must pick up.
        Files.write(cfg.toPath(), ("{\"dataBaseRootDirectory\":\"" + cfgRoot + "\",\"dataBaseName\":\"cfgdb\","
                + "\"dataBaseIp\":\"127.0.0.1\",\"dataBasePort\":54101}").getBytes(StandardCharsets.UTF_8));
        try {
            LongDbServer s = new LongDbServer("jobcfg");
            assertEquals("cfgdb", s.getConnect().getDataBaseName());
            assertEquals(54101, s.getConnect().getDataBasePort());
            assertTrue(new File(cfgRoot, "cfgdb/tableHouse").isDirectory());
        } finally {
            // Removes the config from the classpath folder even when an assertion fails;
            // File.delete on the folder only works once it is empty.
            cfg.delete();
            dir.delete();
        }
    }

    @Test
    public void createAndDropDataBaseAndTables() throws Exception {
        // The returned path is relative to the data root, File.separator + db2, while the folder
        // created is root/db2/tableHouse.
        assertEquals(File.separator + "db2", server.createDataBase("db2").getFilePath());
        assertTrue(new File(root, "db2/tableHouse").isDirectory());
        assertEquals("db2", server.getLongDataBaseEntity("db2").getDataBaseName());
        assertTrue(server.dropDataBase("db2"));
        assertNull(server.getLongDataBaseEntity("db2"));
        // 再次建库、删库
        server.createDataBase("db2");
        assertTrue(server.dropDataBase("db2"));

        // The create operator is read once; after each drop its lookup by name must give null.
        CreateOperator c = server.getConnect().getCreateOperator();
        assertEquals("drop1", server.createTable("drop1").getTableName());
        server.insert(e("a", "n", 1), "drop1", true);
        assertEquals(1, server.count("drop1"));
        assertTrue(server.drop("drop1"));
        assertNull(c.getLongTableByName("drop1"));
        // Counting a dropped table gives 0 rather than failing.
        assertEquals(0, server.count("drop1"));
        // 重建后再次删除
        server.insert(e("b", "n", 2), "drop1", true);
        // The insert recreated drop1, so this second drop must again report true.
        assertTrue(server.drop("drop1"));
        assertNull(c.getLongTableByName("drop1"));
        server.createTable("UserEntity");
        // Dropping by class removes the table named after the class's simple name.
        assertTrue(server.drop(UserEntity.class));
        assertNull(c.getLongTableByName("UserEntity"));
    }

    @Test
    public void insertFormsAndInsertAll() throws Exception {
        // The table does not exist yet; the first insert must create it.
        assertNull(server.getConnect().getCreateOperator().getLongTableByName("ins"));
        assertTrue(server.insert(e("a", "n", 1), "ins"));
        assertTrue(server.insert(e("b", "n", 2), "ins", true));
        assertEquals("a/n/1,b/n/2", rows("ins"));

        // Measured relative to the count before, since the class-named table lives on the shared
        // server.
        long before = server.count(UserOrderEntity.class);
        UserOrderEntity o = new UserOrderEntity();
        o.setOrderCode("o1");
        assertTrue(server.insert(o));
        // The same object inserted three times, once alone and twice in the list, must give three
        // rows, hence before + 3.
        assertTrue(server.insertAll(Arrays.asList(o, o), false));
        assertEquals(before + 3, server.count(UserOrderEntity.class));
        assertTrue(server.insertAll(Arrays.asList(e("c", "n", 3), e("d", "n", 4)), "insAll", false));
        assertEquals("c/n/3,d/n/4", rows("insAll"));
        // An empty list returns false and writes nothing; the count of 2 afterwards confirms
        // insAll is unchanged.
        assertFalse(server.insertAll(new ArrayList<>(), false));
        assertFalse(server.insertAll(new ArrayList<>(), "insAll", false));
        assertEquals(2, server.count("insAll"));
    }

    @Test
    public void findAllReturnsObjectsWithValues() throws Exception {
        TtestEntity t = e("c1", "张三", 30);
        t.setId("id1");
        // A fixed millisecond timestamp checks that createDate comes back exact to the
        // millisecond.
        t.setCreateDate(new Date(1600000000123L));
        server.insert(t, "all");
        server.insert(e("c2", "李四", 40), "all");
        List<TtestEntity> list = server.findAll(TtestEntity.class, "all");
        assertEquals(2, list.size());
        // The first row returned is the first inserted, with id and every field intact.
        TtestEntity r = list.get(0);
        assertEquals("id1", r.getId());
        assertEquals("c1/张三/30", r.getCode() + "/" + r.getName() + "/" + r.getAge());
        assertEquals(1600000000123L, r.getCreateDate().getTime());
        assertEquals("c2", list.get(1).getCode());
    }

    @Test
    public void findWithWherePagingAndSort() throws Exception {
        for (int age = 1; age <= 5; age++) {
            // Ages 1 to 5 with name b only at age 3, so name a matches ages 1, 2, 4 and 5.
            server.insert(e("f" + age, age == 3 ? "b" : "a", age), "page");
        }
        LongDbQuery query = q("page", "name", "a");
        // Sort entries are "field direction" strings; pageNo 2 with pageSize 2 skips the first two
        // sorted rows.
        query.setSortList(Arrays.asList("age desc"));
        query.setPageNo(2);
        query.setPageSize(2);
        List<TtestEntity> list = server.find(query);
        // a 行按年龄倒序为 5,4,2,1，第二页为 2,1
        assertEquals(Arrays.asList(2, 1), list.stream().map(TtestEntity::getAge).collect(Collectors.toList()));
    }

    @Test
    public void findByIdAndRemoveById() throws Exception {
        // Without a table name the row goes to the table named TtestEntity, which idOf then
        // searches.
        server.insert(e("byId", "n", 7));
        String id = idOf(server, "TtestEntity", "byId");
        assertEquals("byId", server.findById(id, TtestEntity.class).getCode());
        assertEquals(Integer.valueOf(7), server.findById(id, TtestEntity.class, "TtestEntity").getAge());
        // Other tests also write to TtestEntity, so removal is checked as one less than this
        // count.
        long before = server.count(TtestEntity.class);
        server.removeById(id, TtestEntity.class);
        // A removed id looks up as null rather than throwing.
        assertNull(server.findById(id, TtestEntity.class));
        assertEquals(before - 1, server.count(TtestEntity.class));
    }

    @Test
    public void countByTableClassAndQuery() throws Exception {
        for (int age = 1; age <= 3; age++) {
            server.insert(e("k" + age, "n", age), "cnt");
        }
        assertEquals(3, server.count("cnt"));
        // A condition query counts only matching rows: age 2 matches k2 alone.
        assertEquals(1, server.count(q("cnt", "age", 2)));
        long before = server.count(TtestEntity.class);
        server.insert(e("k", "n", 1));
        assertEquals(before + 1, server.count(TtestEntity.class));
    }

    @Test
    public void removeTableAndRemoveByQuery() throws Exception {
        server.insert(e("a", "n", 1), "rm");
        server.insert(e("b", "n", 2), "rm");
        server.insert(e("a", "n", 3), "rm");
        // Removal by query deletes every row with code a, here two rows, leaving b.
        assertTrue(server.remove(q("rm", "code", "a")));
        assertEquals(1, server.count("rm"));
        assertEquals("b/n/2", rows("rm"));
        // Removing by table name empties the table but keeps it writable, as the later insert
        // shows.
        assertTrue(server.remove("rm"));
        assertEquals(0, server.count("rm"));
        assertTrue(server.findAll(TtestEntity.class, "rm").isEmpty());
        // 清空后表仍可写入
        server.insert(e("c", "n", 4), "rm");
        assertEquals("c/n/4", rows("rm"));
        // 再次清空
        assertTrue(server.remove("rm"));
        assertEquals(0, server.count("rm"));
        assertTrue(server.findAll(TtestEntity.class, "rm").isEmpty());
    }

    /** 另一进程持有数据文件锁时，删除等锁释放后再写 */
    @Test
    public void removeWaitsForLockOfAnotherProcess() throws Exception {
        server.insert(e("l1", "n", 1), "lock");
        server.insert(e("l2", "n", 2), "lock");
        // The longId after its first 10 characters names the row's file under the table's
        // dataHouse folder.
        File data = new File(root, DB + "/tableHouse/lock/dataHouse/" + idOf(server, "lock", "l1").substring(10));
        File locker = tmp.newFile("Locker.java");
        // A one-class program that locks the file given as its argument, prints locked, holds the
        // lock for one second and exits.
        Files.write(locker.toPath(), ("import java.io.*;import java.nio.channels.*;public class Locker{public static void main(String[] a)"
                + "throws Exception{try(RandomAccessFile f=new RandomAccessFile(a[0],\"rw\");FileLock l=f.getChannel().lock()){"
                + "System.out.println(\"locked\");Thread.sleep(1000);}}}").getBytes(StandardCharsets.UTF_8));
        // Started with the current JDK's java binary, which can run a single source file directly.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", locker.getPath(), data.getPath()).start();
        // Reading the locked line blocks until the child holds the lock, so the removal below
        // starts while the file is locked.
        assertEquals("locked", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
        assertTrue(server.remove(q("lock", "code", "l1")));
        // Exit code 0 means the child ran and released its lock normally; the count and listing
        // then show l1 gone and l2 kept.
        assertEquals(0, p.waitFor());
        assertEquals(1, server.count("lock"));
        assertEquals("l2/n/2", rows("lock"));
    }

    /** 按 LongDbTest.bathInsertData 的方式多线程插入，各线程的 id 互不相同 */
    @Test
    public void insertThreadsWriteDistinctIds() throws Exception {
        List<TestInsertThread> threads = new ArrayList<>();
        // Two insert threads share the server and one table; both start before either is joined.
        for (int i = 1; i <= 2; i++) {
            TestInsertThread one = new TestInsertThread();
            one.setTableName("threads");
            one.setService(server);
            one.setNum(i);
            one.start();
            threads.add(one);
        }
        // Joining every thread before counting ensures both have finished writing.
        for (TestInsertThread one : threads) {
            one.join();
        }
        // Together they must leave 20000 rows, and the sampled ids 2 and 20000 must each occur
        // exactly once.
        assertEquals(20000, server.count("threads"));
        assertEquals(1, server.count(q("threads", "id", "2")));
        assertEquals(1, server.count(q("threads", "id", "20000")));
    }

    @Test
    public void updateWithObject() throws Exception {
        server.insert(e("a", "old", 1), "upd");
        server.insert(e("b", "old", 2), "upd");
        server.insert(e("a", "old", 3), "upd");
        // The update entity carries only name, so its null code and age leave those fields as they
        // were; both code a rows change and b does not.
        assertTrue(server.update(q("upd", "code", "a"), e(null, "new", null)));
        assertEquals("a/new/1,b/old/2,a/new/3", rows("upd"));
    }

    @Test
    public void findAndCountByYearMothDay() throws Exception {
        server.insert(e("ymd", "n", 1));
        server.insert(e("ymd", "n", 2));
        // n covers every row of the class table; all were written during this run, so all fall on
        // today.
        long n = server.count(TtestEntity.class);
        String today = today();
        assertEquals(n, server.findByYearMothDay(TtestEntity.class, today).size());
        assertEquals(n, server.findByYearMothDay(TtestEntity.class, "TtestEntity", today).size());
        // A query with a null table falls back to the class table, and the code condition narrows
        // it to the two ymd rows.
        assertEquals(2, server.findByYearMothDay(TtestEntity.class, q(null, "code", "ymd"), today).size());
        assertEquals(n, server.countByYearMothDay("TtestEntity", today));
        assertEquals(n, server.countByYearMothDay(TtestEntity.class, today));
        assertEquals(2, server.countByYearMothDay(q(null, "code", "ymd"), today));

        // The same six lookups over the 2020 range find nothing.
        assertTrue(server.findByYearMothDay(TtestEntity.class, Y2020).isEmpty());
        assertTrue(server.findByYearMothDay(TtestEntity.class, "TtestEntity", Y2020).isEmpty());
        assertTrue(server.findByYearMothDay(TtestEntity.class, q(null, "code", "ymd"), Y2020).isEmpty());
        assertEquals(0, server.countByYearMothDay("TtestEntity", Y2020));
        assertEquals(0, server.countByYearMothDay(TtestEntity.class, Y2020));
        assertEquals(0, server.countByYearMothDay(q(null, "code", "ymd"), Y2020));
    }

    /**
     * Lets a transaction body throw checked exceptions.
     */
    interface Work {
        void run() throws Exception;
    }

    /**
     * Runs work inside LongdbTransactionActuator.transactionManager and rethrows any exception
     * from it wrapped in a RuntimeException, which the rollback case catches.
     */
    private static void tx(Work work) {
        LongdbTransactionActuator.transactionManager(() -> {
            try {
                work.run();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return null;
        });
    }

    @Test
    public void transactionCommitsOrWritesNothing() throws Exception {
        // 事务管理器只记住最后启动的服务器的连接
        LongdbTransactionManager.setConnect(server.getConnect());
        server.insert(e("t1", "n", 1), "tx");
        server.insert(e("t2", "n", 2), "tx");
        // Inside the transaction the table still shows only the two committed rows; the insert,
        // update and remove are not visible yet.
        tx(() -> {
            server.insert(e("t3", "n", 3), "tx");
            server.update(q("tx", "code", "t1"), e(null, "upd", null));
            server.remove(q("tx", "code", "t2"));
            assertEquals(2, server.count("tx"));
            assertEquals("t1/n/1,t2/n/2", rows("tx"));
        });
        // After commit all three writes apply together: t2 removed, t1 renamed and t3 added, still
        // 2 rows.
        assertEquals(2, server.count("tx"));
        assertEquals("t1/upd/1,t3/n/3", rows("tx"));
        // 提交后不再暂存事务数据
        assertTrue(ConcurrentDataMap.tempInsertDataMap.isEmpty());
        assertTrue(ConcurrentDataMap.tempUpdDelDataMap.isEmpty());
        // 同一行在事务中删除两次只少一行
        server.insert(e("t5", "n", 5), "tx");
        tx(() -> {
            server.remove(q("tx", "code", "t5"));
            server.remove(q("tx", "code", "t5"));
        });
        // The count of 3 after inserting t5 falls back to 2, not 1.
        assertEquals(2, server.count("tx"));

        // The work throws after three writes; none may remain, so count and listing equal the
        // committed state.
        try {
            tx(() -> {
                server.insert(e("t4", "n", 4), "tx");
                server.update(q("tx", "code", "t3"), e(null, "bad", null));
                server.remove(q("tx", "code", "t1"));
                throw new IllegalStateException("boom");
            });
            // fail throws an AssertionError, which the RuntimeException catch below does not
            // swallow.
            fail("exception expected");
        } catch (RuntimeException ex) {
            assertEquals(2, server.count("tx"));
            assertEquals("t1/upd/1,t3/n/3", rows("tx"));
        }
    }

    @Test
    public void tableIndexSurvivesRestart() throws Exception {
        for (int i = 1; i <= 3; i++) {
            server.insert(e("i" + i, "n", i), "idx", false);
        }
        assertEquals(3, server.count("idx"));
        // Index file of table idx, under root/jobdb/tableHouse/idx.
        File index = new File(root, DB + "/tableHouse/idx/idx.table");
        // Polls every 50 ms for up to 3 seconds until the index text contains ":3}"; on timeout
        // the loop just stops and the assertions below decide.
        long end = System.currentTimeMillis() + 3000;
        while (!new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("\":3}")
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A second server on port 54102 over the same data root must read the table state back
        // from disk.
        LongDbServer s2 = new LongDbServer(root, DB, "127.0.0.1", 54102, null);
        assertEquals(3, s2.count("idx"));
        s2.insert(e("i4", "n", 4), "idx");
        String id = idOf(s2, "idx", "i4");
        // The new row's longId starts with 0000000004, so numbering continues after the three
        // existing rows instead of restarting.
        assertEquals("0000000004", id.substring(0, 10));
        assertEquals("i4", s2.findById(id, TtestEntity.class, "idx").getCode());
    }

    @Test
    public void dateTimeMatchingPartition() throws Exception {
        // Partitions table part by the current yyyyMM: its data file must be the only entry in
        // dataHouse/<yyyyMM>, named by the longId after its 10-character prefix.
        server.getConnect().setDateTimeMatching("part", "yyyyMM", false);
        server.insert(e("p1", "n", 1), "part");
        String id = idOf(server, "part", "p1");
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        File dir = new File(root, DB + "/tableHouse/part/dataHouse/" + month);
        assertArrayEquals(new String[] {id.substring(10)}, dir.list());
        // Lookup by id and a full listing still find the row inside the month folder.
        assertEquals("p1", server.findById(id, TtestEntity.class, "part").getCode());
        assertEquals("p1/n/1", rows("part"));
    }

    @Test
    public void tableSummaryListsTablesAndFiles() throws Exception {
        server.insert(e("s1", "n", 1), "sum");
        // The row's data file name, matched against the summary's file list.
        String file = idOf(server, "sum", "s1").substring(10);
        assertTrue(CnLongTableSummary.getTableListByConnect(server.getConnect()).stream()
                .anyMatch(t -> "sum".equals(t.getTableName())));
        // The file's parent is dataHouse and its grandparent is the table folder sum.
        assertTrue(CnLongTableSummary.getTableFileByConnect(server.getConnect()).stream()
                .anyMatch(f -> f.getName().equals(file) && f.getParentFile().getParentFile().getName().equals("sum")));
    }
}
