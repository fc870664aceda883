/*
 * Plans routing executions as rows in fwcore tables, sends the due ones as JSON messages over a
 * queue to execution servers, and records the results that come back, with one server at a time
 * acting as scheduler. init() creates a single Timer and a heartbeat task that treats the
 * SC_MAIN_HOST and SC_LAST_TIME rows of fwcore.system_vars as a lease. The server holding the
 * lease calls start(), which adds the daily planning task and the two per-minute scanners to the
 * same timer. Planning expands each enabled routing's runtimes into sc_routing_exec rows with
 * copied node, path, parameter, pool and owner rows. The send scanner turns due 'W' rows into
 * messages and marks them 'E'; the result scanner sets them to 'S' or 'F' and mails owners on
 * success.
 */
package com.ixvito.eip.scheduling;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.mq.SimpleQueueHelper;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.Tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 进程调度器。
 * </p>
 *
 */
public class ScheduleEngine {

    private static final Logger log = LoggerFactory.getLogger(ScheduleEngine.class);

    /**
     * Open queue helpers keyed by the list [broker URL, user, password]. A List is the key because
     * arrays compare by identity, while lists compare by content, so equal credentials find the
     * same helper. getMQHelper fills the map, listeners remove an entry after a failure, and
     * APResultScanner closes and clears the whole map on each run.
     */
    private static final Map<List<String>, SimpleQueueHelper> helpers = new HashMap<List<String>, SimpleQueueHelper>();

    /**
     * Helpers that a listener took out of helpers after a receive or processing failure. They wait
     * here until APResultScanner closes them, so a failed connection is not handed out again but
     * is still released.
     */
    private static final List<SimpleQueueHelper> errHelpers = new ArrayList<SimpleQueueHelper>();

    /**
     * One Timer carries every task of the engine. java.util.Timer runs its tasks one after another
     * on a single background thread, so the heartbeat, planning and scanning tasks never overlap
     * each other.
     */
    private static Timer timer;

    /**
     * Set once start() has scheduled its tasks, so the heartbeat starts the engine at most once
     * per process; terminate() leaves it unchanged.
     */
    private static boolean isStarted;

    /**
     * Cancelling the timer stops the heartbeat, planning and scanning tasks together. A cancelled
     * Timer accepts no new tasks, so init() has to run again and create a new one before the
     * engine can restart.
     */
    public static void terminate() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Creates the timer, makes sure both lease rows exist, then schedules MainHostChecker at once
     * and every minute. A missing SC_MAIN_HOST row is inserted with this server's IP and a missing
     * SC_LAST_TIME row with the current time. On a first run this server therefore already holds a
     * fresh lease, and its first check starts the engine.
     */
    public static void init() {
        timer = new Timer();
        Scope scope = null;
        try {
            scope = new Scope();
            DAO dao = DaoUtils.getDAD(scope);
            try {
                MapBean host = (MapBean)dao.queryUnique(
                        "select * from fwcore.system_vars where sys_id='EIP' and var_name ='SC_MAIN_HOST'", null);
                if (host == null) {
                    host = new MapBean();
                    host.put("sys_id", "EIP");
                    host.put("var_name", "SC_MAIN_HOST");
                    host.put("VAR_VALUE", NetUtils.getServerIP());
                    dao.create("fwcore.system_vars", host);
                }

                MapBean time = (MapBean)dao.queryUnique(
                        "select * from fwcore.system_vars where sys_id='EIP' and var_name ='SC_LAST_TIME'", null);
                if (time == null) {
                    time = new MapBean();
                    time.put("sys_id", "EIP");
                    time.put("var_name", "SC_LAST_TIME");
                    time.put("VAR_VALUE", String.valueOf(System.currentTimeMillis()));
                    dao.create("fwcore.system_vars", time);
                }

                // Both inserts commit together. On failure they are rolled back and logged, and
                // the checker is still scheduled below; while either row is missing, isMainHost
                // throws on every run and the checker only logs it.
                dao.commit();
            } catch (Exception ex) {
                dao.rollback();
                log.debug("init() error:{}", ex.getMessage());
                ex.printStackTrace();
            }

            // 保持主从服务器切换
            timer.scheduleAtFixedRate(new MainHostChecker(), 0, 60 * 1000);
        } catch (Exception e) {
            log.error("ScheduleEngine is not started due to init() error:{}", e.getMessage());
        } finally {
            // The Scope is released in every case. The checker and each task open their own Scope
            // per run instead of keeping this one.
            if (scope != null) {
                scope.finalize();
                scope = null;
            }
        }
    }

    /**
     * Called by MainHostChecker once this server holds the lease. It plans today and, if needed,
     * tomorrow, then schedules the daily planning task at 23:00 and the two scanners every minute
     * on the shared timer.
     */
    public static void start(DAO dao) throws Exception {
        // 1) 次日计划的生成时刻

        // 23点
        Date d = new Date();
        // d becomes 23:00 of the current day, the time at which the next day's plan is built.
        DateUtils.removeTimePart(d);
        DateUtils.setHour(d, 23);
        // 当前
        Date now = new Date();
        // 生成当日计划
        generateTodayData(dao);

        // 如果启动时距23点不足1分钟(或已过23点), 则同时生成明日计划
        if (d.getTime() - now.getTime() < 1 * 60 * 1000) {
            // Example: started at 22:59:30, the gap is 30,000 ms, under 60,000, so tomorrow is
            // planned now and the first daily run moves to 23:00 of the next day. Started at
            // 10:00, the gap is thirteen hours and the first run stays at 23:00 today. A start
            // after 23:00 gives a negative gap and takes this branch too.
            generateTomorrowData(dao);
            DateUtils.addDate(d, 1);
        }

        // Runs every 24 hours from d. Planning the same day twice adds nothing, because
        // addScRoutingExec skips a non-dynamic routing that already has a row at that time.
        timer.scheduleAtFixedRate(new GenerateNextDaySchedule(), d, 1000 * 60 * 60 * 24);

        // 2) 立即开始，每分钟扫描是否有该执行的进程
        timer.scheduleAtFixedRate(new ScheduleScanner(), 0, 60 * 1000);

        // 3) 执行结果的扫描定时器
        timer.scheduleAtFixedRate(new APResultScanner(), 500, 60 * 1000);
        // Set only after all three tasks are scheduled. If an earlier step throws, the flag stays
        // false and the next heartbeat calls start() again.
        isStarted = true;
    }

    /**
     * Heartbeat that runs every minute from init(). It is the only caller that passes true to
     * isMainHost, so it alone takes over a stale lease. It starts the engine the first time this
     * server holds the lease.
     */
    private static class MainHostChecker extends TimerTask {

        @Override
        public void run() {
            Scope scope = null;
            try {
                scope = new Scope();
                DAO dao = DaoUtils.getDAD(scope);
                boolean isMainHost = isMainHost(dao, true);
                log.debug("This server is main host of scheduling ? : {}", isMainHost);
                // A server that takes over a stale lease gets false on that run, because
                // isMainHost writes its IP but returns false. start() therefore happens on the
                // following run a minute later.
                if (isMainHost && !isStarted) {
                    start(dao);
                }
            } catch (Exception ex) {
                log.error(ex);
            } finally {
                if (scope != null) {
                    scope.finalize();
                    scope = null;
                }
            }
        }

    }

    /**
     * <p>
     * 生成次日的调度数据
     * </p>
     *
     */
    private static class GenerateNextDaySchedule extends TimerTask {

        public void run() {
            // isLoaderStarted cancels the whole timer when the web application's class loader is
            // stopped, so after this return no task of the engine runs again.
            if (!isLoaderStarted()) {
                return;
            }
            Scope scope = null;
            try {
                scope = new Scope();
                DAO dao = DaoUtils.getDAD(scope);
                // Reads the lease without renewing it. A server that has lost the lease to another
                // keeps its timer running but skips the work.
                if (!isMainHost(dao, false)) {
                    return;
                }
                generateTomorrowData(dao);

            } catch (Exception ex) {
                log.error(ex);
            } finally {
                if (scope != null) {
                    scope.finalize();
                    scope = null;
                }
            }
        }
    }

    /**
     * <p>
     * 定时器用来扫描哪些进程需要执行
     * </p>
     *
     */
    private static class ScheduleScanner extends TimerTask {

