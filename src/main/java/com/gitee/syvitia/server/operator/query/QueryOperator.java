/*
 * Runs reads against tables stored as data files and returns rows as raw row strings or as objects
 * of the query's class. A query goes from find/findAll to executeFindAll, which either scans local
 * files with one pooled task per data file or sends the whole query to a randomly chosen read node
 * over Netty, moving to another node when a connection is refused. Local results then go through
 * join merging, sorting and paging, in that order, while count queries stop after the scan and
 * report their total on the query itself. The LongDbQuery passed in carries all per-call state and
 * is changed along the way (table name, total, start, transObject, count and paging flags). Row
 * filtering by where conditions goes through getWhereString and getWhereObject, which share
 * execQueryOperator, and single-row lookups use findById or findOne.
 */
package com.gitee.syvitia.server.operator.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.basic.entity.matchingrule.MatchingReadWrite;
import com.gitee.syvitia.basic.entity.query.LongDbJoinWhere;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.query.LongDbWhere;
import com.gitee.syvitia.basic.entity.query.QueryResultEntity;
import com.gitee.syvitia.basic.entity.query.QueryThreadEntity;
import com.gitee.syvitia.basic.enums.sysnc.LongdbDataSyncEnms;
import com.gitee.syvitia.basic.enums.where.LongDbWhereType;
import com.gitee.syvitia.basic.exception.SocketConnectRefuseException;
import com.gitee.syvitia.basic.utils.FieldHandlerUtils;
import com.gitee.syvitia.basic.utils.GenerateSequenceUtils;
import com.gitee.syvitia.basic.utils.ListSortUtils;
import com.gitee.syvitia.basic.utils.LongFileOperator;
import com.gitee.syvitia.basic.utils.MySortList;
import com.gitee.syvitia.basic.utils.RandomUtil;
import com.gitee.syvitia.monitor.table.CnLongTableSummary;
import com.gitee.syvitia.server.config.LongdbConfigHandler;
import com.gitee.syvitia.server.connect.LongDbConnect;
import com.gitee.syvitia.server.connect.nettymission.LongdbNettyClient;
import com.gitee.syvitia.server.threads.query.QueryHandlerThread;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only a logger and one connection; every table lookup, read-rule match and
 * local/remote decision goes through that connection.
 */
public class QueryOperator {

    private final Logger logger = LoggerFactory.getLogger(QueryOperator.class);

    /**
     * Gives table metadata and this node's own IP and port; findRemote compares these with the
     * chosen read node to decide whether to scan locally.
     */
    private LongDbConnect connect;

    public QueryOperator(LongDbConnect connect){
        logger.debug("[中国龙cnlongdb]初始化[查询执行器]...");
        this.connect = connect;
    }

    /**
     *
     * @param cls 数据类
     * @param tableName 要查询的表名
     * @param yearMothDayArys 时间范围，例如："2020-01-15;2021-05-01&2021-07-01;2022-09-01"
     * @param <T> 泛型
     * @return 范围内所有数据的集合列表
     */
    public <T> List<T> findAll(Class<T> cls,String tableName, String yearMothDayArys){
        // Returned only when no class is given, so the caller gets an empty list rather than an
        // exception; otherwise a fresh query is built and its paging fields are left as
        // LongDbQuery sets them.
        List<Object> objectList = new ArrayList<>();
        // A blank table name falls back to the class's simple name in findAll(query).
        if(null == cls){
            return (List<T>)objectList;
        }
        LongDbQuery query = new LongDbQuery();
        query.setClassz(cls);
        query.setTableName(tableName);
        query.setYearMothDayArys(yearMothDayArys);
        return find(query);
    }

    /**
     * 单表查询-可无限分页
     * @param query 查询对象
     * @param <T> 泛型
     * @return 数据对象列表
     */
    public <T> List<T> find(LongDbQuery query) {
        return findAll(query);
    }

    /**
     * 条件查询所有
     * @param query 查询对象
     * @param <T> 泛型
     * @return 数据对象列表
     */
    private <T> List<T> findAll(LongDbQuery query) {
        // A null query or a missing class yields an empty list, so callers never get null.
        if(null == query || null == query.getClassz()){
            return new ArrayList<>();
        }
        Class<?> cls = query.getClassz();
        // The resolved name is written back into the query so the scan, the joins and any remote
        // node all see the same table.
        String tableName = StringUtils.isBlank(query.getTableName())?cls.getSimpleName():query.getTableName();
        query.setTableName(tableName);
        //分页参数不合法
        if(query.isNeedPage() == true && (query.getPageSize().intValue() <= 0 || query.getPageNo().intValue() < 0)){
            return new ArrayList<>();
        }
        //查询数据量
        Integer total = query.getPageSize();
        Integer start = query.getPageNo();
        //计算查询数据总量
        if(query.isNeedPage() == true){
            if(query.getPageNo().intValue() == 0){
                query.setPageNo(1);
            }
            // Example: pageNo 3 and pageSize 10 give total 30, the number of rows needed to reach
            // the end of the page, and start 20, the index of the page's first row; total also
            // becomes each scan task's row cap.
            total = query.getPageNo() * query.getPageSize();
            start = query.getPageNo() * query.getPageSize() - query.getPageSize();
        }
        query.setTotal(total);
        query.setStart(start);
        // Returns either the query itself (count mode) or a list, so the cast below holds only
        // because count mode returns early.
        Object object = executeFindAll(query);
        if(query.isQueryCount()){
            //执行count()不返回数据
            return new ArrayList<>();
        }
        return (List<T>) object;
    }

