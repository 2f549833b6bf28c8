package system.task;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import web.Application;

@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class TaskStartTest {

    @Autowired
    TaskManager taskManager;

    @Test
    void storedJobIsLoadedAtStart() throws Exception {
        // test-data.sql puts "startup" into the table before the service starts
        Task task = null;
        for (int i = 0; i < 50 && task == null; i++) {
            task = taskManager.getTask("startup");
            Thread.sleep(100);
        }
        assertThat(task).isNotNull();
        assertThat(task.getNextTime()).isNotNull();
        assertThat(taskManager.getTriggerTimes("startup", 2, new java.util.Date())).hasSize(2);
    }
}