        /**
         * Each minute it first turns pending dynamic requests into execution rows, then sends
         * every due 'W' row. Each row runs in its own transaction, so a failure on one row leaves
         * the others untouched.
         */
        public void run() {
            if (!isLoaderStarted()) {
                return;
            }
            Scope scope = null;
            try {
                scope = new Scope();
                DAO dao = DaoUtils.getDAD(scope);
                if (!isMainHost(dao, false)) {
                    return;
                }
                // The join gives one row per system and enabled dynamic ('D') routing, so a system
                // with several such routings is polled several times. The first poll drains its
                // queue, and later polls end after the one-second wait with nothing received.
                List<MapBean> systems = dao
                        .query("select s.* from fwcore.eip_system s inner join fwcore.sc_routing r on s.sys_id=r.sys_id where s.is_disabled='N' and r.ROUTING_TYPE='D' and r.is_disabled='N'",
                                null);
                for (MapBean system : systems) {
                    String[] key = new String[] { (String)system.get("MQ_BROKER_URL"), (String)system.get("MQ_UID"),
                            (String)system.get("MQ_PWD") };

                    String destinationName = (String)system.get("MQ_DEST");
                    APDynamicScheduleListener listener = new APDynamicScheduleListener(key, destinationName);
                    // Dynamic requests are read before the due rows are queried, so a request
                    // whose time has already come is sent in this same run.
                    listener.receive(dao);
                }
                // 查询要执行的进程
                List<MapBean> datas = dao.query(
                        "select * from fwcore.sc_routing_exec where STATUS='W' and RESCHEDULED_TIME<=:date",
                        MapUtils.newHashMap("date", new Date()));
                log.debug("Count of routings at time to run : {}", datas.size());
                // 缓存 ConnPoolNo对应的HostInfoNo
                Map<String, String> cachedPool2Host = new HashMap<String, String>();
                // Each due row is handled in its own try block. sdate records when handling began
                // and becomes ACTUAL_STIME if the row fails.
                for (MapBean rts : datas) {
                    Date sdate = new Date();
                    try {
                        // 检查上下限制，如果需要的话就延迟
                        Date scheduleTime = (Date)rts.get("SCHEDULED_TIME");
                        Date rescheduleTime = (Date)rts.get("RESCHEDULED_TIME");
                        // delta is how far earlier delays have already pushed this row, in
                        // milliseconds; a row never delayed has delta 0.
                        long delta = rescheduleTime.getTime() - scheduleTime.getTime();
                        boolean needDelay = false;
                        // Load checks apply only when the routing allows delays (DELAY_TIME above
                        // 0) and the accumulated delta is still below MAX_DELAY_TIME. Past that
                        // limit the row is sent whatever the load.
                        if ((Integer)rts.get("DELAY_TIME") > 0 && (delta < (Integer)rts.get("MAX_DELAY_TIME"))) {
                            needDelay = true;
                        }
                        if (needDelay) {
                            // 检查所用连接池及其服务器的负载状况
                            // 用Set去掉相同的服务器
                            Set<String> hosts = new HashSet<String>();
                            // These pools were copied from SC_DBCONN into sc_dbconn_exec when the
                            // row was planned. With no pools the host set stays empty, no reason
                            // is found and the row is sent.
                            List<MapBean> dbs = dao
                                    .query("select * from fwcore.sc_dbconn_exec where execution_no=:execution_no", rts);

                            StringBuilder delayReason = new StringBuilder();
                            for (MapBean db : dbs) {
                                // 连接池状态
                                List<MapBean> status = dao
                                        .query("select sys_status from fwcore.mt_dbmon_detail where connpool_no=:connpool_no order by insert_time desc",
                                                db, 1, 1);
                                // Only the first returned row, the newest by insert_time, counts.
                                // Status 'A' adds the pool reason; no monitoring row at all counts
                                // as not overloaded.
                                Boolean b = status.isEmpty() ? false : 'A' == ((Character)status.get(0).get("sys_status"))
                                        .charValue();
                                if (b) {
                                    if (delayReason.length() > 0) {
                                        delayReason.append(',');
                                    }
                                    delayReason.append("db conn count overload");
                                }
                                // 去查询使用此连接池的服务器
                                String poolNo = (String)db.get("CONNPOOL_NO");
                                // The cache also covers pools already resolved for earlier rows in
                                // this run. A lookup that found no host stores null and is queried
                                // again the next time.
                                String hostNo = cachedPool2Host.get(poolNo);
                                if (hostNo == null) {
                                    hostNo = (String)dao
                                            .queryUnique(
                                                    "select distinct c.HOSTINFO_NO from fwcore.MT_DBCONN c inner join fwcore.MT_DBCONNPOOL p on c.DBCONN_NO=p.DBCONN_NO where p.connpool_no=:connpool_no",
                                                    db);
                                    cachedPool2Host.put(poolNo, hostNo);
                                }

                                // The Set merges pools that sit on the same host, so each host is
                                // checked and named in the reason once.
                                hosts.add(hostNo);
                            }
                            for (String hostNo : hosts) {
                                // 检查cpu和内存状况
                                List<MapBean> status = dao
                                        .query("select cpu_util_status,mem_free_status from fwcore.mt_hostmon_detail where hostinfo_no=:hostNo order by insert_time desc",
                                                MapUtils.newHashMap("hostNo", hostNo), 1, 3, true,
                                                MapUtils.newHashMap("cpu_util_status", char.class, "mem_free_status",
                                                        char.class));
                                // Both flags start as busy and clear as soon as any returned row,
                                // newest first, holds 'N'. Example: cpu statuses X, X, N leave
                                // cpuBusy false; X, X, X leave it true. No rows at all clears both
                                // flags below.
                                boolean cpuBusy = true;
                                boolean memBusy = true;
                                for (MapBean st : status) {
                                    if ('N' == ((Character)st.get("cpu_util_status")).charValue()) {
                                        cpuBusy = false;
                                    }
                                    if ('N' == ((Character)st.get("mem_free_status")).charValue()) {
                                        memBusy = false;
                                    }
                                }
                                if (status.isEmpty()) {
                                    cpuBusy = memBusy = false;
                                }
                                if (cpuBusy) {
                                    if (delayReason.length() > 0) {
                                        delayReason.append(',');
                                    }
                                    delayReason.append("cpu overload");
                                }
                                if (memBusy) {
                                    if (delayReason.length() > 0) {
                                        delayReason.append(',');
                                    }
                                    delayReason.append("mem overload");
                                }
                            }
                            // Any reason postpones the row instead of sending it. The delay is
                            // committed at once, and the row is reconsidered on the first run
                            // after its new RESCHEDULED_TIME. An example reason text is "db conn
                            // count overload,cpu overload".
                            if (delayReason.length() > 0) {
                                delayRoutingSchedule(dao, rts, delayReason.toString());
                                dao.commit();
                                continue;
                            }
                        }
                        // 发消息给执行机
                        MapBean sys = (MapBean)dao
                                .queryUnique(
                                        "select s.* from fwcore.eip_system s inner join fwcore.sc_routing_exec r on s.sys_id=r.sys_id where r.execution_no=:execution_no",
                                        rts);
                        // The target queue comes from the system that owns this execution.
                        // getMQHelper reuses an open connection for the same broker URL, user and
                        // password.
                        String[] key = new String[] { (String)sys.get("mq_broker_url"), (String)sys.get("mq_uid"),
                                (String)sys.get("mq_pwd") };
                        String destinationName = (String)sys.get("mq_dest");

                        SimpleQueueHelper helper = getMQHelper(key);

                        String jsonStr = getJson(dao, rts);
                        Map<String, Object> properties = new HashMap<String, Object>();
                        // The properties mark this message with PccBaseSchedulingSelector 'toAP'.
                        // This engine's own listeners read the same destination with selectors for
                        // 'toFW' and 'dynamic' only, so they never consume it. The run-IP property
                        // is '*' unless the routing names a RUN_ON_IP.
                        properties.put("PccBaseSchedulingSelector", "toAP");
		                MapBean srt = (MapBean) dao.queryUnique("select * from fwcore.sc_routing where routing_no=:routing_no", rts);
                        String runOnIP = (String)srt.get("RUN_ON_IP");
                        if (StringUtils.isBlank(runOnIP)) {
                            properties.put("PccBaseSchedulingRunIPSelector", "*");
                        } else {
                            properties.put("PccBaseSchedulingRunIPSelector", runOnIP);
                        }

                        helper.sendText(destinationName, jsonStr, properties);
                        // Status 'E' marks the row as sent and awaiting a result. This query no
                        // longer picks it up, and APResultScanner now polls its system's queue.
                        // SC_LAST_TIME is renewed in the same commit.
                        rts.put("SENT_TIME", new Date());
                        rts.put("STATUS", 'E');
                        dao.update("fwcore.sc_routing_exec", rts, new String[] { "EXECUTION_NO" });
                        updateScLastTime(dao);
                        dao.commit();
                    } catch (Exception ex) {
                        // Any failure on this row rolls back its partial work. Then, in a separate
                        // transaction, the row is marked 'F' with start and end times and a
                        // timestamped stack trace. If that write fails as well, it is only logged
                        // and the row stays 'W' for the next minute.
                        log.error(ex);
                        dao.rollback();
                        try {
                            rts.put("STATUS", 'F');
                            rts.put("ACTUAL_STIME", sdate);
                            rts.put("ACTUAL_ETIME", new Date());
                            String msg = getErrorMsg(ex);
                            rts.put("ERROR_MESSAGE", msg);
                            dao.update("fwcore.sc_routing_exec", rts, new String[] { "EXECUTION_NO" });
                            dao.commit();
                        } catch (Exception x) {
                            log.error(x);
                            dao.rollback();
                        }
                    }
                }
            } catch (Exception ex) {
                log.error(ex);
            } finally {
                if (scope != null) {
                    scope.finalize();
                    scope = null;
                }
            }
        }

