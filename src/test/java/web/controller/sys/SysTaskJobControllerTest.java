/*
 * Drives the task job endpoints through MockMvc and checks what each request does to the stored
 * job row and to the live scheduler. Each test makes its own job under a name from unique, so
 * tests do not meet each other's rows. Results come from the JSON body's data, code and msg
 * fields, or from jobService and taskManager directly. Loading and running happen asynchronously,
 * so tests that need a loaded or running task poll with short sleeps before asserting.
 */
package web.controller.sys;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import system.entity.SysTaskJob;
import system.entity.SysTaskLog;
import system.task.TaskTestSupport;
import system.task.defined.TaskRunStatus;
import system.task.defined.TaskStatus;

class SysTaskJobControllerTest extends TaskTestSupport {

    @Test
    void storedJobIsLoadedAtStart() throws Exception {
        // test-data.sql puts "startup" into the table before the service starts
        for (int i = 0; i < 50 && taskManager.getTask("startup") == null; i++) {
            Thread.sleep(100);
        }
        // The loop above polls up to 50 times at 100 ms, about five seconds in all; if the task
        // never loads, getTask still returns null here and the call on it throws.
        assertThat(taskManager.getTask("startup").getNextTime()).isNotNull();
    }

    @Test
    void addListTimesAndDelete() throws Exception {
        String name = unique("add");
        // After the name and actuator, the addJob arguments read as parameter name and value
        // pairs, so this job gets a 30 second interval and a JSON param.
        long id = addJob(name, "BEAN:EmptyTask", "schedule", "INTERVAL:30", "param", "{\"a\":1}");
        assertThat(jobService.loadById(id).getName()).isEqualTo(name);

        JsonNode row = get("/sys/task/job/list", "name", name).get("data").get(0);
        assertThat(row.get("runStatus").asText()).isEqualTo("READY");
        assertThat(row.get("nextTime").isNull()).isFalse();

        // A fixed afterTime far ahead makes the three computed fire times independent of the
        // current clock.
        JsonNode times = get("/sys/task/job/times", "name", name, "size", "3", "afterTime", "2030-01-01T00:00:00+0000").get("data");
        assertThat(times).hasSize(3);
        // Consecutive fire times differ by exactly the 30 seconds of INTERVAL:30, measured in
        // epoch seconds so the zone offset in the text does not matter.
        assertThat(ZonedDateTime.parse(times.get(2).asText()).toEpochSecond() - ZonedDateTime.parse(times.get(1).asText()).toEpochSecond()).isEqualTo(30);

        post("/sys/task/job/del", "ids", String.valueOf(id));
        // Deletion removes the row, the trigger (times turns empty) and the list entry alike.
        assertThat(jobService.loadById(id)).isNull();
        assertThat(get("/sys/task/job/times", "name", name).get("data")).isEmpty();
        assertThat(get("/sys/task/job/list", "name", name).get("data")).isEmpty();
    }

    @Test
    void invalidScheduleAndUnknownIdAreRefused() throws Exception {
        // A zero interval and an unparsable cron expression are both rejected with HTTP 400, and
        // the message quotes the raw schedule string.
        for (String schedule : new String[] {"INTERVAL:0", "CRON:nonsense"}) {
            MvcResult result = mvc.perform(MockMvcRequestBuilders.post("/sys/task/job/add").param("name", unique("bad"))
                    .param("actuator", "BEAN:EmptyTask").param("schedule", schedule)).andReturn();
            assertThat(result.getResponse().getStatus()).isEqualTo(400);
            assertThat(result.getResolvedException()).hasMessage("Request parameter " + schedule + " invalid");
        }
        // A negative id cannot match a stored job, so info resolves to a not-found exception
        // naming that id.
        MvcResult result = mvc.perform(MockMvcRequestBuilders.get("/sys/task/job/info").param("id", "-5")).andReturn();
        assertThat(result.getResolvedException()).hasMessage("Not found task -5");
    }

    @Test
    void editReloadsScheduleAndInfoShowsRunState() throws Exception {
        String name = unique("edit");
        long id = addJob(name, "BEAN:EmptyTask", "schedule", "INTERVAL:30");
        // A data value of 1 marks a successful edit, and the new schedule replaces the interval
        // trigger.
        assertThat(post("/sys/task/job/edit", "id", String.valueOf(id), "schedule", "CRON:0 0 3 * * ?").get("data").asInt()).isEqualTo(1);

        String time = get("/sys/task/job/times", "name", name, "size", "1").get("data").get(0).asText();
        // The cron fields are seconds, minutes, hours, so "0 0 3 * * ?" fires at 03:00; the check
        // converts to the JVM default zone, where that hour is expected.
        assertThat(ZonedDateTime.parse(time).withZoneSameInstant(ZoneOffset.systemDefault()).getHour()).isEqualTo(3);
        JsonNode info = get("/sys/task/job/info", "id", String.valueOf(id)).get("data");
        assertThat(info.get("schedule").asText()).isEqualTo("CRON:0 0 3 * * ?");
        assertThat(info.get("runStatus").asText()).isEqualTo("READY");
        assertThat(info.get("loadTime").isNull()).isFalse();
    }