    /**
     * 执行查询所有
     * @param query
     * @return
     */
    public Object executeFindAll(LongDbQuery query) {
        //匹配读规则
        List<MatchingReadWrite> matchingList = LongdbConfigHandler.getMatchingRuleListByConnect(connect, "readLongdbConnect");
        //本地数据库查询
        if(!CollectionUtils.isNotEmpty(matchingList)){
            // With no read-matching rules for this connection, the query runs only against local
            // files.
            return findLocal(query);
        }
        //远程数据库查询
        List<Integer> numList = new ArrayList<>();
        // numList records the node indexes already tried, so a retry after a refused connection
        // can pick another node; it starts empty for each top-level call.
        return findRemote(query,matchingList,numList);
    }

    /**
     * 创建本地数据连接的查询器
     * @param query
     * @return
     */
    public Object findLocal(LongDbQuery query){
        // For count queries the scan has already set queryTotalCount on the query, so joins,
        // sorting and paging are skipped and the query itself is returned.
        List<String> strList = execMoreThreadQueryData(query);
        if (query.isQueryCount()) {
            //count查询
            return query;
        }
        //join联表查询
        strList = execJoinQueryData(strList, query);
        // Joins are merged before sorting and paging, so sort keys and page bounds apply to the
        // merged rows.
        return pageSortString(strList, query);
    }

    /**
     * 远程数据库查询
     * @param query
     * @param matchingList
     * @param numList
     * @return
     */
    private Object findRemote(LongDbQuery query, List<MatchingReadWrite> matchingList, List<Integer> numList){
        //随机选择一个数据库服务进行查询指令的发送
        Random rand = new Random();
        // With one node this is always index 0; with several, indexes already in numList are drawn
        // again so a retry reaches a node not yet tried.
        int num = rand.nextInt(matchingList.size());
        if(matchingList.size() > 1){
            while(numList.contains(num)){
                num = rand.nextInt(matchingList.size());
            }
        }
        MatchingReadWrite matching = matchingList.get(num);
        // The index is recorded before the request is sent, so a refused node is not picked again
        // during this query.
        numList.add(num);
        // When the chosen node has this connection's own IP and port, the query scans local files
        // and skips the network call.
        if(connect.getDataBaseIp().equals(matching.getDataBaseIp())
                && connect.getDataBasePort() == matching.getDataBasePort().intValue()){
            //本地查询
            return findLocal(query);
        }
        boolean transObject = query.isTransObject();
        try {
            Map<String,Object> requestMap = new HashMap<>();
            // Remote nodes must return raw row strings. They are turned into objects here with the
            // caller's class only when the caller asked for objects, and the caller's flag is put
            // back once the request is sent.
            query.setTransObject(false);
            requestMap.put("queryActuator",query);
            // The whole query object goes under the key queryActuator; the reply is a string map
            // that holds a return code and a payload.
            Map<String, String> sendMap = LongdbNettyClient.sendNettyMessageByLongdb(matching.getDataBaseIp(), matching.getDataBasePort(), requestMap);
            query.setTransObject(transObject);
            String requestResult = sendMap.get(LongdbDataSyncEnms.returnObject.name());
            // Only a non-blank payload with a success return code is used; anything else is logged
            // and the method falls through to an empty list.
            if(StringUtils.isNotBlank(requestResult) && LongdbDataSyncEnms.success.name().equals(sendMap.get(LongdbDataSyncEnms.returnCode.name()))){
                if(query.isQueryCount()){
                    // In count mode the payload is a serialized query, and only its total is
                    // copied onto the caller's query before that query is returned.
                    LongDbQuery resQuery = JSON.parseObject(requestResult, LongDbQuery.class);
                    query.setQueryTotalCount(resQuery.getQueryTotalCount());
                    return query;
                }
                // Otherwise the payload is read as a JSON array of row strings, and each row is
                // turned into an object of the query's class only when the caller's transObject
                // flag was set.
                List<String> dataList = JSON.parseObject(requestResult, List.class);
                List<Object> objectList = new ArrayList<>();
                for(String content : dataList){
                    objectList.add(transObject ? FieldHandlerUtils.parserLongStrToObject(content,query.getClassz()) : content);
                }
                return objectList;
            }else{
                logger.error("发起远程查询异常：{}",requestResult);
            }
        } catch (Exception e) {
            // Puts the caller's flag back in case the exception was thrown before the send
            // returned and the flag could be restored.
            query.setTransObject(transObject);
            // A refused connection moves on to another node only while some nodes are still
            // untried; any other failure, or a refusal after every node was tried, is rethrown
            // wrapped in a RuntimeException.
            if(e instanceof SocketConnectRefuseException && matchingList.size() > 1 && matchingList.size() != numList.size()){
                return findRemote(query,matchingList,numList);
            }
            throw new RuntimeException(e);
        }
        return new ArrayList<>();
    }