        /**
         * Moves RESCHEDULED_TIME on by DELAY_TIME through DateUtils.addMinute and appends a
         * timestamped reason to REMARK; the caller commits. SCHEDULED_TIME is never changed, so
         * each delay widens the delta that the scanner compares with MAX_DELAY_TIME.
         */
        private void delayRoutingSchedule(DAO dao, MapBean rts, String reason) throws SQLException {
            // 更新调度时间
            Date time = (Date)rts.get("RESCHEDULED_TIME");
            DateUtils.addMinute(time, (Integer)rts.get("DELAY_TIME"));
            rts.put("RESCHEDULED_TIME", time);

            String remark = (String)rts.get("REMARK");
            String currTimeStr = BaseConf.formatTime(new Date());
            // The first remark is just "<time> <reason>"; later remarks are appended on new lines
            // separated by CRLF, giving the row a history of every delay.
            if (remark == null) {
                remark = currTimeStr + " " + reason;
            } else {
                remark = new StringBuilder(remark).append("\r\n").append(currTimeStr).append(" ").append(reason).toString();
            }
            rts.put("REMARK", remark);
            // 调整SC_ROUTING_EXEC的计划时间，状态等信息
            dao.update("fwcore.sc_routing_exec", rts, new String[] { "EXECUTION_NO" });
        }

        /**
         * <p>
         * 获取发送给AP的JSON数据：routing信息，以及路径中使用的各节点的
         * 类名(cls)、前置节点(prevs)、后续节点(nexts)和参数(params)。
         * </p>
         *
         */
        private String getJson(DAO dao, MapBean rts) throws JSONException, SQLException {
            // Example: paths START→N1, N1→N2 and N2→END give N1 prevs [] and nexts [N2], and N2
            // prevs [N1] and nexts []. The START and END markers never appear in the arrays. Each
            // node is a top-level key named by its node number, beside the "routing" entry.
            JSONObject json = new JSONObject();
            // 1) routing_exec信息
            JSONObject routing = new JSONObject();
            routing.put("id", rts.get("EXECUTION_NO"));
            routing.put("rno", rts.get("Routing_No"));
            routing.put("name", rts.get("Routing_Name"));
            json.put("routing", routing);
            // 只需要处理在路径中使用的节点
            List<MapBean> nodes = dao
                    .query("select * from fwcore.Sc_Node_Exec n where n.execution_no=:execution_no and exists("
                            + "\tselect * from fwcore.sc_node_path_exec p"
                            + "\twhere n.node_no=p.FRONT_NODE_NO or n.node_no=p.REAR_NODE_NO"
                            + "\t)", rts);
            for (MapBean node : nodes) {
                JSONObject nodeJson = new JSONObject();
                json.put((String)node.get("node_no"), nodeJson);

                // 2) 此节点信息
                nodeJson.put("cls", node.get("Class_Path"));
                // 3) 前置节点
                List<MapBean> paths = dao
                        .query("select * from fwcore.sc_node_path_exec where execution_no=:execution_no and REAR_NODE_NO=:node_no order by sort",
                                node);
                JSONArray prevJson = new JSONArray();
                for (MapBean prev : paths) {
                    String frontNo = (String)prev.get("FRONT_NODE_NO");
                    // Ordering by sort keeps each array in the path order defined for the routing.
                    if (!"START".equalsIgnoreCase(frontNo)) {
                        prevJson.put(frontNo);
                    }
                }
                nodeJson.put("prevs", prevJson);
                // 4) 后续节点
                paths = dao
                        .query("select * from fwcore.sc_node_path_exec where execution_no=:execution_no and FRONT_NODE_NO=:node_no order by sort",
                                node);
                JSONArray nextJson = new JSONArray();
                for (MapBean next : paths) {
                    String rearNo = (String)next.get("REAR_NODE_NO");
                    if (!"END".equalsIgnoreCase(rearNo)) {
                        nextJson.put(rearNo);
                    }
                }
                nodeJson.put("nexts", nextJson);
                // 5) 步骤参数
                List<MapBean> parms = dao.query(
                        "select * from fwcore.sc_node_parm_exec where execution_no=:execution_no and NODE_NO=:node_no", node);
                JSONObject params = new JSONObject();
                for (MapBean parm : parms) {
                    // params maps each parameter name to its value for this execution, including
                    // user values written over the template by addScRoutingExecDetail.
                    params.put((String)parm.get("Parm_Name"), parm.get("Parm_Value"));
                }
                nodeJson.put("params", params);
            }
            return json.toString();
        }

    }

    /**
     * <p>
     * 定时器用来扫描进程执行结果
     * </p>
     *
     */
    private static class APResultScanner extends TimerTask {

        /**
         * Each minute, half a second after the send scanner, it drains results for every enabled
         * system that has rows in 'E'. It then closes all failed and cached helpers and empties
         * both collections, so the next run opens new connections through getMQHelper.
         */
        public void run() {
            if (!isLoaderStarted()) {
                return;
            }
            Scope scope = null;
            try {
                scope = new Scope();
                DAO dao = DaoUtils.getDAD(scope);
                if (!isMainHost(dao, false)) {
                    return;
                }
                // The join gives one row per sent execution, so a system with several is polled
                // several times; after the first poll drains the queue, the rest end on the
                // one-second wait.
                List<MapBean> systems = dao
                        .query("select s.* from fwcore.eip_system s inner join fwcore.Sc_Routing_Exec r on s.sys_id=r.sys_id where s.is_disabled='N' and r.is_disabled='N' and r.status='E'",
                                null);
                for (MapBean system : systems) {
                    String[] key = new String[] { (String)system.get("MQ_BROKER_URL"), (String)system.get("MQ_UID"),
                            (String)system.get("MQ_PWD") };

                    String destinationName = (String)system.get("MQ_DEST");
                    APResultListener listener = new APResultListener(key, destinationName);
                    listener.receive(dao);
                }
                // Failed helpers are closed first, then the cached ones. Each close has its own
                // try, so one failing close does not keep the others open.
                for (SimpleQueueHelper helper : errHelpers) {
                    try {
                        helper.close();
                    } catch (Exception x) {
                        log.error(x);
                    }
                }
                errHelpers.clear();
                for (SimpleQueueHelper helper : helpers.values()) {
                    try {
                        helper.close();
                    } catch (Exception x) {
                        log.error(x);
                    }
                }
                helpers.clear();

            } catch (Exception ex) {
                log.error(ex);
            } finally {
                if (scope != null) {
                    scope.finalize();
                    scope = null;
                }
            }
        }

    }

    /**
     * Drains one destination of one broker with a fixed selector and hands each non-empty JSON
     * message to process(); subclasses decide what a message means. key holds the broker URL, user
     * and password in the order getMQHelper expects.
     */
    private static abstract class APMessageListener {

        private final String[] key;

        private final String destinationName;

        private final String selector;

        public APMessageListener(String[] key, String destinationName, String selector) {
            this.key = key;
            this.destinationName = destinationName;
            this.selector = selector;
        }

        /**
         * Loops until a receive waits one second with nothing, so one call empties the matching
         * messages on the queue. On any failure it removes this connection from helpers, parks it
         * in errHelpers for APResultScanner to close, rolls back and stops, leaving the failed
         * message unacknowledged. Each message is acknowledged only after process() returns.
         */
        public void receive(DAO dao) {
            String dname = destinationName;
            SimpleQueueHelper helper = null;
            String prevMsg = null;
            while (true) {
                if (helper == null)
                    helper = getMQHelper(key);
                TextMessage msg;
                try {
                    // 1秒
                    msg = helper.receiveTextMessage(dname, selector, 1000);
                    if (msg == null) {
                        return;
                    }
                } catch (Exception e) {
                    log.error(e);
                    List<String> realKey = CollectionUtils.newArrayList(key);
                    helpers.remove(realKey);
                    errHelpers.add(helper);
                    helper = null;
                    dao.rollback();
                    return;
                }
                try {
                    String jsonStr = msg.getText();
                    if (jsonStr.equals(prevMsg)) {
                        log.error("Repeat Msg:{}", jsonStr);
                        continue;
                    }
                    // An empty object "{}" is treated as malformed and goes to the failure path
                    // below. Text that is not JSON fails in the constructor the same way.
                    JSONObject json = new JSONObject(jsonStr);
                    log.debug("return json.length()={}", json.length());
                    if (json.length() > 0) {
                        process(dao, json, dname, helper);
                        helper.acknowledge();
                    } else {
                        String errmsg = StringUtils.format("Data in {} is not correct:{}", dname, jsonStr);
                        throw new RuntimeException(errmsg);
                    }
                } catch (Exception ex) {
                    log.error(ex);
                    List<String> realKey = CollectionUtils.newArrayList(key);
                    helpers.remove(realKey);
                    errHelpers.add(helper);
                    helper = null;
                    dao.rollback();
                    return;
                }
            }
        }

