package com.github.obmemex.schedule2.example;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.beans.schedule.TaskInfo;
import com.github.obmemex.schedule2.beans.task.TaskOriginalInfo;
import com.github.obmemex.schedule2.job.ThreadJob;
import com.github.obmemex.schedule2.tools.MessageManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Does what a scheduler host does, and no more: it reads a task file, hands the library an
 * in-memory TaskInfoService and performs the runs the file lists, in order.
 * Usage: ExampleHost <task file> [settings file]. Settings (database host, port, user, password)
 * fill ${NAME} in the task file; an environment variable of the same name wins.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        ExampleTaskInfoService service = load(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "example/settings.properties"));
        List<String> runIds = new ArrayList<>();
        for (Object item : service.runs()) {
            JSONObject runJson = (JSONObject) item;
            Integer retry = runJson.getInteger("retry");
            String runId = run(service, runJson.getString("task"), runJson.getString("type"),
                    JobState.valueOf(runJson.getString("state")), retry == null ? "" : runIds.get(retry - 1));
            runIds.add(runId);
            ExampleTaskInfoService.Run run = service.run(runId);
            System.out.println("run " + runId + " task " + run.taskId + " state " + run.state + " message " + run.message);
            System.out.println(run.logText);
        }
        MessageManager.done();
    }

    public static ExampleTaskInfoService load(Path taskFile, Path settingsFile) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile.toFile())) {
            settings.load(in);
        }
        String text = Files.readString(taskFile);
        for (String name : settings.stringPropertyNames()) {
            String value = System.getenv(name) == null ? settings.getProperty(name) : System.getenv(name);
            text = text.replace("${" + name + "}", value);
        }
        // run ids start at 1 in every process, so each process logs into a folder of its own
        Path logs = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "task-logs");
        return new ExampleTaskInfoService(JSONObject.parseObject(text), logs.toAbsolutePath().toString());
    }

    /**
     * One run as a host starts it: the run is created, queued under the task's key and waited for.
     * reloadRunId names the failed run a LAST_FAIL run retries.
     */
    public static String run(ExampleTaskInfoService service, String taskId, String type, JobState jobState, String reloadRunId) throws InterruptedException {
        TaskOriginalInfo originalInfo = service.taskOriginalInfo(taskId, null, null);
        TaskInfo taskInfo = service.createTaskInfo(originalInfo, type, jobState, reloadRunId);
        CountDownLatch latch = new CountDownLatch(1);
        ThreadJob job = new ThreadJob(taskInfo, latch, service);
        MessageManager.addNew(originalInfo.taskKey(), taskInfo.getId(), job, originalInfo.getName(), originalInfo);
        latch.await();
        return taskInfo.getId();
    }
}