    @Test
    void runningJobRefusesEditAndStops() throws Exception {
        String name = unique("wait");
        long id = addJob(name, "BEAN:WaitTask");
        post("/sys/task/job/run", "name", name, "param", "");
        // Waits up to about five seconds for WaitTask to be reported running before trying the
        // edit.
        for (int i = 0; i < 50 && !taskManager.isRunning(name); i++) {
            Thread.sleep(100);
        }
        JsonNode refused = post("/sys/task/job/edit", "id", String.valueOf(id), "schedule", "INTERVAL:5");
        // A refused edit is answered in the body as code 1 with a message, not as an HTTP error.
        assertThat(refused.get("code").asInt()).isEqualTo(1);
        assertThat(refused.get("msg").asText()).contains("task is running, not allow edit");

        assertThat(post("/sys/task/job/stop", "name", name).get("data").asInt()).isEqualTo(1);
        // A predicate that accepts every log takes the first one found for this name.
        SysTaskLog log = waitLog(name, l -> true);
        // A stopped run is recorded as FAILED with the remark "Task stop" and still gets an end
        // time.
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.FAILED);
        assertThat(log.getRunRemarks()).isEqualTo("Task stop");
        assertThat(log.getRunTimeEnd()).isNotNull();
    }

    @Test
    void listShowsJobTheSchedulerDoesNotKnowAsFailed() throws Exception {
        // storeOnly writes the row without registering it with the scheduler, so list cannot find
        // a live task for it.
        SysTaskJob job = storeOnly(unique("unloaded"), "BEAN:EmptyTask");
        JsonNode row = get("/sys/task/job/list", "name", job.getName(), "status", "ENABLED").get("data").get(0);
        assertThat(row.get("runStatus").asText()).isEqualTo("FAILED");
        // The remark quotes INTERVAL:60, the schedule stored with this job, since the scheduler
        // never loaded it.
        assertThat(row.get("runRemarks").asText()).isEqualTo("Wait load task or INTERVAL:60 invalid");

        // and such a job may not be run here
        assertThat(post("/sys/task/job/run", "name", job.getName(), "param", "").get("msg").asText())
                .startsWith("Task not run on this scheduler");
        // The message starts with the name prefix passed to unique, which is why startsWith
        // matches.
        assertThat(post("/sys/task/job/run", "name", unique("none"), "param", "").get("msg").asText())
                .startsWith("Not found task none");
    }

    @Test
    void disableRemovesTriggerAndRefusesRunEnableRebuildsIt() throws Exception {
        String name = unique("dis");
        long id = addJob(name, "BEAN:EmptyTask", "schedule", "INTERVAL:30");

        // A value of 1 disables and 0 enables, both reported through data.
        assertThat(post("/sys/task/job/disable", "name", name, "value", "1").get("data").asInt()).isEqualTo(1);
        assertThat(jobService.loadById(id).getStatus()).isEqualTo(TaskStatus.DISABLED);
        // A disabled job has no trigger, so there are no upcoming times.
        assertThat(get("/sys/task/job/times", "name", name).get("data")).isEmpty();
        assertThat(post("/sys/task/job/run", "name", name, "param", "").get("msg").asText())
                .isEqualTo("not allowed run because task has disabled");

        post("/sys/task/job/disable", "name", name, "value", "0");
        assertThat(jobService.loadById(id).getStatus()).isEqualTo(TaskStatus.ENABLED);
        // Enabling rebuilds the trigger, so two upcoming times are available again.
        assertThat(get("/sys/task/job/times", "name", name, "size", "2").get("data")).hasSize(2);

        // An unknown name is answered in msg rather than as an exception.
        assertThat(post("/sys/task/job/disable", "name", unique("none"), "value", "1").get("msg").asText()).isEqualTo("task not found");
    }

    @Test
    void runMergesParamsAndLogServesNewLines() throws Exception {
        String name = unique("print");
        addJob(name, "BEAN:TestPrintTask", "param", "{\"a\":1}");
        SysTaskLog log = run(name, "{\"b\":\"two\"}");
        assertThat(log.getRunStatus()).isEqualTo(TaskRunStatus.SUCCESS);
        // The run's param is merged over the stored one: {"a":1} plus {"b":"two"} gives
        // {"a":1,"b":"two"}.
        assertThat(log.getParam()).isEqualTo("{\"a\":1,\"b\":\"two\"}");

        // lastIndex 0 reads the live buffer from its start; each line carries content, index and
        // runId.
        JsonNode lines = get("/sys/task/job/log", "name", name, "lastIndex", "0").get("data");
        StringBuilder text = new StringBuilder();
        lines.forEach(line -> text.append(line.get("content").asText()));
        assertThat(text).contains("*** BEGIN: " + name, "a: 1", "b: two", "*** END: " + name);
        assertThat(lines.get(0).get("runId").asText()).isEqualTo(log.getId());

        String last = lines.get(lines.size() - 1).get("index").asText();
        // Asking after the last line's index returns nothing, since the finished run writes no
        // more lines.
        assertThat(get("/sys/task/job/log", "name", name, "lastIndex", last).get("data")).isEmpty();
    }
}