        /**
         * Called with the open DAO and the helper that received the message. Implementations
         * commit their own changes; a thrown exception makes receive() roll back and stop without
         * acknowledging.
         */
        public abstract void process(DAO dao, JSONObject json, String dname, SimpleQueueHelper helper) throws Exception;

        /**
         * Equal when the three key parts, the destination and the selector all match. These are
         * the same fields that hashCode combines, so the two stay consistent.
         */
        public boolean equals(Object obj) {
            if (obj instanceof APMessageListener) {
                APMessageListener that = (APMessageListener)obj;
                if (key[0].equals(that.key[0]) && key[1].equals(that.key[1]) && key[2].equals(that.key[2])
                        && destinationName.equals(that.destinationName) && selector.equals(that.selector)) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        public int hashCode() {
            return new HashCodeBuilder().append(key[0]).append(key[1]).append(key[2]).append(destinationName)
                    .append(selector).toHashCode();
        }

    }

    /**
     * Reads 'toFW' messages that report how an execution and its nodes ended.
     */
    private static class APResultListener extends APMessageListener {

        private static String selector = "PccBaseSchedulingSelector='toFW'";

        public APResultListener(String[] key, String destinationName) {
            super(key, destinationName, selector);
        }

        /**
         * Each top-level key is either "routing" or a node number. Every entry needs numeric
         * "begin" and "end" in epoch milliseconds, and "errorMsg" is optional. An unknown
         * execution is logged and the message dropped (receive() acknowledges it). An unknown
         * node of a known execution throws, so the whole message is rolled back and left
         * unacknowledged.
         */
        public void process(DAO dao, JSONObject json, String dname, SimpleQueueHelper helper) throws Exception {

            JSONObject routing = json.getJSONObject("routing");
            String execId = routing.getString("id");
            JSONArray names = json.names();
            if (getScRoutingExec(dao, MapUtils.newHashMap("execution_no", execId)) == null) {
                log.error("Cannot find RoutingExec:{}. json={}", execId, routing);
                return;
            }

            MapBean rts = null;
            // 表明是否有错误情报。 无错误时才发结果信息给用户
            boolean hasError = false;
            // Only the routing entry's errorMsg sets hasError. A failed node under a clean routing
            // entry still lets the success mail go out.
            for (int i = 0; i < names.length(); i++) {
                String taskId = names.getString(i);

                JSONObject taskInfo = json.getJSONObject(taskId);
                // optString yields an empty string when errorMsg is absent, which isBlank treats
                // as success.
                String errMsg = taskInfo.optString("errorMsg");
                // The epoch milliseconds become Dates as they are; getLong throws when either
                // value is missing, which fails the whole message.
                long begin = taskInfo.getLong("begin");
                long end = taskInfo.getLong("end");
                Date beginDate = new Date(begin);
                Date endDate = new Date(end);

                Map args = MapUtils.newHashMap("execution_no", execId);
                if ("routing".equals(taskId)) {
                    rts = getScRoutingExec(dao, args);
                    if (rts == null) {
                        throw new RuntimeException(new StringBuilder("Cannot find RoutingExec:")
                                .append(execId).append(". json=").append(routing).toString());
                    }
                    rts.put("ACTUAL_STIME", beginDate);
                    rts.put("ACTUAL_ETIME", endDate);
                    if(!StringUtils.isBlank(errMsg))
                    {
                        rts.put("ERROR_MESSAGE", errMsg);
                        rts.put("STATUS", 'F');
                        hasError = true;
                    }
                    else
                    {
                        rts.put("STATUS", 'S');
                    }
                    
                    dao.update("fwcore.sc_routing_exec", rts, new String[] { "EXECUTION_NO" });
                    
                    // 保存到sc_node_parm_exec中记录步骤的分析结果Url
                    JSONObject resultURLsJson = taskInfo.optJSONObject("resultURLs");
                    if (resultURLsJson != null && resultURLsJson.length() > 0)
                    {
                        MapBean parm = (MapBean)dao
                                .queryUnique(
                                        "select * from fwcore.sc_node_parm_exec where execution_no=:execution_no and NODE_NO='0' and PARM_NAME='resultURLs'",
                                        args);
                        if (parm == null)
                        {
                            parm = new MapBean();
                            parm.put("execution_no", execId);
                            parm.put("NODE_NO", "0");
                            parm.put("PARM_NAME", "resultURLs");
                            parm.put("PARM_VALUE", resultURLsJson.toString());
                            dao.create("fwcore.sc_node_parm_exec", parm);
                        } 
                        else
                        {
                            parm.put("PARM_VALUE", resultURLsJson.toString());
                            dao.update("fwcore.sc_node_parm_exec", parm, new String[]{"execution_no", "NODE_NO", "PARM_NAME"});
                        }
                    }
                } else {
                    args.put("node_no", taskId);
                    MapBean node = (MapBean)dao
                            .queryUnique(
                                    "select * from fwcore.sc_node_exec where execution_no=:execution_no and node_no=:node_no",
                                    args);
                    if (node == null) {
                        throw new RuntimeException(new StringBuilder("Cannot find NodeExec:execId=").append(execId)
                                .append(",nodeId=").append(taskId).append(". json=").append(routing).toString());
                    }
                    node.put("ACTUAL_STIME", beginDate);
                    node.put("ACTUAL_ETIME", endDate);
                    if(!StringUtils.isBlank(errMsg))
                    {
                        node.put("ERROR_MESSAGE", errMsg);
                        node.put("STATUS", 'F');
                    }
                    else
                    {
                        node.put("STATUS", 'S');
                        
                    }
                    // A node entry sets the node row to 'S' or 'F' with its own times, independent
                    // of the routing entry's status.
                    dao.update("fwcore.sc_node_exec", node, new String[] { "execution_no", "NODE_NO" });
                }

            }
            // Results are committed and acknowledged here, before any mail is attempted, so
            // mailing cannot undo them. receive() acknowledges again after this returns.
            dao.commit();
            helper.acknowledge();

            // 发邮件给用户, 过程中出现的错误被忽略
            if (rts != null && !hasError) {
                // mailToUser catches and logs its own errors, so mailing never fails the message.
                mailToUser(dao, rts);
            }
        }
    }

    /**
     * Turns 'dynamic' requests into one-off execution rows for a routing found by system context
     * path and routing code.
     */
    public static class APDynamicScheduleListener extends APMessageListener {

        private static String selector = "PccBaseSchedulingSelector='dynamic'";

        public APDynamicScheduleListener(String[] key, String destinationName) {
            super(key, destinationName, selector);
        }

        /**
         * Expects contextPath, routingCode, user, date (yyyy/MM/dd), time (HH:mm) and a params
         * array of objects with name n and optional v, dn and dv. A missing field, unknown system
         * or unknown routing is logged and the method returns normally, so receive() acknowledges
         * and the request is dropped. Date or time text that cannot be parsed throws and leaves
         * the message unacknowledged.
         */
        public void process(DAO dao, JSONObject json, String dname, SimpleQueueHelper helper) throws Exception {

            String systemContextPath = null;
            String routingCode = null;
            String userId = null;

            String postDate = null;
            String postTime = null;
            JSONArray paramsJson = null;

            try {
                systemContextPath = json.getString("contextPath");
                routingCode = json.getString("routingCode");
                userId = json.getString("user");

                postDate = json.getString("date");
                postTime = json.getString("time");
                paramsJson = json.getJSONArray("params");
            } catch (Exception e) {
                log.error(e, "Data in [{}] not correct:{}", dname, json.toString());
                return;
            }
            List<List<String>> params = new ArrayList<List<String>>();
            for (int i = 0; i < paramsJson.length(); i++) {
                JSONObject paramJson = paramsJson.getJSONObject(i);
                String paramName = paramJson.getString("n");
                String paramValue = paramJson.optString("v", null);
                String displayName = paramJson.optString("dn", null);
                String displayValue = paramJson.optString("dv", null);
                // Each entry becomes [name, value, display name, display value], the order in
                // which addScRoutingExecDetail reads them by index. For {"n":"region","v":"N"} the
                // entry is [region, N, null, null].
                params.add(CollectionUtils.newArrayList(paramName, paramValue, displayName, displayValue));
            }

            // 查询System
            MapBean system = DaoUtils.getSystemByContextPath(dao, systemContextPath);
            if (system == null) {
                log.error("Cannot find system by contextPath={}", systemContextPath);
                return;
            }
            // Only sys_id is copied, then corr_code is added, giving exactly the two named
            // parameters of the routing query.
            MapBean args = system.clone(new String[] { "sys_id" });
            args.put("corr_code", routingCode);
            // 查询Routing
            MapBean routing = (MapBean)dao
                    .queryUnique("select * from fwcore.sc_routing where sys_id=:sys_id and corr_code=:corr_code", args);
            if (routing == null) {
                log.error("Cannot find routing by contextPath={} and routingCode={}", systemContextPath, routingCode);
                return;
            }

            Date scheduledTime = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(postDate + " " + postTime);
            MapBean owner = new MapBean();
            // The requesting user becomes the execution's only owner, so mailToUser sends the
            // result to that user.
            owner.put("user_id", userId);
            List<MapBean> userIds = CollectionUtils.newArrayList(owner);
            // For a routing of type 'D', addScRoutingExec skips the duplicate check, so repeated
            // requests for the same time each create a row. For other types it returns null when a
            // row already exists at that time.
            addScRoutingExec(dao, routing, null, scheduledTime, userIds, params);
            dao.commit();
        }

    }

    /**
     * Returns "yyyy/MM/dd HH:mm:ss " followed by the full stack trace, the text stored in
     * ERROR_MESSAGE for a failed send.
     */
    private static String getErrorMsg(Exception e) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        StringWriter sw = new StringWriter();
        sw.append(sdf.format(new Date())).append(" ");
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String msg = sw.toString();
        return msg;
    }

