/*
 * Runs an external program as a task and passes the task parameters as command-line options.
 * Standard output is copied to the task log as normal lines and standard error as error lines. A
 * nonzero exit code or a timeout fails the task.
 */
package system.task.quartz;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import system.task.ExecutorContext;
import system.task.TaskExecutor;
import system.task.TaskLogger;
import system.task.errors.TaskException;
import system.task.utils.TaskUtil;

/**
 * EXEC调用实现类
 *
 */
public class ExecJob implements TaskExecutor {

    private final String path;

    public ExecJob(String path) {
        this.path = path;
    }

    @Override
    public void run(ExecutorContext context) throws Exception {
        Map<String, Object> param = context.getParam();
        TaskLogger logger = context.getLogger();
        Process process;
        if (param.size() == 0) {
            // With no parameters the path goes to the single-string exec, which splits it on
            // whitespace, so the path may carry its own arguments.
            process = Runtime.getRuntime().exec(this.path);
        } else {
            List<String> list = new ArrayList<>();
            // Here the path is one argument and is not split; each parameter becomes one option in
            // the map's key order, e.g. {a=null, b=3} gives [path, --a, --b=3].
            list.add(this.path);
            for (String k : param.keySet()) {
                Object v = param.get(k);
                if (v == null) {
                    list.add("--" + k);
                } else if ("".equals(v)) {
                    list.add("--" + k + "=");
                } else {
                    list.add("--" + k + "=" + String.valueOf(v));
                }
            }
            process = Runtime.getRuntime().exec(list.toArray(new String[0]));
        }

        // Stdout is drained on its own thread while stderr is read here, so a child that fills
        // either pipe first cannot block the other.
        FutureTask<Void> output = new FutureTask<>(() -> {
            try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {
                String line;
                while ((line = inputReader.readLine()) != null) {
                    logger.writeln(line);
                }
            }
            return null;
        });
        TaskUtil.startDaemonThread(output);

        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));) {
            String line;
            while ((line = errorReader.readLine()) != null) {
                logger.error(line);
            }
        }
        // Waits until stdout has been fully read, so all output is logged before the exit code is
        // checked; an error in the reader thread surfaces here as an ExecutionException.
        output.get();

        // A nonzero exit fails the task; a process that does not end within 60 seconds is
        // destroyed and fails it too.
        if (process.waitFor(60, TimeUnit.SECONDS)) {
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                throw new TaskException("Task run error, exit code: " + exitCode);
            }
        } else {
            process.destroyForcibly();
            throw new TaskException("Task run timeout, process destroyed");
        }
    }
}
