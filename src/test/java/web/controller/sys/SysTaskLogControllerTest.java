/*
 * Checks where a finished run's log is kept and how the log endpoints serve it back. Depending on
 * taskConfig, a run logs to a file under the log path, to the store path, or to the database, and
 * view reads from whichever place the log path's prefix names. Tests change the shared taskConfig
 * and reset it in finally blocks so later tests see the default file storage again. The rest
 * covers view's answers for missing, unsupported and outside paths, the file writer on a bare file
 * name, and the log record endpoints.
 */
package web.controller.sys;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import system.entity.SysTaskLog;
import system.service.sys.SysTaskDetailService;
import system.task.TaskTestSupport;
import system.task.logger.TaskLoggerFileWriter;

class SysTaskLogControllerTest extends TaskTestSupport {

    @Autowired
    SysTaskDetailService detailService;

    /**
     * Passes down as given; with "1" the response carries an attachment header naming the id.
     */
    private MockHttpServletResponse view(String id, String down) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get("/sys/task/log/view").param("id", id).param("down", down))
                .andReturn().getResponse();
    }

    /**
     * Creates a TestPrintTask job under a fresh name and runs it with an empty param, returning
     * its log record.
     */
    private SysTaskLog runPrint() throws Exception {
        String name = unique("store");
        addJob(name, "BEAN:TestPrintTask");
        return run(name, "");
    }

    @Test
    void runLogIsKeptAsFileInStorageOrInDatabase() throws Exception {
        SysTaskLog file = runPrint();
        String id = file.getId();
        // Logs are sharded by the id's first two and next two characters, so an id starting ab12
        // lands at ab/12/<id>.log.
        String shard = id.substring(0, 2) + "/" + id.substring(2, 4) + "/" + id + ".log";
        assertThat(file.getLogPath()).isEqualTo("file://target/test-logs/task/" + shard);
        String text = view(id, "").getContentAsString();
        // Each stored line starts with an ISO timestamp with a numeric offset, then the BEGIN
        // marker and job name.
        assertThat(text).matches("(?s)\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4} \\*\\*\\* BEGIN: store.*");
        // the live buffer holds the same lines as the stored log
        StringBuilder buffer = new StringBuilder();
        get("/sys/task/job/log", "name", file.getName(), "lastIndex", "0").get("data")
                .forEach(line -> buffer.append(line.get("content").asText()));
        // The buffer and the stored file must match exactly, timestamps included.
        assertThat(buffer.toString()).isEqualTo(text);

        // A store path switches new logs to the storage prefix under that folder.
        taskConfig.setStorePath("target/test-store");
        try {
            SysTaskLog stored = runPrint();
            id = stored.getId();
            shard = id.substring(0, 2) + "/" + id.substring(2, 4) + "/" + id + ".log";
            assertThat(stored.getLogPath()).isEqualTo("storage://target/test-store/" + shard);
            // With a store path set, nothing is written under the log path.
            assertThat(Files.exists(Paths.get("target/test-logs/task/" + shard))).isFalse();
            assertThat(view(id, "").getContentAsString()).contains("*** BEGIN: " + stored.getName());
        } finally {
            taskConfig.setStorePath(null);
        }

        taskConfig.setStoreDb(1);
        SysTaskLog db;
        try {
            db = runPrint();
        } finally {
            taskConfig.setStoreDb(0);
        }
        assertThat(db.getLogPath()).isEqualTo("db://" + db.getId());
        assertThat(detailService.loadById(db.getId()).getDetail()).contains("*** BEGIN: " + db.getName());
        assertThat(view(db.getId(), "").getContentAsString()).contains("*** BEGIN: " + db.getName());
        detailService.deleteById(db.getId());
        // Once the detail row is deleted, view answers with a not-found message instead of
        // failing.
        assertThat(view(db.getId(), "").getContentAsString()).isEqualTo("Not found task " + db.getId() + " logs");
    }

    @Test
    void viewAnswersForMissingOrUnknownLogs() throws Exception {
        // A record added without a logPath has no log, so view answers "NoLog".
        String noLog = post("/sys/task/log/add", "name", "manual").get("data").asText();
        MockHttpServletResponse response = view(noLog, "1");
        assertThat(response.getContentAsString()).isEqualTo("NoLog");
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"" + noLog + ".log\"");

        String ftp = post("/sys/task/log/add", "name", "manual", "logPath", "ftp://host/x.log").get("data").asText();
        // The ftp scheme is not served, and the message quotes the path.
        assertThat(view(ftp, "").getContentAsString()).isEqualTo("Log path invalid, Not open ftp://host/x.log");
        // only files under log-path and store-path are read
        taskConfig.setStorePath("target/test-store");
        try {
            // pom.xml lies outside both the log path and the store path, so both prefixes are
            // refused.
            for (String outside : new String[] {"file://pom.xml", "storage://pom.xml"}) {
                String other = post("/sys/task/log/add", "name", "manual", "logPath", outside).get("data").asText();
                assertThat(view(other, "").getContentAsString()).isEqualTo("Log path invalid, Not open " + outside);
            }
        } finally {
            taskConfig.setStorePath(null);
        }
        assertThat(view("unknown-id", "").getContentAsString()).isEqualTo("Not found task unknown-id logs");
    }

    @Test
    void fileWriterTakesPathWithoutFolder() throws Exception {
        String name = unique("bare") + ".log";
        // The name has no folder part, so the file is written in the working directory and deleted
        // afterwards.
        TaskLoggerFileWriter writer = new TaskLoggerFileWriter(taskConfig, name);
        try {
            writer.info(null, "line", true);
            writer.close();
            assertThat(Files.readAllLines(Paths.get(name))).containsExactly("line");
        } finally {
            Files.deleteIfExists(Paths.get(name));
        }
    }

    @Test
    void addEditInfoListDelete() throws Exception {
        String name = unique("rec");
        String generated = post("/sys/task/log/add", "name", name, "runStatus", "SUCCESS", "runTimeStart", "2026-01-02T03:04:05+0000").get("data").asText();
        // A generated id is 32 lowercase hex characters.
        assertThat(generated).matches("[0-9a-f]{32}");
        String given = unique("id");
        assertThat(post("/sys/task/log/add", "id", given, "name", name, "runStatus", "FAILED").get("data").asText()).isEqualTo(given);

        assertThat(post("/sys/task/log/edit", "id", given, "runRemarks", "checked").get("data").asInt()).isEqualTo(1);
        JsonNode info = get("/sys/task/log/info", "id", given).get("data");
        assertThat(info.get("runRemarks").asText()).isEqualTo("checked");
        assertThat(info.get("runStatus").asText()).isEqualTo("FAILED");
        // runTimeStart comes back in the same format it was sent in.
        assertThat(get("/sys/task/log/info", "id", generated).get("data").get("runTimeStart").asText()).isEqualTo("2026-01-02T03:04:05+0000");

        JsonNode list = get("/sys/task/log/list", "name", name, "runStatus", "FAILED");
        assertThat(list.get("total").asInt()).isEqualTo(1);
        assertThat(list.get("data").get(0).get("id").asText()).isEqualTo(given);
        // total counts every match even when pageSize limits the page to one row.
        assertThat(get("/sys/task/log/list", "name", name, "pageSize", "1").get("total").asInt()).isEqualTo(2);

        // ids takes a comma-separated list, and data is the number of rows deleted.
        assertThat(post("/sys/task/log/del", "ids", generated + "," + given).get("data").asInt()).isEqualTo(2);
        assertThat(get("/sys/task/log/list", "name", name).get("data")).isEmpty();
        // Info on a deleted id returns a null data field rather than an error.
        assertThat(get("/sys/task/log/info", "id", given).get("data").isNull()).isTrue();
    }
}