    /**
     * Returns the cached helper for these credentials, or opens one in JMS CLIENT_ACKNOWLEDGE
     * mode, where a message counts as consumed only after acknowledge(). A new helper stays cached
     * until a listener failure or APResultScanner removes it.
     */
    private static SimpleQueueHelper getMQHelper(String[] key) {
        List<String> realKey = CollectionUtils.newArrayList(key);
        SimpleQueueHelper helper = helpers.get(realKey);
        if (helper == null) {
            helper = new SimpleQueueHelper(key[0], key[1], key[2], Session.CLIENT_ACKNOWLEDGE);
            helpers.put(realKey, helper);
        }

        return helper;
    }

    private static MapBean getScRouting(DAO dao, Map args) throws SQLException {
        // args must carry routing_no; both sc_routing_exec rows and sc_routing rows do.
        MapBean bean = (MapBean)dao.queryUnique("select * from fwcore.sc_routing where routing_no=:routing_no", args);
        return bean;
    }

    private static MapBean getScRoutingExec(DAO dao, Map args) throws SQLException {
        MapBean bean = (MapBean)dao.queryUnique(
                "select * from fwcore.sc_routing_exec where execution_no=:execution_no", args);
        return bean;
    }

    private static List<MapBean> getEnabledRouting(DAO dao) throws SQLException {
        // Ordered by delay_time then max_delay_time, which fixes the order in which rows and new
        // execution numbers are created during planning.
        List<MapBean> beans = dao.query(
                "select * from fwcore.sc_routing where is_disabled='N' "
                        + "order by delay_time,max_delay_time", null);
        return beans;
    }

    private static String getContextPath(DAO dao, Map args) throws SQLException {
        // args must carry sys_id; the routing rows passed in by the mail methods do.
        String s = (String)dao.queryUnique("select context_path from fwcore.eip_system where sys_id=:sys_id", args);
        return s;
    }

    private static void errHandle(DAO dao, MapBean exec, Throwable e, Date errDate) {
        try {
            MapBean routing = getScRouting(dao, exec);
            // 发邮件给该系统的所有管理员
            List<MapBean> sysAdms = dao.query(
                    "select u.* from fwcore.eip_role_user ru inner join fwcore.eip_user u on ru.user_id=u.user_id "
                            + "where ru.adm_sys_id=:sys_id", routing);
            List<String> userNames = new ArrayList<String>();
            List<String> userEmails = new ArrayList<String>();
            for (MapBean user : sysAdms) {
                userNames.add((String)user.get("name"));
                userEmails.add((String)user.get("email"));
            }
            String subject = Labels.getLabel("eip.scheduling.mail.errMailSubject", new Object[] { exec.get("ROUTING_NAME") });
            LinkedHashMap<String, String> mailData = new LinkedHashMap<String, String>();
            mailData.put("errTime", BaseConf.formatDatetime(errDate));
            mailData.put("execNo", (String)exec.get("EXECUTION_NO"));
            mailData.put("routingName", (String)routing.get("ROUTING_NAME"));
            String contextPath = getContextPath(dao, routing);
            Tools.sendMail(null, contextPath, userNames, userEmails, subject,
                    "com/ixvito/eip/conf/scheduleErrMailTemplate", Locale.ENGLISH, mailData);
        } catch (Exception e2) {
            log.error(e2);
        }
        log.error(e);
    }

