/*
 * Base for the task tests that wires the job and log services, the TaskManager, the task settings
 * and an event recorder from the application context. Its helpers call the job API through MockMvc
 * and parse the JSON answer, add enabled jobs, start runs by hand, and poll the run table until a
 * matching record appears. A test usually calls addJob, then run or waitLog, and then checks the
 * returned record.
 */
package system.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import system.entity.SysTaskJob;
import system.entity.SysTaskLog;
import system.service.sys.SysTaskJobService;
import system.service.sys.SysTaskLogService;
import system.task.config.TaskConfig;
import system.task.defined.TaskStatus;
import web.Application;

/**
 * One Spring context (one Quartz scheduler) for every test class: they all extend this.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
public abstract class TaskTestSupport {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected TaskManager taskManager;
    @Autowired
    protected SysTaskJobService jobService;
    @Autowired
    protected SysTaskLogService logService;
    @Autowired
    protected TaskConfig taskConfig;
    @Autowired
    protected Events events;

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Every application event of the Task* kinds, from whatever thread. */
    @Component
    public static class Events implements ApplicationListener<ApplicationEvent> {
        /**
         * A CopyOnWriteArrayList, so events added from scheduler threads can be read safely while
         * tests iterate over it.
         */
        public final List<ApplicationEvent> list = new CopyOnWriteArrayList<>();

        @Override
        public void onApplicationEvent(ApplicationEvent event) {
            // Keeps only events whose class sits in system.task.events; this listener also
            // receives every other Spring event.
            if (event.getClass().getPackage().getName().equals("system.task.events")) {
                list.add(event);
            }
        }
    }

    protected static String unique(String prefix) {
        // The nanoTime suffix keeps names distinct between tests in one JVM, so one test's records
        // never match another test's name.
        return prefix + System.nanoTime();
    }

    protected JsonNode call(MockHttpServletRequestBuilder request, String... params) throws Exception {
        // params must be name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // The body is parsed as JSON whatever the HTTP status is, so a non-JSON answer throws
        // here.
        return JSON.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    protected JsonNode post(String url, String... params) throws Exception {
        return call(MockMvcRequestBuilders.post(url), params);
    }

    protected JsonNode get(String url, String... params) throws Exception {
        return call(MockMvcRequestBuilders.get(url), params);
    }

    /** Adds an ENABLED job through the API; more holds further field/value pairs. */
    protected long addJob(String name, String actuator, String... more) throws Exception {
        // The six fixed entries come first, so a field in more that repeats name, actuator or
        // status adds a second value for that parameter.
        String[] params = new String[6 + more.length];
        String[] head = {"name", name, "actuator", actuator, "status", "ENABLED"};
        System.arraycopy(head, 0, params, 0, 6);
        System.arraycopy(more, 0, params, 6, more.length);
        // The add endpoint returns the new job's id in its data field.
        return post("/sys/task/job/add", params).get("data").asLong();
    }

    protected SysTaskLog run(String name, String param) throws Exception {
        // The run endpoint only starts the run, so the record is awaited afterwards and the first
        // record with the name is taken.
        post("/sys/task/job/run", "name", name, "param", param);
        return waitLog(name, log -> true);
    }

    /** Waits up to 15 s for a run record of the job that matches. */
    protected SysTaskLog waitLog(String name, Predicate<SysTaskLog> match) throws InterruptedException {
        SysTaskLog query = new SysTaskLog();
        query.setName(name);
        // 150 tries with a 100 ms sleep after each gives the 15 s limit.
        for (int i = 0; i < 150; i++) {
            // Reloads every record of the job on each try, so a predicate can wait for a later
            // record than the first one.
            Optional<SysTaskLog> found = logService.load(query).stream().filter(match).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such run record for " + name);
    }

    /** Stores a job row only, as if written straight into the table. */
    protected SysTaskJob storeOnly(String name, String actuator) {
        SysTaskJob job = new SysTaskJob();
        job.setName(name);
        job.setActuator(actuator);
        // A 60-second interval means a trigger built from this row fires at most once a minute.
        job.setSchedule("INTERVAL:60");
        job.setStatus(TaskStatus.ENABLED);
        // Goes straight to the service, so the scheduler is not told; only a table reload turns
        // this row into a task.
        jobService.add(job);
        return job;
    }
}
