/*
 * Checks query behavior of a LongDbServer over a temporary folder: findOne, findAll by class, day
 * lookups with an explicit table, update by condition, joins, insert after deletes, each condition
 * type, date ranges, paging and findById misses. Every test uses its own table on the shared
 * server, inserts a few rows with row() and reads them back in stored order, mostly through
 * codes(), so expected lists also pin the order.
 */
package com.gitee.syvitia.server.operator.query;

import static org.junit.Assert.*;

import com.gitee.syvitia.LongDbServer;
import com.gitee.syvitia.basic.entity.query.LongDbJoinWhere;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.query.LongDbWhere;
import com.gitee.syvitia.basic.entity.update.LongDbUpdate;
import com.gitee.syvitia.basic.utils.ListSortUtils;
import com.gitee.syvitia.test.busitest.TtestEntity;
import com.gitee.syvitia.test.busitest.tablematching.UserEntity;
import com.gitee.syvitia.test.busitest.tablematching.UserOrderEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 查询规则与修正过的查询路径
 */
public class QueryRulesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static LongDbServer db;

    /**
     * ISO yyyy-MM-dd of the day the class loads, the form the day lookups take.
     */
    private static final String TODAY = LocalDate.now().toString();

    @BeforeClass
    public static void start() throws Exception {
        // Database qdb on port 54300, rooted directly at the class temp folder.
        db = new LongDbServer(tmp.getRoot().getAbsolutePath(), "qdb", "127.0.0.1", 54300, null);
    }

    private static TtestEntity row(String id, String code, String name, Integer age) {
        TtestEntity t = new TtestEntity();
        t.setId(id);
        t.setCode(code);
        t.setName(name);
        t.setAge(age);
        return t;
    }

    private static LongDbQuery query(String table, LongDbWhere... wheres) {
        LongDbQuery q = new LongDbQuery();
        q.setClassz(TtestEntity.class);
        q.setTableName(table);
        for (LongDbWhere w : wheres) {
            q.addLongDbWhere(w);
        }
        return q;
    }

    /** 按 code 取结果，保持顺序 */
    private static List<String> codes(LongDbQuery q) throws Exception {
        // Casts every result to TtestEntity, so it only suits TtestEntity queries that return
        // entities.
        List<String> out = new ArrayList<>();
        for (Object o : db.find(q)) {
            out.add(((TtestEntity) o).getCode());
        }
        return out;
    }

    /**
     * Sets the condition type by name with the compared value as startValue, for types such as
     * like, large or smallq used below.
     */
    private static LongDbWhere typed(String key, String type, Object value) {
        LongDbWhere w = LongDbWhere.where(key);
        w.setType(type);
        w.setStartValue(value);
        return w;
    }

    @Test
    public void findOneReadsEveryLine() throws Exception {
        for (int i = 1; i <= 3; i++) {
            db.insert(row(null, "c" + i, "n" + i, i), "t_one");
        }
        // c3 is the last of three rows, so finding it shows findOne read to the end.
        TtestEntity one = db.findOne(query("t_one", LongDbWhere.where("code").is("c3")));
        assertNotNull(one);
        assertEquals("n3", one.getName());
    }

    @Test
    public void findAllByClassReadsClassTable() throws Exception {
        UserOrderEntity o = new UserOrderEntity();
        o.setOrderCode("o1");
        o.setAmount(7);
        db.insert(o);
        List<UserOrderEntity> all = db.findAll(UserOrderEntity.class);
        // Only this test writes UserOrderEntity here, so exactly one row is expected.
        assertEquals(1, all.size());
        assertEquals("o1", all.get(0).getOrderCode());
        assertEquals(Integer.valueOf(7), all.get(0).getAmount());
    }

    @Test
    public void findByYearMothDayUsesGivenTable() throws Exception {
        db.insert(row(null, "y1", null, null), "t_ymd");
        db.insert(row(null, "y2", null, null), "t_ymd");
        LongDbQuery other = query("t_other");
        // The first query names t_other and the second names no table, yet both read t_ymd, the
        // table passed explicitly.
        assertEquals(2, db.findByYearMothDay(TtestEntity.class, other, "t_ymd", TODAY).size());
        LongDbQuery none = new LongDbQuery();
        assertEquals(2, db.findByYearMothDay(TtestEntity.class, none, "t_ymd", TODAY).size());
    }

    @Test
    public void updateChangesRowsAndKeepsCount() throws Exception {
        for (int i = 1; i <= 3; i++) {
            db.insert(row(null, "u" + i, "old", i), "t_upd");
        }
        LongDbUpdate update = new LongDbUpdate();
        update.getUpdateMap().put("name", "new");
        // in matches u1 and u2; the update renames them without adding or removing rows.
        assertTrue(db.update(query("t_upd", LongDbWhere.where("code").in(Arrays.asList("u1", "u2"))), update));
        assertEquals(3, db.count("t_upd"));
        assertEquals(Arrays.asList("u1", "u2"), codes(query("t_upd", LongDbWhere.where("name").is("new"))));
        assertEquals(Arrays.asList("u3"), codes(query("t_upd", LongDbWhere.where("name").is("old"))));
        // 行中没有的字段也能被更新填上
        update = new LongDbUpdate();
        // Rows were inserted with a null id, and the update must still set id on u3.
        update.getUpdateMap().put("id", "filled");
        assertTrue(db.update(query("t_upd", LongDbWhere.where("code").is("u3")), update));
        assertEquals(Arrays.asList("u3"), codes(query("t_upd", LongDbWhere.where("id").is("filled"))));
    }

    /** 按 LongDbTest.joinQueryOperator 的方式联表，两行主表数据都要拼上 join 表的行 */
    @Test
    public void joinFillsEveryBaseRow() throws Exception {
        // Base ids 101 and 102; detail rows link by code, with one decoy 101 row named other.
        String base = "t_jb", detail = "t_jd", name = "zhangsant_test_user_detail";
        db.insert(row("101", "b1", "base", null), base);
        db.insert(row("102", "b2", "base", null), base);
        db.insert(row(null, "101", "other", 150), detail);
        db.insert(row(null, "101", name, 150), detail);
        db.insert(row(null, "102", name, 150), detail);
        LongDbQuery q = query(base, LongDbWhere.where("name").is("base"));
        q.setPageNo(1);
        q.setPageSize(100);
        q.setTransObject(false);
        // Joins base.id = detail.code, keeping detail rows with the given name and age 100..200;
        // alias pairs rename detail code to userDetailCode and name to userDetailName, so the
        // decoy fails the name condition.
        q.joinWhere(LongDbJoinWhere.join(base, detail)
                .on(LongDbWhere.where("id", "code").eq())
                .and(LongDbWhere.where("name").is(name))
                .and(LongDbWhere.where("age").between(100, 200, Integer.class))
                .alias(new String[]{"code", "userDetailCode", "name", "userDetailName"}));
        List<String> rows = db.find(q);
        assertEquals(2, rows.size());
        List<String> ids = new ArrayList<>();
        for (String r : rows) {
            ids.add(ListSortUtils.forceGetFieldString(r, "id"));
            // The message argument r prints the whole row on failure.
            assertEquals(r, ids.get(ids.size() - 1), ListSortUtils.forceGetFieldString(r, "userDetailCode"));
            assertEquals(r, name, ListSortUtils.forceGetFieldString(r, "userDetailName"));
            // 每个主表行只拼上自己的 join 行一次
            assertEquals(r, 1, StringUtils.countMatches(r, "userDetailName"));
        }
        // Base rows come back once each, in stored order.
        assertEquals(Arrays.asList("101", "102"), ids);
    }

    /** join 表的行与主表行顺序不同时，每个主表行只返回一次并带上自己的 join 行 */
    @Test
    public void joinMatchesRowsStoredInAnotherOrder() throws Exception {
        for (String code : new String[]{"101", "102", "103"}) {
            UserEntity u = new UserEntity();
            u.setCode(code);
            db.insert(u, "t_ju");
        }
        // Order rows are stored 103, 101, 102, out of step with the users.
        for (String code : new String[]{"103", "101", "102"}) {
            UserOrderEntity o = new UserOrderEntity();
            o.setUserCode(code);
            o.setPayType("p" + code);
            db.insert(o, "t_juo");
        }
        LongDbQuery q = new LongDbQuery();
        q.setClassz(UserEntity.class);
        q.setTableName("t_ju");
        q.joinWhere(LongDbJoinWhere.join("t_ju", "t_juo")
                .on(LongDbWhere.where("code", "userCode").eq()).alias(new String[]{"payType", "email"}));
        List<String> found = new ArrayList<>();
        for (Object o : db.find(q)) {
            found.add(((UserEntity) o).getCode() + "/" + ((UserEntity) o).getEmail());
        }
        assertEquals(Arrays.asList("101/p101", "102/p102", "103/p103"), found);
    }

    /** 删除文件最后一行、再删除另一行后，新插入的行仍在其龙id所指的行上 */
    @Test
    public void insertAfterDeletingLastRowKeepsLongIdLine() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // Five rows, then n5 on the last line and n2 are removed, leaving 3 before the new
            // insert.
            db.insert(row(null, "n" + i, null, null), "t_d", true);
        }
        db.remove(query("t_d", LongDbWhere.where("code").is("n5")));
        db.remove(query("t_d", LongDbWhere.where("code").is("n2")));
        db.insert(row(null, "n6", null, null), "t_d", true);
        assertEquals(4, db.count("t_d"));
        LongDbQuery q = query("t_d", LongDbWhere.where("code").is("n6"));
        q.setTransObject(false);
        String longId = ListSortUtils.forceGetFieldString((String) db.find(q).get(0), "longId");
        // The longId of n6 must lead back to n6, not to another row or a removed line.
        assertEquals("n6", db.findById(longId, TtestEntity.class, "t_d").getCode());
        // Removing n6 drops the count from 4 to 3.
        assertTrue(db.remove(query("t_d", LongDbWhere.where("code").is("n6"))));
        assertEquals(3, db.count("t_d"));
    }

    @Test
    public void conditionTypes() throws Exception {
        String t = "t_cond";
        db.insert(row(null, "a", "apple", 5), t);
        db.insert(row(null, "b", "banana", 15), t);
        db.insert(row(null, "c", "cherry", 100), t);
        // d 没有 age：age 上的条件都不匹配，也不抛异常
        db.insert(row(null, "d", "date", null), t);
        assertEquals(Arrays.asList("a"), codes(query(t, LongDbWhere.where("age").is(5))));
        // A value that is absent (x) does not stop in from returning the present matches a and d.
        assertEquals(Arrays.asList("a", "d"), codes(query(t, LongDbWhere.where("code").in(Arrays.asList("a", "d", "x")))));
        assertEquals(Arrays.asList("b"), codes(query(t, typed("name", "like", "nan"))));
        // large is strictly greater, so 15 and 100 pass for 5; largeq keeps 15 itself; small 15
        // keeps 5 only; smallq adds 15. Row d has no age and matches none.
        assertEquals(Arrays.asList("b", "c"), codes(query(t, typed("age", "large", 5))));
        assertEquals(Arrays.asList("b", "c"), codes(query(t, typed("age", "largeq", 15))));
        assertEquals(Arrays.asList("a"), codes(query(t, typed("age", "small", 15))));
        assertEquals(Arrays.asList("a", "b"), codes(query(t, typed("age", "smallq", 15))));
        assertEquals(Arrays.asList("b"), codes(query(t, LongDbWhere.where("age").between(10, 20, Integer.class))));
        // 不指定类型时按字符串比较："100" 在 "10".."20" 之间
        assertEquals(Arrays.asList("b", "c"), codes(query(t, LongDbWhere.where("age").between("10", "20", null))));
        LongDbWhere or = LongDbWhere.where("code").is("a");
        // An or-condition on the where: code a or code c.
        or.getOrWheres().add(LongDbWhere.where("code").is("c"));
        assertEquals(Arrays.asList("a", "c"), codes(query(t, or)));
        // 多个条件同时成立
        assertEquals(Arrays.asList("c"), codes(query(t, typed("age", "large", 5), typed("name", "like", "rr"))));
    }

    @Test
    public void betweenDatesMatchesStoredDates() throws Exception {
        for (long time : new long[]{1000L, 5000L}) {
            TtestEntity t = row(null, "d" + time, null, null);
            t.setCreateDate(new Date(time));
            db.insert(t, "t_date");
        }
        // Only the date at 1000 ms lies between 0 and 2000 ms.
        assertEquals(Arrays.asList("d1000"), codes(query("t_date", LongDbWhere.where("createDate").between(new Date(0), new Date(2000), Date.class))));
    }

    @Test
    public void dateRanges() throws Exception {
        db.insert(row(null, "r1", null, null), "t_range");
        db.insert(row(null, "r2", null, null), "t_range");
        LocalDate now = LocalDate.now();
        // Ranges are start;end; miss lies one to two years back, so no row written today falls in
        // it.
        String range = now.minusDays(1) + ";" + now.plusDays(1);
        String miss = now.minusYears(2) + ";" + now.minusYears(1);
        assertEquals(2, db.countByYearMothDay("t_range", TODAY));
        assertEquals(2, db.countByYearMothDay("t_range", range));
        // Ranges joined by & combine: the missing range plus the matching one still count both
        // rows.
        assertEquals(2, db.countByYearMothDay("t_range", miss + "&" + range));
        assertEquals(0, db.countByYearMothDay("t_range", miss));
        assertEquals(0, db.findByYearMothDay(TtestEntity.class, "t_range", miss).size());
        // A where condition narrows the date range count to r2 alone.
        assertEquals(1, db.countByYearMothDay(query("t_range", LongDbWhere.where("code").is("r2")), range));
    }

    @Test
    public void paging() throws Exception {
        for (int i = 1; i <= 5; i++) {
            db.insert(row(null, "p" + i, null, null), "t_page");
        }
        LongDbQuery q = query("t_page");
        q.setPageSize(2);
        // pageNo 0 returns the first page, p1 and p2.
        q.setPageNo(0);
        assertEquals(Arrays.asList("p1", "p2"), codes(q));
        q = query("t_page");
        q.setPageSize(2);
        // Page 3 of size 2 starts at the fifth row, leaving only p5.
        q.setPageNo(3);
        assertEquals(Arrays.asList("p5"), codes(q));
        // 起点超出结果数的页是空页
        q.setPageNo(4);
        assertEquals(new ArrayList<>(), codes(q));
        q = query("t_page");
        q.setPageSize(10);
        // Page 2 of size 10 starts at row 11 of 5, so it is empty.
        q.setPageNo(2);
        assertEquals(new ArrayList<>(), codes(q));
    }

    @Test
    public void findByIdNotFound() throws Exception {
        db.insert(row(null, "i1", "x", null), "t_id");
        LongDbQuery q = query("t_id");
        q.setTransObject(false);
        String longId = ListSortUtils.forceGetFieldString((String) db.find(q).get(0), "longId");
        // longId is a 10-character line prefix followed by the data file name; each miss below
        // changes one part.
        String file = longId.substring(10);
        assertEquals("i1", db.findById(longId, TtestEntity.class, "t_id").getCode());
        // A line prefix past the table's single row returns null.
        assertNull(db.findById("0000000009" + file, TtestEntity.class, "t_id"));
        // A file part naming no stored file returns null.
        assertNull(db.findById("0000000001" + "20000101000000000", TtestEntity.class, "t_id"));
        // A non-numeric prefix also returns null rather than throwing.
        assertNull(db.findById("abcdefghij" + file, TtestEntity.class, "t_id"));
    }
}