    /**
     * Sends the success mail to every owner of the execution, each in their own LOCALE setting or
     * in English. The mail lists the result links and the user-visible parameters of the first
     * node after START. Every error is logged and swallowed.
     */
    private static void mailToUser(DAO dao, MapBean exec) {
        try {
            // 跟据routing_owner来确定发给谁
            List<MapBean> owners = dao
                    .query("select u.* from fwcore.sc_routing_owner o inner join fwcore.eip_user u on o.user_id=u.user_id where o.execution_no=:execution_no",
                            exec);
            // An execution without owners sends nothing; planned executions only get owners
            // through a dynamic request.
            if (owners.isEmpty()) {
                return;
            }
            MapBean routing = getScRouting(dao, exec);
            // 生成Mail内容
            String contextPath = getContextPath(dao, routing);
            // 自动生成的分析结果
            String resultURLs = (String)dao
                    .queryUnique(
                            "select PARM_VALUE from fwcore.sc_node_parm_exec where execution_no=:execution_no and NODE_NO='0' and PARM_NAME='resultURLs'",
                            exec);
            JSONObject urls = null;
            // With no stored resultURLs an empty object is used, so the report section of the mail
            // is left empty.
            if (resultURLs == null)
            {
                urls = new JSONObject();
            }
            else
            {
                urls = new JSONObject(resultURLs);
            }
            StringBuilder sb = new StringBuilder();
            JSONArray keys = urls.names();
            for (int i = 0; i < urls.length(); i++) {
                String name = keys.getString(i);
                String url = urls.getString(name);
                // Relative links get the system context path in front. An entry named Summary with
                // url /rpt/1 becomes contextPath + "/rpt/1", shown as a link named Summary.
                if (url.startsWith("/")) {
                    url = contextPath + url;
                }
                if (sb.length() > 0) {
                    sb.append("<br/>");
                }
                sb.append("<a href=\"").append(url).append("\">").append(name).append("</a>");
            }

            // The first node after START is where addScRoutingExecDetail wrote the user
            // parameters. Those with a DISPLAY_NAME are the request conditions shown in the mail.
            String nodeNo = (String)dao.queryUnique(
                    "select REAR_NODE_NO from fwcore.SC_NODE_PATH_EXEC where execution_no=:execution_no "
                            + "and FRONT_NODE_NO='START'", exec);
            List<MapBean> userParams = null;
            if (nodeNo != null) {
                MapBean args = exec.clone(new String[] { "execution_no" });
                args.putAsInitial("nodeNo", nodeNo);
                userParams = dao
                        .query("select * from fwcore.sc_node_parm_exec where execution_no=:execution_no "
                                + "and NODE_NO=:nodeNo and DISPLAY_NAME is not null order by PARM_NAME", args);
                // When the current table holds none for this execution, the history table
                // sc_node_parm_exec_his is read instead.
                if (userParams.isEmpty()) {
                    userParams = dao
                            .query("select * from fwcore.sc_node_parm_exec_his where execution_no=:execution_no "
                                    + "and NODE_NO=:nodeNo and DISPLAY_NAME is not null order by PARM_NAME", args);
                }
            } else {
                userParams = new ArrayList<MapBean>();
            }
            StringBuilder sbParm = new StringBuilder();
            for (MapBean parm : userParams) {
                if (sbParm.length() > 0) {
                    sbParm.append("<br/>");
                }

                String displayValue = (String)parm.get("DISPLAY_VALUE");
                // DISPLAY_VALUE is shown when present; otherwise the raw PARM_VALUE is shown.
                String realDisplayValue = displayValue != null ? displayValue : (String)parm.get("PARM_VALUE");
                sbParm.append(parm.get("Display_Name")).append("：").append(realDisplayValue);
            }

            // The number shown keeps the second and third dash-separated parts of execution_no;
            // for A-B-C-D it is B-C. A number with fewer than three parts throws here, and the
            // error is logged below.
            String[] idParts = ((String)exec.get("execution_no")).split("-", -1);
            String displayId = new StringBuilder().append(idParts[1]).append("-").append(idParts[2]).toString();

            LinkedHashMap<String, String> mailData = new LinkedHashMap<String, String>();
            String routingName = (String)exec.get("ROUTING_NAME");
            mailData.put("routingName", routingName);
            mailData.put("execNo", displayId);
            mailData.put("reportTime", BaseConf.formatDatetime((Date)exec.get("ACTUAL_ETIME")));
            mailData.put("report", sb.toString());
            mailData.put("condition", sbParm.toString());

            // mailData is shared across owners. Only userName changes on each pass; every other
            // field is the same in each owner's mail.
            for (MapBean owner : owners) {
                String userName = (String)owner.get("name");
                String userEmail = (String)owner.get("email");
                mailData.put("userName", userName);
                String userLocale = DaoUtils.getUserSetting(dao, (String)owner.get("user_id"), "LOCALE");
                Locale locale;
                // Without a LOCALE user setting the owner gets English, for both the subject label
                // and the template.
                if (userLocale != null) {
                    locale = LocaleUtils.getLocale(userLocale);
                } else {
                    locale = Locale.ENGLISH;
                }
                String subject = Labels.getLabel(locale, "eip.scheduling.mail.userMailSubject",
                        new Object[] { routingName });
                Tools.sendMail(null, contextPath, CollectionUtils.newArrayList(userName),
                        CollectionUtils.newArrayList(userEmail), subject,
                        "com/ixvito/eip/conf/scheduleResultMailTemplate", locale, mailData);
            }

        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * <p>
     * 根据routing的运行时段，生成date当日且不早于date的执行数据。<br>
     * 动态(D)类型的routing不在此生成。
     * </p>
     *
     * @param dao
     * @param routing
     * @param date
     * @param reusableIds 可重复使用的执行编号，可为null
     * @throws SQLException
     */
    public static void generateExecData(DAO dao, MapBean routing, Date date, List<String> reusableIds)
            throws SQLException {
        log.debug("checking routing:{}", routing.get("RoutingName"));
        // 检查运行时段
        char type = (Character)routing.get("Routing_Type");
        // 动态任务在此被忽略
        if (type == 'D') {
            return;
        }
        List<MapBean> runtimes = dao
                .query("select * from fwcore.SC_ROUTING_RUNTIME where ROUTING_NO=:ROUTING_NO", routing);
        // 'S' runtimes are absolute moments. One qualifies when it falls on date's calendar day
        // and not before date. With date at next-day midnight every moment of that day qualifies;
        // with date set to now, earlier moments today are skipped.
        if ('S' == type) {
            // 按时刻定义
            for (MapBean rt : runtimes) {
                Date d = (Date)rt.get("SROUTING_RUNTIME");
                if (isTheSameDate(date, d) && d.compareTo(date) >= 0) {
                    addScRoutingExec(dao, routing, reusableIds, d, null, null);
                }
            }
        } else if ('R' == type) {
            // 按间隔定义
            Date tomorrow = new Date(date.getTime());
            // tomorrow is the midnight after date. Runtimes starting then or later, or ending
            // before date, are skipped below.
            DateUtils.removeTimePart(tomorrow);
            DateUtils.addDate(tomorrow, 1);

            for (MapBean rt : runtimes) {
                // 只处理次日之前的
                Date sdate = (Date)rt.get("RROUTING_STIME");
                Date edate = (Date)rt.get("RROUTING_ETIME");
                if (sdate.compareTo(tomorrow) >= 0 || (edate != null && edate.compareTo(date) < 0)) {
                    continue;
                }
                int cycle = (Integer)rt.get("RROUTING_CYCLE");
                char unit = (Character)rt.get("RROUTING_UNITS");
                long msecUnit = 0;
                // Fixed-length units become milliseconds: 'm' minutes, 'h' hours, 'd' days and 'w'
                // weeks. 'M', 'y' and any other unit leave msecUnit at 0 and take the calendar
                // branches below.
                switch (unit) {
                case 'm':// m
                    msecUnit = 60 * 1000l;
                    break;
                case 'h': // h
                    msecUnit = 1000l * 60 * 60;
                    break;
                case 'd': // d
                    msecUnit = 24 * 1000l * 60 * 60;
                    break;
                case 'w': // w
                    msecUnit = 7 * 24 * 1000l * 60 * 60;
                    break;
                }
                if (msecUnit != 0l) {
                    // Example: sdate 08:00, cycle 2, unit 'h' gives msecUnit 7,200,000. For date
                    // 09:30, delta is 5,400,000, times is 1 and the first run is 10:00. Runs
                    // follow at 12:00, 14:00 and on up to 22:00; the loop stops at midnight or at
                    // edate. If sdate is after date, the first run is sdate itself.
                    msecUnit = msecUnit * (long)cycle;
                    long delta = date.getTime() - sdate.getTime();
                    Date d;
                    if (delta > 0) {
                        long times = (delta / msecUnit) + 1;
                        d = new Date(sdate.getTime() + times * msecUnit);
                    } else {
                        d = new Date(sdate.getTime());
                    }
                    while (d.compareTo(date) >= 0 && (edate == null || d.compareTo(edate) <= 0)
                            && d.compareTo(tomorrow) < 0) {
                        addScRoutingExec(dao, routing, reusableIds, d, null, null);
                        d.setTime(d.getTime() + msecUnit);
                    }
                } else if (unit == 'M') {// M
                    // 月,每月的同一天
                    Calendar c1 = new GregorianCalendar();
                    // Monthly: a run happens only on sdate's day of month, and only when the month
                    // count since sdate is a multiple of cycle. Example: sdate on the 15th at
                    // 06:00 with cycle 3 fires at 06:00 on the 15th three, six and nine months
                    // later. A month lacking that day, such as the 31st in a 30-day month, gets no
                    // run.
                    c1.setTime(date);
                    Calendar c2 = new GregorianCalendar();
                    c2.setTime(sdate);
                    if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                        int year1 = c1.get(Calendar.YEAR);
                        // 0开始
                        int month1 = c1.get(Calendar.MONTH) + 1;
                        int year2 = c2.get(Calendar.YEAR);
                        int month2 = c2.get(Calendar.MONTH) + 1;
                        int delta = (year1 * 12 + month1) - (year2 * 12 + month2);
                        if (delta >= 0 && delta % cycle == 0) {
                            // Adding the whole month difference to sdate keeps its time of day, so
                            // d is sdate's clock time on date's day.
                            c2.add(Calendar.MONTH, delta);
                            Date d = c2.getTime();
                            if (d.compareTo(date) >= 0 && (edate == null || d.compareTo(edate) <= 0)) {
                                addScRoutingExec(dao, routing, reusableIds, d, null, null);
                            }
                        }
                    }
                } else if (unit == 'y') {
                    // 年,每年的同一天
                    Calendar c1 = new GregorianCalendar();
                    // Yearly: day and month must match sdate and the year difference must be a
                    // multiple of cycle. An sdate on 29 February therefore matches only in leap
                    // years.
                    c1.setTime(date);
                    Calendar c2 = new GregorianCalendar();
                    c2.setTime(sdate);
                    if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
                            && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
                        int year1 = c1.get(Calendar.YEAR);
                        int year2 = c2.get(Calendar.YEAR);
                        int delta = year1 - year2;
                        if (delta >= 0 && delta % cycle == 0) {
                            c2.add(Calendar.YEAR, delta);
                            Date d = c2.getTime();
                            if (d.compareTo(date) >= 0 && (edate == null || d.compareTo(edate) <= 0)) {
                                addScRoutingExec(dao, routing, reusableIds, d, null, null);
                            }
                        }
                    }
                } else {
                    // 其他: 每月倒数第cycle天
                    Calendar c1 = new GregorianCalendar();
                    // Any other unit means the cycle-th day counted back from the end of the
                    // month. In a 31-day month, cycle 1 gives the 31st and cycle 3 gives the 29th.
                    // The run takes its hour and minute from sdate and its day from date.
                    c1.setTime(date);
                    int maxDate = c1.getActualMaximum(Calendar.DAY_OF_MONTH);
                    Calendar c2 = new GregorianCalendar();
                    c2.setTime(date);
                    c2.set(Calendar.DAY_OF_MONTH, maxDate - cycle + 1);
                    if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                        // 同一天有效
                        c2.setTime(sdate);
                        // 仅取时分
                        c1.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
                        c1.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
                        // Date日部分相同
                        Date d = c1.getTime();
                        // The extra check against sdate keeps out runs before the runtime's start,
                        // since this branch never compares months with sdate.
                        if (d.compareTo(date) >= 0 && d.compareTo(sdate) >= 0
                                && (edate == null || d.compareTo(edate) <= 0)) {
                            addScRoutingExec(dao, routing, reusableIds, d, null, null);
                        }
                    }
                }

            }
        }
    }

