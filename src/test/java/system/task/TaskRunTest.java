/*
 * Integration tests that drive jobs end to end through the shared Spring context. Each test adds a
 * job over the HTTP API, starts it by hand or lets its schedule fire, then polls the run records
 * and checks the status, remarks and log file. A local JDK HttpServer answers the GET and POST
 * executors so their requests can be checked against a record of what arrived. Small nested
 * executors produce the error-log, exception and slow cases, and each job name gets a nanoTime
 * suffix so tests sharing one database and scheduler find only their own records.
 */
package system.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import system.entity.SysTaskJob;
import system.entity.SysTaskLog;
import system.task.defined.TaskRunStatus;
import system.task.events.TaskAddEvent;
import system.task.events.TaskDeleteEvent;
import system.task.events.TaskFinishedEvent;
import system.task.events.TaskStartedEvent;
import system.task.quartz.HttpJobParam;
import system.task.tasks.TestPrintTask;
import system.task.utils.TaskUtil;

/**
 * OutputCaptureExtension supplies the CapturedOutput parameter that one test uses to read console
 * logging.
 */
@ExtendWith(OutputCaptureExtension.class)
class TaskRunTest extends TaskTestSupport {

    /**
     * Logs an error but returns normally, so the run is expected to end ABNORMAL rather than
     * FAILED.
     */
    public static class Abnormal implements TaskExecutor {
        @Override
        public void run(ExecutorContext context) {
            context.logError("went %s", "wrong");
        }
    }

    /**
     * Throws from run, so the run ends FAILED and the exception message appears at the end of the
     * remark.
     */
    public static class Boom implements TaskExecutor {
        @Override
        public void run(ExecutorContext context) {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Sleeps 2.5 s per run, more than twice the one-second interval, so later firings of an
     * INTERVAL:1 job come late.
     */
    public static class Sleep implements TaskExecutor {
        @Override
        public void run(ExecutorContext context) throws InterruptedException {
            Thread.sleep(2500);
        }
    }

    static HttpServer server;
    /**
     * A thread-safe list, because the server's thread adds entries while the test thread reads
     * them.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Answers /ok with 200 "pong" and anything else with 500; records each request. */
    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // Each entry is one line of the form METHOD URI body=... X-A=... Cookie=... UA=...,
            // which the HTTP test matches by prefix; a missing header prints as null.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " body=" + body
                    + " X-A=" + exchange.getRequestHeaders().getFirst("X-A")
                    + " Cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                    + " UA=" + exchange.getRequestHeaders().getFirst("User-Agent"));
            // Only the path is compared, so /ok?x=1 still counts as ok.
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] answer = (ok ? "pong" : "bad").getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front because it is already known; the 500 answer lets
            // the failing-job test see a bad status.
            exchange.sendResponseHeaders(ok ? 200 : 500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 closes the server at once after the class's tests.
        server.stop(0);
    }