    /**
     * 执行联表查询
     * @param strList
     * @param query
     * @return
     */
    private List<String> execJoinQueryData(List<String> strList,LongDbQuery query){
        // Returns the rows unchanged when there are none or when the query has no join
        // definitions.
        if(CollectionUtils.isEmpty(strList) || query.getJoinWhereList().size() <= 0){
            return strList;
        }
        //联表查询:根据当前表的key作为join表查询的where条件值(数据格式对应)
        //组装第二张表查询条件（join表的where条件）
        List<LongDbQuery> queryList = new ArrayList<>();
        // One join query is built for each main row and each join definition, so 3 main rows and 2
        // joins give 6 join queries, each scanned separately.
        for(String content : strList){
            for(LongDbJoinWhere joinWhere : query.getJoinWhereList()){
                //表名存在
                if(StringUtils.isBlank(joinWhere.getWhereTableName()) || StringUtils.isBlank(joinWhere.getJoinTableName())){
                    // A join definition that lacks either table name stops building for this row,
                    // including any definitions listed after it.
                    break;
                }
                //创建join表的查询对象
                LongDbQuery joinQuery = new LongDbQuery();
                joinQuery.setClassz(query.getClass());
                joinQuery.setTableName(joinWhere.getJoinTableName());
                // Each join scan is capped at the main query's total row count.
                joinQuery.setTotal(query.getTotal());
                List<LongDbWhere> whereList = new ArrayList<>();
                whereList.addAll(joinWhere.getOnWhereList());
                whereList.addAll(joinWhere.getAndWhereList());
                for(LongDbWhere longDbWhere : whereList){
                    //join where条件值：每一行主表数据的key作为该行join查询的条件，不改动共用的条件对象
                    if(longDbWhere.isJoin()){
                        longDbWhere = LongDbWhere.where(longDbWhere.getWhereKey(), longDbWhere.getJoinKey())
                                .in(ListSortUtils.forceGetFieldString(content,longDbWhere.getWhereKey()));
                    }
                    // Conditions are keyed by join key, so a later condition with the same join
                    // key replaces an earlier one in this join query.
                    joinQuery.longWhereMap.put(longDbWhere.getJoinKey(),longDbWhere);
                }
                queryList.add(joinQuery);
            }
        }
        //组装好了join的where条件查询对象，再去查询对应的数据
        if(CollectionUtils.isEmpty(queryList)){
            return strList;
        }
        // Each join query is scanned on its own, and its rows are merged into strList in place.
        for(LongDbQuery joinQuery : queryList){
            //执行join表的字符串查询
            List<String> joinList = execMoreThreadQueryData(joinQuery);
            if(CollectionUtils.isEmpty(joinList)){
                continue;
            }
            for(LongDbJoinWhere joinWhere : query.getJoinWhereList()){
                List<LongDbWhere> joinWhereList = joinWhere.getOnWhereList();
                //数据合并到原先的数据列表上
                int start = 0;
                for(int i = 0 ;i < joinList.size();i++){
                    boolean isJoinQuery = false;
                    for(int j = 0;j < strList.size();j++){
                        //匹配到where条件，则拼接两个表的数据
                        String content = joinList.get(i);
                        // Checking stops at the first non-join condition, and the last join
                        // condition checked decides whether this pair matches.
                        for(LongDbWhere longDbWhere : joinWhereList){
                            //非join条件则结束比对
                            if(!longDbWhere.isJoin()){
                                break;
                            }
                            String whereValue = ListSortUtils.forceGetFieldString(strList.get(j), longDbWhere.getWhereKey());
                            String joinValue = ListSortUtils.forceGetFieldString(content, longDbWhere.getJoinKey());
                            if(whereValue == joinValue || whereValue.equals(joinValue)){
                                isJoinQuery = true;
                            } else {
                                isJoinQuery = false;
                            }
                        }
                        if(isJoinQuery){
                            //两个原始字符串数据进行拼接
                            //先处理别名，再合并
                            if(joinWhere.getAliasMap().size() > 0){
                                // Join-side fields are renamed through the alias map before
                                // concatenation, so the merged row carries the alias names.
                                content = updateContent(joinWhere.getAliasMap(), content);
                            }
                            //= prev content + next content
                            if(strList.size() > start){
                                strList.set(j,strList.get(j) + content);
                            } else {
                                strList.add(strList.get(j) + content);
                            }
                            // A join row that was merged is removed and i is stepped back so the
                            // row that moves into index i is not skipped; each join row therefore
                            // merges into at most one main row.
                            joinList.remove(i);
                            i--;
                            start++;
                            break;
                        }
                    }
                }
            }
        }
        return strList;
    }