    /**
     * Compares year, month and day in the default time zone and ignores the time of day.
     */
    private static boolean isTheSameDate(Date d1, Date d2) {
        Calendar c1 = new GregorianCalendar();
        c1.setTime(d1);
        Calendar c2 = new GregorianCalendar();
        c2.setTime(d2);
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }

    /**
     * Creates one sc_routing_exec row for a routing at scheduledTime and copies its detail rows.
     * Returns the new row, or null when a non-dynamic routing already has a row at that exact
     * time; this check is what makes repeated planning harmless.
     */
    public static MapBean addScRoutingExec(DAO dao, MapBean routing, List<String> reusableIds, Date scheduledTime,
            List<MapBean> userIds, List<List<String>> userParams) throws SQLException {
        // 添加主信息
        MapBean routingE = new MapBean();
        routingE.put("ROUTING_NO", routing.get("ROUTING_NO"));
        routingE.put("SCHEDULED_TIME", scheduledTime);
        char type = (Character)routing.get("Routing_Type");
        if (type != 'D') {
            // 防止重复run, 动态默认是不重复的
            int count = (Integer)dao
                    .queryUnique(
                            "select count(*) c from fwcore.sc_routing_exec where ROUTING_NO=:ROUTING_NO and SCHEDULED_TIME=:SCHEDULED_TIME",
                            routingE, true, MapUtils.newHashMap("c", Integer.class));
            if (count > 0) {
                // 仅一次
                return null;
            }
        }
        String execId = null;
        // Reused numbers are taken from the front of the caller's list and removed from it, so
        // each number goes to one row. Otherwise DaoUtils.generateId supplies a new one.
        if (reusableIds != null && !reusableIds.isEmpty()) {
            // 重复使用以前的ID
            execId = reusableIds.remove(0);
        }
        routingE.put("EXECUTION_NO", execId != null ? execId : DaoUtils.generateId("SC_ROUTING_EXEC", "EXECUTION_NO", "TW"));
        routingE.put("SYS_ID", routing.get("SYS_ID"));
        routingE.put("ROUTING_NAME", routing.get("ROUTING_NAME"));
        routingE.put("ROUTING_TYPE", routing.get("ROUTING_TYPE"));
        routingE.put("CORR_CODE", routing.get("CORR_CODE"));
        routingE.put("DELAY_TIME", routing.get("DELAY_TIME"));
        routingE.put("MAX_DELAY_TIME", routing.get("MAX_DELAY_TIME"));
        routingE.put("IS_DISABLED", routing.get("IS_DISABLED"));
        routingE.put("IS_DUPLICATE", false);
        // A disabled routing still gets a row, but in status 'M'; the send scanner only reads 'W',
        // so the row is never sent.
        routingE.put("STATUS", ((Boolean)routing.get("IS_DISABLED")).booleanValue() ? 'M' : 'W');
        // 第一次重复时的时间与调度时间一致
        routingE.put("RESCHEDULED_TIME", scheduledTime);
        dao.create("fwcore.sc_routing_exec", routingE);

        // 添加各详细信息
        addScRoutingExecDetail(dao, routingE, routing, userIds, userParams);
        log.debug("added routing:{},time:{}", routing.get("ROUTING_NAME"), scheduledTime);
        return routingE;
    }