    /**
     * Built on each call because the port is known only after the server has bound.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String text(SysTaskLog log) throws Exception {
        return new String(Files.readAllBytes(Paths.get(log.getLogPath().substring("file://".length()))), StandardCharsets.UTF_8);
    }

    @Test
    void classAndExecExecutors() throws Exception {
        String cls = unique("cls");
        addJob(cls, "CLASS:system.task.tasks.TestPrintTask");
        SysTaskLog log = run(cls, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        assertThat(text(log)).contains("*** BEGIN: " + cls);

        String notExecutor = unique("str");
        addJob(notExecutor, "CLASS:java.lang.StringBuilder");
        // StringBuilder loads as a class but does not implement TaskExecutor, so the run is
        // refused with that reason.
        assertThat(run(notExecutor, "").getRunRemarks()).endsWith("Class java.lang.StringBuilder not implements TaskExecutor");

        String echo = unique("echo");
        addJob(echo, "EXEC:echo");
        log = run(echo, "{\"k\":\"v\"}");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        // echo prints its arguments, so output ending in --k=v shows that the JSON param reached
        // the command as a --k=v argument.
        assertThat(text(log)).endsWith("--k=v" + System.lineSeparator());

        String fail = unique("exit");
        addJob(fail, "EXEC:ls /nonexistent-dir");
        log = run(fail, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.FAILED);
        // ls exits with code 2 for a path it cannot access, and that code ends the remark.
        assertThat(log.getRunRemarks()).endsWith("exit code: 2");
        assertThat(text(log)).contains("[ERROR] ls: cannot access");

        // a child that fills the stderr pipe before it writes to stdout
        Path script = Paths.get("target/stderr-first.sh").toAbsolutePath();
        // The child writes 100000 bytes to stderr before anything to stdout; that is more than a
        // typical pipe buffer, so the run finishes only if stderr is drained while the process
        // runs.
        Files.write(script, "#!/bin/sh\nhead -c 100000 /dev/zero | tr '\\0' x >&2\necho done\n".getBytes(StandardCharsets.UTF_8));
        // The script is started directly by path, so it needs the execute bit.
        script.toFile().setExecutable(true);
        String flood = unique("flood");
        addJob(flood, "EXEC:" + script);
        log = run(flood, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        assertThat(text(log)).contains("done" + System.lineSeparator());
    }

    @Test
    void statusRulesAndRunRecord() throws Exception {
        String abnormal = unique("abn");
        // The extra pairs set schedule and param; the run below is started with an empty param,
        // yet the record keeps the job's stored {"p":1}.
        long id = addJob(abnormal, "CLASS:" + Abnormal.class.getName(), "schedule", "INTERVAL:60", "param", "{\"p\":1}");
        SysTaskLog log = run(abnormal, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.ABNORMAL);
        assertThat(text(log)).contains("[ERROR] went wrong");
        assertThat(log.getTaskId()).isEqualTo(id);
        assertThat(log.getId()).matches("[0-9a-f]{32}");
        assertThat(log.getParam()).isEqualTo("{\"p\":1}");
        assertThat(log.getRunTimeStart()).isNotNull();
        assertThat(log.getRunTimeEnd()).isNotNull();
        // The test context reports default as its environment name.
        assertThat(log.getRunEnvName()).isEqualTo("default");
        assertThat(log.getRunHostname()).isEqualTo(TaskUtil.hostname());
        // The scheduler's in-memory task also keeps the last run status, not only the log table.
        assertThat(taskManager.getTask(abnormal).getRunStatus()).isEqualTo(TaskRunStatus.ABNORMAL);

        String boom = unique("boom");
        addJob(boom, "CLASS:" + Boom.class.getName());
        log = run(boom, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.FAILED);
        // The remark is built from the job name and the exception message.
        assertThat(log.getRunRemarks()).isEqualTo("Run task " + boom + " failed, throw error boom");

        // a disabled job's firing does not run its executor
        String disabled = unique("off");
        addJob(disabled, "CLASS:" + Boom.class.getName());
        // value 1 sets the disable flag; the job stays in the scheduler, which is why startTask
        // below can still find it by name.
        post("/sys/task/job/disable", "name", disabled, "value", "1");
        taskManager.startTask(disabled, new HashMap<>());
        log = waitLog(disabled, l -> true);
        // Boom would fail, so SUCCESS with no log path shows a run was recorded while the executor
        // never ran.
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        assertThat(log.getLogPath()).isNull();
    }

    @Test
    void scheduledFiringVetoAndMisfire() throws Exception {
        // A start 3 s ahead, in the entity's date pattern, leaves time to add all four jobs before
        // any of them fires; Z prints a numeric offset such as +0800.
        String start = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").format(ZonedDateTime.now().plusSeconds(3));
        String fires = unique("fires");
        // Host '-' is the allowed-anywhere case, so this job serves as the control that fires
        // normally.
        long firesId = addJob(fires, "BEAN:EmptyTask", "schedule", "INTERVAL:1", "startTime", start, "hostname", "-");
        String host = unique("host");
        // The test host is not expected to be named elsewhere, so each scheduled firing of this
        // job is vetoed.
        long hostId = addJob(host, "BEAN:EmptyTask", "schedule", "INTERVAL:1", "startTime", start, "hostname", "elsewhere");
        String env = unique("env");
        // The test context's environment is default, so prod is vetoed.
        long envId = addJob(env, "BEAN:EmptyTask", "schedule", "INTERVAL:1", "startTime", start, "envName", "prod");
        String late = unique("late");
        long lateId = addJob(late, "CLASS:" + Sleep.class.getName(), "schedule", "INTERVAL:1", "startTime", start, "instruction", "NOW");

        SysTaskLog log = waitLog(fires, l -> true);
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        assertThat(log.getSchedule()).isEqualTo("INTERVAL:1");
        log = waitLog(host, l -> true);
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.ABNORMAL);
        assertThat(log.getRunRemarks()).isEqualTo("VETOED, Disallowed hostname");
        assertThat(waitLog(env, l -> true).getRunRemarks()).isEqualTo("VETOED, Disallowed environment");

        // a run by hand passes both checks
        taskManager.pause(host);
        taskManager.pause(env);
        post("/sys/task/job/run", "name", host, "param", "");
        post("/sys/task/job/run", "name", env, "param", "");
        waitLog(host, l -> l.getRunStatus() == TaskRunStatus.SUCCESS);
        waitLog(env, l -> l.getRunStatus() == TaskRunStatus.SUCCESS);

        // the sleeping job holds its trigger past the misfire threshold (1 s in the tests)
        log = waitLog(late, l -> "Misfire".equals(l.getRunRemarks()));
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.ABNORMAL);
        // Deletes all four jobs so their one-second triggers stop firing into later tests.
        post("/sys/task/job/del", "ids", firesId + "," + hostId + "," + envId + "," + lateId);
    }

    @Test
    void httpGetAndPostSendParametersHeadersCookiesAndSettings() throws Exception {
        String get = unique("get");
        // Param keys are split by prefix: _H_ becomes a request header, _C_ a cookie and _S_ an
        // executor setting such as user agent or read timeout, while the other keys become request
        // parameters.
        addJob(get, "GET:" + url("/ok?x=1"), "param", "{\"q\":\"a b\",\"_H_X-A\":\"h\",\"_C_sid\":\"c1\",\"_S_USER_AGENT\":\"agent\",\"_S_READ_TIMEOUT\":\"2000\"}");
        SysTaskLog log = run(get, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        assertThat(text(log)).isEqualTo("pong");
        // q is appended after the URL's own x=1 with form encoding, so the space becomes +.
        assertThat(requests).anyMatch(r -> r.startsWith("GET /ok?x=1&q=a+b body= X-A=h Cookie=sid=c1 UA=agent"));

        String post = unique("post");
        // _S_OUTPUT sends the response body to a file named by the run ID in that folder instead
        // of the log, so logPath stays null.
        addJob(post, "POST:" + url("/ok"), "param", "{\"q\":\"1\",\"_S_OUTPUT\":\"target/test-output\"}");
        log = run(post, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        assertThat(log.getLogPath()).isNull();
        assertThat(Files.readAllLines(Paths.get("target/test-output", log.getId()))).containsExactly("pong");
        // For POST, the params travel in the body as form data, not in the query string.
        assertThat(requests).anyMatch(r -> r.startsWith("POST /ok body=q=1 "));

        String failing = unique("fail");
        addJob(failing, "GET:" + url("/fail"));
        log = run(failing, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.FAILED);
        // A 500 answer fails the run, and the remark ends with the response's status line.
        assertThat(log.getRunRemarks()).endsWith("fail response code: HTTP/1.1 500 Internal Server Error");

        Map<String, Object> param = new HashMap<>();
        param.put("_S_CONN_TIMEOUT", "1500");
        // A null header value is kept as an empty value, and User-Agent is added after the custom
        // headers, which the exact order below checks.
        param.put("_H_Accept", null);
        // debugContext builds a context from a param map without the scheduler, so parse can be
        // tested on its own.
        HttpJobParam parsed = HttpJobParam.parse(ExecutorContext.debugContext(param));
        assertThat(parsed.connectTimeout).isEqualTo(1500);
        assertThat(parsed.headers).extracting(h -> h.getName() + "=" + h.getValue()).containsExactly("Accept=", "User-Agent=" + parsed.userAgent);
        param.put("_S_OTHER", "1");
        // An unknown _S_ key is rejected by name rather than ignored.
        assertThatThrownBy(() -> HttpJobParam.parse(ExecutorContext.debugContext(param))).hasMessage("Unknown param _S_OTHER");
    }

    @Test
    void builtInTasksAndTableReload() throws Exception {
        String empty = unique("empty");
        addJob(empty, "BEAN:EmptyTask");
        SysTaskLog log = run(empty, "");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        // EmptyTask writes nothing, so no log path is set.
        assertThat(log.getLogPath()).isNull();

        String random = unique("random");
        addJob(random, "BEAN:RandomStatusTask");
        // RandomStatusTask picks its own outcome, so any of the three statuses is accepted.
        assertThat(run(random, "").getRunStatus()).isIn(TaskRunStatus.SUCCESS, TaskRunStatus.ABNORMAL, TaskRunStatus.FAILED);

        String dropped = unique("dropped");
        long droppedId = addJob(dropped, "BEAN:EmptyTask");
        // Deleting through the service removes only the row and leaves the task in the scheduler;
        // storeOnly adds a row with no task, so TaskLoadTask has to bring the scheduler in line
        // with the table for both checks below to pass.
        jobService.deleteById(droppedId);
        SysTaskJob added = storeOnly(unique("added"), "BEAN:EmptyTask");
        String loader = unique("loader");
        addJob(loader, "BEAN:TaskLoadTask");
        assertThat(run(loader, "").getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        // One trigger time from now means the job has a trigger, and an empty list means it has
        // none.
        assertThat(taskManager.getTriggerTimes(added.getName(), 1, new Date())).hasSize(1);
        assertThat(taskManager.getTriggerTimes(dropped, 1, new Date())).isEmpty();
    }

    @Test
    void eventsReachApplicationListeners() throws Exception {
        String name = unique("events");
        long id = addJob(name, "BEAN:EmptyTask");
        SysTaskLog log = run(name, "{\"k\":\"v\"}");
        // Deleting after the run makes the job also produce a TaskDeleteEvent.
        post("/sys/task/job/del", "ids", String.valueOf(id));

        assertThat(events.list).anyMatch(e -> e instanceof TaskAddEvent && ((TaskAddEvent) e).getTask().getName().equals(name));
        // The started event carries the run ID and the param parsed from the JSON string, so k
        // maps to v.
        assertThat(events.list).anyMatch(e -> e instanceof TaskStartedEvent && ((TaskStartedEvent) e).getRunId().equals(log.getId())
                && "v".equals(((TaskStartedEvent) e).getParam().get("k")));
        assertThat(events.list).anyMatch(e -> e instanceof TaskFinishedEvent && ((TaskFinishedEvent) e).getRunId().equals(log.getId())
                && ((TaskFinishedEvent) e).getStatus() == TaskRunStatus.SUCCESS && ((TaskFinishedEvent) e).getEndTime() != null);
        assertThat(events.list).anyMatch(e -> e instanceof TaskDeleteEvent && ((TaskDeleteEvent) e).getName().equals(name));
    }

    @Test
    void debugContextLogsOnTaskDebugLogger(CapturedOutput output) throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("k", "v");
        // Building a debug context with an executor is expected to log each param as key: value
        // under the task.debug logger, which the captured stdout must show.
        ExecutorContext.debugContext(new TestPrintTask(), param);
        assertThat(output.getOut()).contains("task.debug", "k: v");
    }

    @Test
    void disableTriggerSettingKeepsJobsWithoutTriggers() throws Exception {
        String name = unique("notrigger");
        // With the disable-trigger setting on, the job is added without a trigger; the finally
        // restores 0 so other tests sharing the context still get triggers.
        taskConfig.setTaskDisableTrigger(1);
        try {
            addJob(name, "BEAN:EmptyTask", "schedule", "INTERVAL:5");
        } finally {
            taskConfig.setTaskDisableTrigger(0);
        }
        assertThat(taskManager.getTriggerTimes(name, 1, new Date())).isEmpty();
        // A run by hand still works for a job that has no trigger.
        assertThat(run(name, "").getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
    }
}