    private String updateContent(Map<String, String> aliasMap,String content){
        // A blank row or an empty alias map returns the row unchanged.
        if(StringUtils.isBlank(content) || null==aliasMap || aliasMap.size()==0){
            return content;
        }
        // The row is parsed into a field map, each aliased field that has a non-null value is
        // moved to its alias name, and the row string is rebuilt. Example: alias name→userName
        // turns name=a into userName=a, while a null name keeps its original key.
        Map<String, Object> dataMap = FieldHandlerUtils.parserLongStrToMap(content);
        Iterator<String> iter = aliasMap.keySet().iterator();
        while(iter.hasNext()){
            String key = iter.next();

            if(null != dataMap.get(key)){
                dataMap.put(aliasMap.get(key),dataMap.get(key));
                dataMap.remove(key);
            }
        }
        return FieldHandlerUtils.parserLongMapToStr(dataMap);
    }

    /**
     * 多线程查询数据
     * @param query 查询条件
     * @return
     */
    public List<String> execMoreThreadQueryData(LongDbQuery query){
        List<String> strList = new ArrayList<>();
        // An unknown table returns an empty list without touching any files.
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(query.getTableName());
        if(null == table){
            return strList;
        }
        //获取数据存放文件列表实体
        List<File> list = getTableDataFiles(query,query.getTableName());
        if(CollectionUtils.isEmpty(list)){
            return strList;
        }
        // One request id is shared by all tasks of this call, and each task also gets its own
        // 14-character id.
        String requestId = RandomUtil.getCharAndNumr(14);
        List<QueryThreadEntity> threadList = new ArrayList<>();
        for(File file : list){
            //如果时间有范围，判断文件是否在范围内
            if(null != query && StringUtils.isNotBlank(query.getYearMothDayArys())){
                // A file is skipped when the date in its name falls outside every range in
                // yearMothDayArys.
                boolean isOk = calcAppointRangeTime(file.getName(),query.getYearMothDayArys());
                if(!isOk){
                    continue;
                }
            }
            QueryThreadEntity queryData = new QueryThreadEntity();
            queryData.setRequestId(requestId);
            queryData.setQuery(query);
            queryData.setFile(file);
            queryData.setCurrThreadId(RandomUtil.getCharAndNumr(14));
            // Each task gets the query's total as its row cap.
            queryData.setTotalCount(query.getTotal());
            threadList.add(queryData);
        }
        // A shared result collector; its count becomes the query's total once every task has
        // finished.
        QueryResultEntity queryResult = new QueryResultEntity();
        // A new cached pool per call can run up to one thread per data file; it is shut down in
        // the finally block once waiting ends.
        ExecutorService executor = Executors.newCachedThreadPool();
        // The latch is sized to the task count, so await returns only after that many countDown
        // calls; with no tasks it returns at once.
        CountDownLatch doneSignal = new CountDownLatch(threadList.size());
        for(QueryThreadEntity queryData : threadList){
            executor.submit(new QueryHandlerThread(queryData,doneSignal,connect, queryResult));
        }
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            // An interrupt while waiting is rethrown as a RuntimeException, and the finally block
            // still shuts the pool down.
            throw new RuntimeException("获取查询结果异常："+e.getMessage());
        }finally {
            executor.shutdown();
        }
        query.setQueryTotalCount(queryResult.getCurrQueryCount());
        // Rows are gathered in the order of the sorted file list, not in the order the tasks
        // finished.
        for(QueryThreadEntity queryData : threadList){
            if(CollectionUtils.isEmpty(queryData.getObjectList())){
                continue;
            }
            strList.addAll(queryData.getObjectList());
        }
        return strList;
    }

    /**
     * 执行结果排序、分页
     * @param strList 查询结果列表
     * @param query 查询条件
     * @return
     */
    public List<Object> pageSortString(List<String> strList,LongDbQuery query) {
        // The total is the row count before paging, and it replaces the count set during the scan.
        query.setQueryTotalCount(null != strList && CollectionUtils.isNotEmpty(strList)?strList.size():0L);
        List<Object> objectList = new ArrayList<>();
        //执行排序
        if(null != strList && CollectionUtils.isNotEmpty(strList)){
            if(null != query.getSortList() && CollectionUtils.isNotEmpty(query.getSortList())){
                // Sorting happens in place on the string rows, using the query's sort list.
                MySortList.sortString(strList,query.getSortList());
            }
        }
        //分页处理：第二页起的分页查询即使结果不满一页也取本页，页的起点超出结果数时为空页
        boolean isLaterPage = query.isNeedPage() && null != query.getStart() && query.getStart().intValue() > 0;
        // Page 1 is sliced only when there are more rows than a page holds, while later pages are
        // always sliced. Example: start 20 and total 30 with 25 rows clip total to 25, giving rows
        // 20 to 24; with 15 rows, min(20,15)=15 gives an empty page.
        if(null != query.getPageSize() && (strList.size() > query.getPageSize().intValue() || isLaterPage)){
            Integer total = query.getTotal();
            Integer start = query.getStart();
            try {
                if(strList.size() < total.intValue()){
                    total = strList.size();
                }
                strList = strList.subList(Math.min(start, total), total);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        for(String content : strList) {
            // Each row is turned into an object of the query's class only when transObject is set;
            // otherwise the raw string is returned.
            objectList.add(query.isTransObject() ? FieldHandlerUtils.parserLongStrToObject(content, query.getClassz()):content);
        }
        return objectList;
    }

    /**
     * 获取表的数据存放文件列表实体
     * @param query 查询条件
     * @param tableName 表名
     * @return
     */
    public List<File> getTableDataFiles(LongDbQuery query, String tableName) {
        List<File> list = CnLongTableSummary.getFileByTableName(this.connect,tableName);
        //分表筛选，先不按单独的月份表来查询，找出查询出的月份范围文件，最低限度的缩小数据查询范围
        if(null != query && query.getLongWhereMap().size() > 0){
            List<File> temp = new ArrayList<>();
            Map<String, LongDbWhere> longWhereMap = query.getLongWhereMap();
            Iterator<String> iter = longWhereMap.keySet().iterator();
            while(iter.hasNext()){
                String key = iter.next();
                LongDbWhere where = longWhereMap.get(key);
                // Only conditions flagged as table-matching select files: a file is kept when the
                // condition's start value appears as a whole directory name, wrapped in
                // separators, in its path.
                if(!where.isTableMatching()){
                    continue;
                }
                //判断查询的条件字段是否是表分表的field字段
                for(int i = 0;i < list.size();i++){
                    File file = list.get(i);
                    if(!temp.contains(file)
                            && file.getPath().indexOf(File.separator + where.getStartValue().toString() + File.separator) >= 0){
                        temp.add(file);
                    }
                }
            }
            // If no file matched, every file is kept rather than none.
            if(CollectionUtils.isNotEmpty(temp)){
                list = temp;
            }
        }
        //文件排序
        ListSortUtils.sortFileList(list,true);
        //去除空文件
        for(int i = 0;i < list.size();i++){
            File file = list.get(i);
            if(file.length() == 0){
                list.remove(i);
                i--;
            }
        }
        return list;
    }

    /**
     * 获取表中的所有数据
     * @param query 查询条件
     * @param cls 查询的类
     * @param tableName 表名
     * @return
     */
    public List<String> getTableContentJson(LongDbQuery query, Class<?> cls, String tableName) {
        List<String> jsonList = new ArrayList<>();
        // A query with no conditions returns an empty list, so this method never reads a whole
        // unfiltered table.
        if(null == query || query.longWhereMap.size() <= 0){
            return jsonList;
        }
        if(StringUtils.isBlank(tableName)){
            tableName = cls.getSimpleName();
        }
        // Forcing string rows makes the cast below hold on both the local and the remote path; the
        // flag stays false on the caller's query afterwards.
        query.setTransObject(false);
        query.setTableName(tableName);
        return (List<String>) executeFindAll(query);
    }

    /**
     * 数据比对查询
     * @param jsonStr json数据
     * @param query 查询条件
     * @param cls 查询的类
     * @return
     */
    public <T> boolean whereString(String jsonStr, LongDbQuery query, Class<T> cls) {
        // The row is parsed into a map once; when the query has no conditions, every row matches.
        Map<String, Object> longMap = FieldHandlerUtils.parserLongStrToMap(jsonStr);
        if(query.longWhereMap.size() != 0){
            if(!getWhereObject(longMap,query,cls)){
                return false;
            }
        }
        return true;
    }

    /**
     * 获取查询对象的where判断条件
     * @param longMap 查询的数据对象
     * @param query 查询条件对象
     * @param cls 数据类
     * @return 比对结果
     */
    public boolean getWhereObject(Map<String, Object> longMap, LongDbQuery query, Class<?> cls) {
        // Conditions are ANDed in map iteration order, each with its own OR list tried only after
        // the main condition fails; the first failing condition stops the loop.
        boolean filterStatus = false;
        //where判断对象条件
        Iterator<String> iter = query.longWhereMap.keySet().iterator();
        while(iter.hasNext()){
            String key = iter.next();
            LongDbWhere dbWhere = query.longWhereMap.get(key);
            // A condition without a value or a type ends evaluation with the result so far, so if
            // it comes first the row fails.
            if(null == dbWhere.getStartValue() || StringUtils.isBlank(dbWhere.getType())){
                break;
            }
            //类字段
            Object value = longMap.get(key);
            // Fields missing from the row are skipped and keep the earlier result, so a row that
            // lacks every condition field returns false.
            if(null == value){
                continue;
            }
            filterStatus = execQueryOperator(dbWhere, value);
            if(!filterStatus && CollectionUtils.isNotEmpty(dbWhere.getOrWheres())){
                for(LongDbWhere longDbWhere : dbWhere.getOrWheres()){
                    filterStatus = execQueryOperator(longDbWhere, value);
                    if(filterStatus){
                        break;
                    }
                }
            }
            if(!filterStatus){
                break;
            }
        }
        return filterStatus;
    }


    /**
     * 根据字符串进行过滤查询
     * @param query 查询的对象基类
     * @param content 字符串数据
     * @return
     */
    public boolean getWhereString(LongDbQuery query,String content) {
        // A blank row never matches.
        if(StringUtils.isBlank(content)){
            return false;
        }
        //where判断对象条件
        if(null == query || query.longWhereMap.size() == 0){
            return true;
        }
        boolean filterStatus = false;

        Iterator<String> iter = query.longWhereMap.keySet().iterator();
        while(iter.hasNext()){
            String key = iter.next();
            LongDbWhere dbWhere = query.longWhereMap.get(key);
            if(null == dbWhere.getStartValue() || StringUtils.isBlank(dbWhere.getType())){
                break;
            }
            // Values are read from the raw row string by key instead of a parsed map, and unlike
            // getWhereObject there is no skip for missing fields.
            String value = ListSortUtils.forceGetFieldString(content,key);
            filterStatus = execQueryOperator(dbWhere, value);
            if(!filterStatus && CollectionUtils.isNotEmpty(dbWhere.getOrWheres())){
                for(LongDbWhere longDbWhere : dbWhere.getOrWheres()){
                    filterStatus = execQueryOperator(longDbWhere, value);
                    if(filterStatus){
                        break;
                    }
                }
            }
            if(!filterStatus){
                break;
            }
        }
        return filterStatus;
    }

    /**
     * 查询比对
     * @param longDbWhere 查询条件
     * @param value 字符串数据
     * @return
     */
    private boolean execQueryOperator(LongDbWhere longDbWhere,Object value){
        // A condition with no value never matches.
        boolean filterStatus = false;
        Object longdbVal = longDbWhere.getStartValue();
        if(null == longdbVal){
            return filterStatus;
        }
        //判断条件
        String queryType = longDbWhere.getType();
        // is and eq compare string forms, so the number 5 matches the string "5".
        if(queryType.equals(LongDbWhereType.is.name()) || queryType.equals(LongDbWhereType.eq.name())){
            if(value == longdbVal || value.toString().equals(longdbVal.toString())){
                filterStatus = true;
            }
        }else if(queryType.equals(LongDbWhereType.in.name())){
            // in matches only when the condition value is a List, and membership uses the list's
            // contains on the raw value, with no string conversion.
            if(longdbVal instanceof List) {

                Collection<?> coll = (Collection<?>) longdbVal;
                if (coll.contains(value)) {
                    filterStatus = true;
                }
            }
        }else if(queryType.equals(LongDbWhereType.like.name())){
            // like is plain substring containment with no wildcards: "abc" matches "b".
            if(value.toString().indexOf(longdbVal.toString()) >= 0){
                filterStatus = true;
            }
        }else if(queryType.equals(LongDbWhereType.large.name())){
            BigDecimal start = null,end = null;
            try {
                // Numeric comparisons parse both sides as BigDecimal, so 10 is greater than 9 here
                // even though "10" sorts before "9" as text; a value that cannot be parsed is
                // logged and fails the condition.
                start = new BigDecimal(value.toString());
                end = new BigDecimal(longdbVal.toString());
                if(start.compareTo(end) == 1){
                    //如果start > end，就返回一个1，如果相等就返回0，如果start< end，就返回-1
                    filterStatus = true;
                }
            }catch (Exception e){
                //大于查询异常
                logger.error("大于查询异常："+e.getMessage());
            }
        }else if(queryType.equals(LongDbWhereType.largeq.name())){
            BigDecimal start = null,end = null;
            try {
                start = new BigDecimal(value.toString());
                end = new BigDecimal(longdbVal.toString());
                // compareTo ignores scale, so 2.0 against 2 counts as equal here and passes largeq
                // and smallq.
                if(start.compareTo(end) >= 0){
                    //如果start > end，就返回一个1，如果相等就返回0，如果start< end，就返回-1
                    filterStatus = true;
                }
            }catch (Exception e){
                //大于查询异常
                logger.error("大于查询异常："+e.getMessage());
            }
        }else if(queryType.equals(LongDbWhereType.small.name())){
            BigDecimal start = null,end = null;
            try {
                start = new BigDecimal(value.toString());
                end = new BigDecimal(longdbVal.toString());
                if(start.compareTo(end) == -1){
                    //如果start > end，就返回一个1，如果相等就返回0，如果start< end，就返回-1
                    filterStatus = true;
                }
            }catch (Exception e){
                //小于查询异常
                logger.error("小于查询异常："+e.getMessage());
            }
        }else if(queryType.equals(LongDbWhereType.smallq.name())){
            BigDecimal start = null,end = null;
            try {
                start = new BigDecimal(value.toString());
                end = new BigDecimal(longdbVal.toString());
                if(start.compareTo(end) <= 0){
                    //如果start > end，就返回一个1，如果相等就返回0，如果start< end，就返回-1
                    filterStatus = true;
                }
            }catch (Exception e){
                //小于查询异常
                logger.error("小于查询异常："+e.getMessage());
            }
        }
        else if(queryType.equals(LongDbWhereType.between.name())){
            //区间查询
            Object startValue = longDbWhere.getStartValue();
            Object endValue = longDbWhere.getEndValue();
            //对应类型存在相应的比对逻辑
            boolean isRes = false;
            // Only Date and Integer get a typed comparison; any other class that is set marks
            // isRes but compares nothing, so the result stays false.
            if(null != longDbWhere.getCls()){
                isRes = true;
                //日期比较
                if(longDbWhere.getCls().equals(Date.class)){
                    //行数据中的日期是毫秒数字符串，按日期转换后比较
                    try{
                        // Both bounds are inclusive; castToDate turns the row value and both
                        // bounds into dates before their millisecond times are compared.
                        if(TypeUtils.castToDate(value).getTime() >= TypeUtils.castToDate(startValue).getTime()
                                && TypeUtils.castToDate(value).getTime() <= TypeUtils.castToDate(endValue).getTime()){
                            filterStatus = true;
                        }
                    }catch (Exception e){
                        logger.error("Between区间查询异常："+e.getMessage());
                        filterStatus = false;
                    }
                }else if(longDbWhere.getCls().equals(Integer.class)){
                    //整型比较
                    try{
                        // Integer bounds are inclusive as well, and a value that does not parse is
                        // logged and fails.
                        if(Integer.valueOf(value.toString()).intValue() >= Integer.valueOf(startValue.toString()).intValue()
                                && Integer.valueOf(value.toString()).intValue() <= Integer.valueOf(endValue.toString()).intValue()){
                            filterStatus = true;
                        }
                    }catch (Exception e){
                        logger.error("Between区间查询异常："+e.getMessage());
                        filterStatus = false;
                    }
                }

            }
            // Without a class the comparison is lexicographic: "100" falls between "10" and "20"
            // because "10" sorts before it and "20" sorts after it.
            if(!isRes){
                //没有指定类型时按字符串大小比较
                if(startValue.toString().compareTo(value.toString()) <= 0
                        && endValue.toString().compareTo(value.toString()) >= 0){
                    filterStatus = true;
                }
            }
        }
        return filterStatus;
    }

    /**
     * 根据id查找单个数据
     * @param longId 龙数据库id
     * @param cls 数据类
     * @param tableName 表名
     * @param <T> 泛型
     * @return 找到数据返回数据类
     */
    public <T> T findById(String longId, Class<T> cls, String tableName){
        // Returns null when the row is missing or cannot be converted; a conversion failure is
        // also logged.
        String content = findContentById(longId,tableName);
        if(StringUtils.isBlank(content)){
            return null;
        }
        try {
            return FieldHandlerUtils.parserLongStrToObject(content,cls);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return null;
    }

    /**
     * 根据id查找单个数据
     * @param longId 龙数据库id
     * @param tableName 表名
     * @return 返回字符串数据
     */
    public String findContentById(String longId, String tableName) {
        // The part of the id after its first ORDER_LENGTH characters is the data file name, and
        // getLongDataOrder supplies the line position, so one line is read directly without a
        // scan.
        Integer position = GenerateSequenceUtils.getLongDataOrder(longId);
        String fileName = longId.substring(GenerateSequenceUtils.ORDER_LENGTH,longId.length());
        File tableIdFile = getFileByFileName(tableName,fileName);
        // The file must exist and a position must be present; otherwise an error is logged and
        // null is returned.
        if(null != tableIdFile && tableIdFile.exists() && null != position){
            return LongFileOperator.readFileSomeLineData(tableIdFile,position);
        }
        logger.error("要查找的ID数据不存在！");
        return null;
    }

    /**
     * 获取表中的指定文件
     * @param tableName 表名
     * @param fileName id文件名
     * @return
     */
    public File getFileByFileName(String tableName,String fileName){
        // Blank input returns null; otherwise the table's files are searched in order and the
        // first exact name match is returned.
        if(StringUtils.isBlank(tableName) || StringUtils.isBlank(fileName)){
            return null;
        }
        List<File> list = CnLongTableSummary.getFileByTableName(this.connect,tableName);
        for(File file : list){
            if(file.getName().equals(fileName)){
                return file;
            }
        }
        return null;
    }

    /**
     * 单个数据查询
     * @param query 查询条件
     * @param <T> 泛型
     * @return  返回找到的单个数据
     */
    public <T> T findOne(LongDbQuery query) {
        // Conditions are required: with none, null is returned instead of an arbitrary first row.
        if(null == query || query.longWhereMap.size() <= 0 || null == query.getClassz()){
            return null;
        }
        Class<?> cls = query.getClassz();
        String tableName = StringUtils.isBlank(query.getTableName())?cls.getSimpleName():query.getTableName();
        //获取数据存放文件列表实体
        List<File> list = getTableDataFiles(null,tableName);
        // Every row of every file is tested in file order; the first match is returned.
        for(File file : list) {
            for(String jsonStr : LongFileOperator.readFileLines(file)) {
                //完成where条件的处理
                if(whereString(jsonStr, query, cls)){
                    //数据转实体类
                    return (T) FieldHandlerUtils.parserLongStrToObject(jsonStr, cls);
                }
            }
        }
        return null;
    }

    /**
     * 表数据总数
     * @param tableName 表名
     * @return
     */
    public long count(String tableName, String yearMothDayArys) {
        // Adds up the per-file row counts kept in table metadata, without opening any data file.
        long count =0;
        if(StringUtils.isBlank(tableName)){
            return count;
        }
        LongTableEntity table = connect.getCreateOperator().getLongTableByName(tableName);
        if(null == table){
            return count;
        }
        ConcurrentHashMap<String, Integer> dataFileRowCountMap = table.getDataFileRowCountMap();
        Iterator<String> iter = dataFileRowCountMap.keySet().iterator();
        while(iter.hasNext()){
            String fileName = iter.next();
            // A blank range counts every file.
            if(!calcAppointRangeTime(fileName,yearMothDayArys)){
                continue;
            }
            Integer number = dataFileRowCountMap.get(fileName);
            if(null != number){
                count += number;
            }
        }
        return count;
    }

    /**
     * 计算指定日期范围
     * @param fileName
     * @param yearMothDayArys
     * @return
     */
    private boolean calcAppointRangeTime(String fileName,String yearMothDayArys){
        // A blank range matches every file.
        if(StringUtils.isBlank(yearMothDayArys)){
            return true;
        }
        boolean status = false;
        // Ranges separated by & are ORed; each range is either a single day or start;end, with
        // both ends inclusive.
        String[] dateAry = yearMothDayArys.split("&");
        for(String dateStr : dateAry){
            String[] twoDateAry = dateStr.split(";");
            int startTime = 0,endTime = 0;
            // The first eight characters of the file name are read as an integer and compared with
            // dates written as yyyyMMdd numbers. Example: "2020-01-15;2021-05-01" gives
            // 20200115..20210501, which a name starting with 20200301 falls inside.
            int fileTime = Integer.valueOf(fileName.substring(0,8));
            if(twoDateAry.length == 1){
                String[] timeAry = twoDateAry[0].split("-");
                startTime = Integer.valueOf(timeAry[0] + timeAry[1] + timeAry[2]);
                endTime = startTime;
            } else if(twoDateAry.length > 1){
                String[] startAry = twoDateAry[0].split("-");
                startTime = Integer.valueOf(startAry[0] + startAry[1] + startAry[2]);
                String[] endAry = twoDateAry[1].split("-");
                endTime = Integer.valueOf(endAry[0] + endAry[1] + endAry[2]);

            }
            if(fileTime >= startTime && fileTime <= endTime){
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * 龙数据库查询count()方法
     * @param query
     * @return
     */
    public long count(LongDbQuery query) {
        // Turns on count mode and turns off paging for this call, then resets both; needPage is
        // left true afterwards, whatever it was before.
        query.setQueryCount(true);
        query.setNeedPage(false);
        findAll(query);
        query.setQueryCount(false);
        query.setNeedPage(true);
        // The total was set on the query by the local scan or copied from the remote reply; if
        // none was set, 0 is returned.
        return null != query.getQueryTotalCount()?query.getQueryTotalCount().longValue():0L;
    }

}