    /**
     * <p>
     * 添加各详细信息：节点及参数、节点路径、连接池和所属用户。<br>
     * userParams写入START之后的节点，已存在的参数被覆盖。
     * </p>
     * @param dao
     * @param routingE
     * @param routing
     * @param userIds
     * @param userParams
     * @throws SQLException
     */
    public static void addScRoutingExecDetail(DAO dao, MapBean routingE, MapBean routing, List<MapBean> userIds,
            List<List<String>> userParams) throws SQLException {
        String execNo = (String)routingE.get("EXECUTION_NO");
        // 添加子信息
        // 节点及参数
        List<MapBean> nodes = dao.query("select * from fwcore.sc_node where ROUTING_NO=:ROUTING_NO", routing);
        // Parameter rows are kept per node number so that the user parameters below can find and
        // overwrite a copied template value instead of inserting a second row with the same name.
        Map<String, List<MapBean>> paramExecs = new HashMap<String, List<MapBean>>();
        for (MapBean node : nodes) {
            // 节点
            MapBean nodeE = new MapBean();
            nodeE.put("EXECUTION_NO", execNo);
            nodeE.put("NODE_NO", node.get("NODE_NO"));
            nodeE.put("NODE_NAME", node.get("NODE_NAME"));
            nodeE.put("CLASS_PATH", node.get("CLASS_PATH"));
            List<MapBean> params = dao.query("select * from fwcore.sc_node_parm where NODE_NO=:NODE_NO", node);
            dao.create("fwcore.sc_node_exec", nodeE);

            List<MapBean> paramEs = new ArrayList<MapBean>();
            paramExecs.put((String)nodeE.get("NODE_NO"), paramEs);
            // 参数
            for (MapBean param : params) {
                MapBean paramE = new MapBean();
                paramE.put("EXECUTION_NO", execNo);
                paramE.put("NODE_NO", param.get("NODE_NO"));
                paramE.put("PARM_NAME", param.get("PARM_NAME"));
                paramE.put("PARM_VALUE", param.get("PARM_VALUE"));
                dao.create("fwcore.sc_node_parm_exec", paramE);
                paramEs.add(paramE);
            }
        }
        // 结点路径
        List<MapBean> nodePaths = dao.query("select * from fwcore.sc_node_path where ROUTING_NO=:ROUTING_NO", routing);
        for (MapBean path : nodePaths) {
            MapBean pathE = new MapBean();
            pathE.put("EXECUTION_NO", execNo);
            pathE.put("SORT", path.get("SORT"));
            String fNo = (String)path.get("FRONT_NODE_NO");
            String rNo = (String)path.get("REAR_NODE_NO");
            pathE.put("FRONT_NODE_NO", fNo);
            pathE.put("REAR_NODE_NO", rNo);
            dao.create("fwcore.sc_node_path_exec", pathE);
            // 根据path的结构重写参数
            if (userParams != null && !userParams.isEmpty() && "START".equals(fNo)) {
                for (List<String> param : userParams) {
                    String paramName = param.get(0);
                    String paramValue = param.get(1);
                    String displayName = param.get(2);
                    String displayValue = param.get(3);
                    // 检查是否已经存在
                    List<MapBean> paramEs = paramExecs.get(rNo);
                    boolean isFound = false;
                    for (MapBean paramE : paramEs) {
                        if (paramName.equals(paramE.get("PARM_NAME"))) {
                            paramE.put("PARM_VALUE", paramValue);
                            paramE.put("DISPLAY_NAME", displayName);
                            paramE.put("DISPLAY_VALUE", displayValue);
                            dao.update("fwcore.sc_node_parm_exec", paramE, new String[] { "EXECUTION_NO", "NODE_NO",
                                    "PARM_NAME" });
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        MapBean paramE = new MapBean();
                        paramE.put("EXECUTION_NO", execNo);
                        paramE.put("NODE_NO", rNo);
                        paramE.put("PARM_NAME", paramName);
                        paramE.put("PARM_VALUE", paramValue);
                        paramE.put("DISPLAY_NAME", displayName);
                        paramE.put("DISPLAY_VALUE", displayValue);
                        dao.create("fwcore.sc_node_parm_exec", paramE);
                        paramEs.add(paramE);
                    }
                }
            }
        }
        // 连接池
        List<MapBean> pools = dao.query("select * from fwcore.SC_DBCONN where ROUTING_NO=:ROUTING_NO", routing);
        // Each pool the routing uses is copied per execution; the send scanner reads these rows to
        // check pool and host load.
        for (MapBean pool : pools) {
            MapBean poolE = new MapBean();
            poolE.put("EXECUTION_NO", execNo);
            poolE.put("CONNPOOL_NO", pool.get("CONNPOOL_NO"));
            dao.create("fwcore.sc_dbconn_exec", poolE);
        }
        // 所属用户
        if (userIds != null) {
            // The caller's owner beans are changed in place to carry EXECUTION_NO, then each is
            // inserted as one owner row.
            for (MapBean owner : userIds) {
                owner.put("EXECUTION_NO", execNo);
                dao.create("fwcore.SC_ROUTING_OWNER", owner);
            }
        }
    }

    /**
     * Renews the lease timestamp without checking the host row. It is called after each sent
     * message, so an active scheduler keeps SC_LAST_TIME fresh between heartbeats.
     */
    private static void updateScLastTime(DAO dao) throws SQLException {
        String updateSql = "update fwcore.system_vars set var_value=:var_value where sys_id='EIP' and var_name ='SC_LAST_TIME'";
        Map<String, String> map = MapUtils.newHashMap("var_value", String.valueOf(System.currentTimeMillis()));
        dao.execute(updateSql, map);
    }

    /**
     * Treats the two system_vars rows as a five-minute lease. Another server's lease younger than
     * five minutes always wins. With updateData false the lease is only read, and the result is
     * true when this server holds a fresh lease. With true, SC_LAST_TIME is renewed: the result is
     * true if this server already holds the lease; otherwise it writes its own IP over a stale
     * lease and returns false.
     */
    private static boolean isMainHost(DAO dao, boolean updateData) throws Exception {
        List<MapBean> entities = dao
                .query("select * from fwcore.system_vars where sys_id='EIP' and var_name in('SC_MAIN_HOST','SC_LAST_TIME')",
                        null);
        MapBean host = null, time = null;

        for (MapBean bean : entities) {
            if ("SC_MAIN_HOST".equals(bean.get("var_name"))) {
                host = bean;
            } else if ("SC_LAST_TIME".equals(bean.get("var_name"))) {
                time = bean;
            }
        }

        // 分布式锁
        if (host == null || time == null) {
            log.error("isMainHost() error: host or time is null, host={},time={}", host, time);
            throw new RuntimeException("isMainHost() error: host or time is null.");
        }
        // var_value holds milliseconds as text. A value that is not numeric makes parseLong throw
        // and fails the caller's run.
        long oldTime = Long.parseLong((String)time.get("var_value"));
        long deltaTime = System.currentTimeMillis() - oldTime;
        // 非本机且五分钟内有更新时，放弃
        if (!ObjectUtils.equals(host.get("var_value"), NetUtils.getServerIP()) && deltaTime <= 5 * 60 * 1000L) {
            // Example: another host renewed 200,000 ms ago, under 300,000, so the result is false.
            // At 360,000 ms the lease is stale, and the branch below lets this server take it.
            return false;
        } else {
            // A server whose own lease has gone stale reads false here until the heartbeat renews
            // it.
            if (!updateData) {
                if (ObjectUtils.equals(host.get("var_value"), NetUtils.getServerIP()) && deltaTime <= 5 * 60 * 1000L)
                    return true;
                else
                    return false;
            }
            boolean result = false;
            try {
                time.put("var_value", String.valueOf(System.currentTimeMillis()));
                if (ObjectUtils.equals(host.get("var_value"), NetUtils.getServerIP())) {
                    // 本地主服务器
                    result = true;
                } else {
                    // 非本地主服务器，超出五分钟没有更新
                    // 则改为自己
                    if (deltaTime > 5 * 60 * 1000L) {
                        host.put("var_value", NetUtils.getServerIP());
                        dao.update("fwcore.system_vars", host, new String[] { "sys_id", "var_name" });
                    }
                    // 然后退出
                    result = false;
                }
                // The time row is written in both cases, so a takeover commits host and time
                // together; any failure rolls both back and rethrows to the heartbeat.
                dao.update("fwcore.system_vars", time, new String[] { "sys_id", "var_name" });
                dao.commit();
                return result;
            } catch (Exception x) {
                dao.rollback();
                throw x;
            }
        }
    }

    /**
     * Outside Tomcat's WebappClassLoader it always reports started. Under that loader, isStarted
     * is called through reflection. A stopped loader, or any reflection failure, cancels the
     * shared timer so that no task of this engine runs again, and false is returned.
     */
    private static boolean isLoaderStarted() {
        try {
            ClassLoader loader = ScheduleEngine.class.getClassLoader();
            if (!loader.getClass().getName().equals("org.apache.catalina.loader.WebappClassLoader")) {
                return true;
            }
            Method m = loader.getClass().getDeclaredMethod("isStarted");
            Boolean b = (Boolean)m.invoke(loader);
            if (b) {
                return true;
            }
            log.debug("loader[{}] is stop.", loader.hashCode());
            timer.cancel();
            return false;
        } catch (Exception ex) {
            timer.cancel();
            log.error(ex);
            return false;
        }
    }

    /**
     * 生成当日的调度数据(当日尚无数据时)，并把已过期的等待中计划标记为M。
     *
     * @param dao
     * @throws Exception
     */
    private static void generateTodayData(DAO dao) throws Exception {
        try {
            log.info("Start to generate schedules for today");
            Date today = DateUtils.getToday();
            Date tomorrow = DateUtils.getToday();
            DateUtils.addDate(tomorrow, 1);
            // Today's plan is built only when no row at all has SCHEDULED_TIME between today 00:00
            // and tomorrow 00:00, so a restart after planning adds nothing.
            int execCount = (Integer)dao
                    .queryUnique(
                            "select count(*) c from fwcore.sc_routing_exec where SCHEDULED_TIME>=:sdate and SCHEDULED_TIME<:edate",
                            MapUtils.newHashMap("sdate", today, "edate", tomorrow), true,
                            MapUtils.newHashMap("c", Integer.class));
            log.debug("execCount={}", execCount);

            Date now = new Date();
            // 当日尚无数据时生成当日的时刻数据
            if (execCount == 0) {
                List<MapBean> beans = getEnabledRouting(dao);
                for (MapBean bean : beans) {
                    // Passing now rather than midnight skips runtimes that have already passed, so
                    // a late start creates no rows for missed times.
                    generateExecData(dao, bean, now, null);
                }
            }

            // 把已过期的等待中计划关闭
            List<MapBean> execs = dao.query("select * from fwcore.sc_routing_exec where status='W'", null);
            for (MapBean exec : execs) {
                // 在计划时间内的不需要改
                // 动态计划不需要改
                if ('D' != ((Character)exec.get("Routing_Type")).charValue()
                        && now.compareTo((Date)exec.get("RESCHEDULED_TIME")) > 0) {
                    // A waiting row expires when its RESCHEDULED_TIME has passed. Dynamic rows are
                    // left for the send scanner, which sends late ones at once.
                    log.debug("Exec scheduled time expired={}", exec.get("ROUTING_NAME"));
                    exec.put("status", 'M');
                    exec.put("REMARK", "Expired when start up");
                    dao.update("fwcore.sc_routing_exec", exec, new String[] { "EXECUTION_NO" });
                }
            }
            // The plan and the expiries commit together; any failure rolls back both and
            // propagates to start().
            dao.commit();
            log.info("Schedules for today has been generated.");
        } catch (Exception e) {
            dao.rollback();
            throw e;
        }
    }

    /**
     * Plans every enabled routing for the whole next day, with its midnight as the lower bound,
     * and commits once. A failure rolls back that day's plan and rethrows to the timer task or to
     * start().
     */
    private static void generateTomorrowData(DAO dao) throws Exception {
        try {
            log.info("Start to generate schedules for tomorrow");
            // 每天23点开始生成次日的进程
            Date tomorrow = DateUtils.getToday();
            DateUtils.addDate(tomorrow, 1);
            List<MapBean> beans = getEnabledRouting(dao);
            for (MapBean bean : beans) {
                generateExecData(dao, bean, tomorrow, null);
            }
            dao.commit();
            log.info("Schedules for tomorrow has been generated.");
        } catch (Exception e) {
            dao.rollback();
            throw e;
        }
    }

    /**
     * <p>
     * 找出第一个大于等于当前时刻的调度时刻,并建立调度时间
     * </p>
     *
     * @param runtimes
     * @param date
     * @return
     */
    public static Date getDynamicScheduleTime(List<MapBean> runtimes, Date date) {
        // An empty list returns date unchanged.
        if (runtimes.isEmpty()) {
            return date;
        }
        // HH:mm texts from DROUTING_RUNTIME are compared as strings with the current minute, so
        // they order correctly only when zero-padded. The first entry in list order at or after
        // that minute is used on date's day; when none is, the first entry is used on the next
        // day. Example: runtimes 08:00 and 14:00 give 14:00 the same day at 09:10 and 08:00 the
        // next day at 15:30.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        String dateStr = sdfDate.format(date);
        String timeStr = sdfTime.format(date);
        Date d = null;
        int i = 0;
        while ((d == null)) {
            MapBean rt;
            if (i < runtimes.size()) {
                rt = runtimes.get(i);
            } else {
                rt = runtimes.get(0);
            }
            String dtimeStr = (String)rt.get("DROUTING_RUNTIME");
            if (i < runtimes.size() && dtimeStr.compareTo(timeStr) < 0) {
                i++;
                continue;
            }
            try {
                d = sdf.parse(dateStr + " " + dtimeStr);
                if (i >= runtimes.size()) {
                    DateUtils.addDate(d, 1);
                }
            } catch (ParseException e) {
                log.error(e);
                // A runtime text that cannot be parsed is logged, and date itself is returned as
                // the schedule time.
                d = date;
            }
            break;
        }
        return d;
    }
}
