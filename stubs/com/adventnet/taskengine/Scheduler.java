// Stands in for the platform's task engine: runs each Task of the schedule file (tasks.properties on the
// classpath, or the file of the setting sdp.tasks.file) every interval, and single runs on demand.
// The file names each task by three keys:
//   <name>.class = the Task class; <name>.interval = seconds between runs (0 or none: on demand only);
//   <name>.delay = seconds before the first run (default the interval); <name>.schedule = SCHEDULE_NAME
//   of the Task_Input rows the task runs for (optional; * stands for any end). All <name>.* keys reach the TaskContext.
// A task that names a schedule runs once for each of its Task_Input rows that is not turned off (ADMIN_STATUS 4),
// given that row's SCHEDULE_ID; the row keeps EXECUTION_STATUS (RUNNING while it runs), EXECUTION_START_TIME and
// the next SCHEDULE_TIME.
// A class that can't be loaded is logged and skipped.
package com.adventnet.taskengine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler instance;

    private final Properties tasks;
    private final Set<String> scheduled = new TreeSet<>();
    private final Map<String, ScheduledExecutorService> pools = new ConcurrentHashMap<>();
    private final ScheduledExecutorService periodic;
    private final Map<Task, String> running = new ConcurrentHashMap<>();

    private Scheduler(Properties tasks) {
        this.tasks = tasks;
        this.periodic = Executors.newScheduledThreadPool(Integer.getInteger("sdp.taskengine.threads", 4), Scheduler::daemon);
    }

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            Properties props = new Properties();
            String file = System.getProperty("sdp.tasks.file");
            try (InputStream in = file != null ? new FileInputStream(file) : Scheduler.class.getResourceAsStream("/tasks.properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not read the task schedule", e);
            }
            instance = new Scheduler(props);
        }
        return instance;
    }

    /** Schedules every task of the file that has an interval; the start calls this once. */
    public static synchronized Scheduler start() {
        Scheduler scheduler = getInstance();
        for (String name : scheduler.taskNames()) {
            long interval = Long.parseLong(scheduler.tasks.getProperty(name + ".interval", "0").trim());
            if (interval <= 0 || scheduler.scheduled.contains(name)) {
                continue;
            }
            try {
                Class.forName(scheduler.getTaskClassName(name), false, Scheduler.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.log(Level.WARNING, "Task class of {0} not found; not scheduled", name);
                continue;
            }
            long delay = Long.parseLong(scheduler.tasks.getProperty(name + ".delay", String.valueOf(interval)).trim());
            scheduler.periodic.scheduleWithFixedDelay(() -> scheduler.runScheduled(name), delay, interval, TimeUnit.SECONDS);
            scheduler.scheduled.add(name);
            LOGGER.log(Level.INFO, "Task {0} scheduled every {1} s", new Object[]{name, interval});
        }
        return scheduler;
    }

    /** The names of the tasks that start() has scheduled. */
    public Set<String> getScheduledTasks() {
        return new TreeSet<>(scheduled);
    }

    /** The class of a task or template of the file, or null when the file has none of that name. */
    public String getTaskClassName(String name) {
        String className = tasks.getProperty(name + ".class");
        return className == null ? null : className.trim();
    }

    /** Runs the task of that name now, in the calling thread, as its schedule runs it. */
    public void runNow(String name) {
        runScheduled(name);
    }

    private void runScheduled(String name) {
        String schedule = tasks.getProperty(name + ".schedule");
        if (schedule == null) {
            run(name, null, null, null, null);
            return;
        }
        try {
            DataObject inputs = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_NAME"), schedule.trim(), QueryConstants.LIKE));
            for (Row input : inputs.getRowsAsStream("Task_Input").toArray(Row[]::new)) {
                if (!Integer.valueOf(4).equals(input.get("ADMIN_STATUS"))) {
                    mark(inputs, input, "RUNNING", System.currentTimeMillis());
                    boolean done = run(name, null, input.getLong("SCHEDULE_ID"), null, null);
                    long interval = Long.parseLong(tasks.getProperty(name + ".interval", "0").trim());
                    mark(inputs, input, done ? "COMPLETED" : "FAILED", System.currentTimeMillis() + interval * 1000);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule " + schedule + " of task " + name + " could not be read", e);
        }
    }

    /** Keeps the state of a Task_Input row: RUNNING with the start time, else the outcome with the next run's time. */
    private static void mark(DataObject inputs, Row input, String status, long time) throws Exception {
        input.set("EXECUTION_STATUS", status);
        input.set("RUNNING".equals(status) ? "EXECUTION_START_TIME" : "SCHEDULE_TIME", new Timestamp(time));
        inputs.updateRow(input);
        DataAccess.update(inputs);
    }

    /**
     * Runs the task class once after delay milliseconds on the named pool (one thread a pool, in order), counted from the
     * commit of the caller's transaction when one runs.
     * scheduleID and taskInputDO may be null; retries is how often a failed run is run again (-1: never).
     */
    public void forceExecuteTask(String className, long delay, Long scheduleID, DataObject taskInputDO, Integer retries, Object userObject, String poolName) {
        String name = className;
        for (String taskName : taskNames()) {
            if (className != null && className.equals(getTaskClassName(taskName))) {
                name = taskName;
                break;
            }
        }
        final String taskName = name;
        final int tries = 1 + Math.max(0, retries == null ? 0 : retries);
        ScheduledExecutorService pool = pools.computeIfAbsent(poolName == null ? "Default" : poolName, p -> Executors.newSingleThreadScheduledExecutor(Scheduler::daemon));
        // a run asked for inside a transaction is due once it commits (a rollback drops it)
        RelationalAPI.getInstance().afterCommit(() -> pool.schedule(() -> {
            for (int i = 0; i < tries && !run(taskName, className, scheduleID, taskInputDO, userObject); i++) {
                LOGGER.log(Level.INFO, "Task {0} failed (run {1} of {2})", new Object[]{taskName, i + 1, tries});
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    /** Stops the engine: no new runs, and each task that is running is asked to stop. The next getInstance starts afresh. */
    public void shutdown() {
        synchronized (Scheduler.class) {
            if (instance == this) {
                instance = null;
            }
        }
        periodic.shutdown();
        pools.values().forEach(ScheduledExecutorService::shutdown);
        running.forEach((task, name) -> {
            try {
                task.stopTask();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Task " + name + " did not stop", e);
            }
        });
    }

    private boolean run(String name, String className, Long scheduleID, DataObject taskInputDO, Object userObject) {
        Task task = loadTask(className != null ? className : getTaskClassName(name));
        if (task == null) {
            return true;
        }
        running.put(task, name);
        try {
            task.executeTask(new TaskContext(scheduleID, taskInputDO, userObject));
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + name + " failed", e);
            return false;
        } finally {
            running.remove(task);
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "TaskEngine");
        thread.setDaemon(true);
        return thread;
    }

    private Task loadTask(String className) {
        if (className == null) {
            LOGGER.log(Level.WARNING, "No task class given; nothing run");
            return null;
        }
        try {
            return (Task) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.log(Level.WARNING, "Task class {0} not found; skipped", className);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task class " + className + " could not be made", e);
        }
        return null;
    }

    private Set<String> taskNames() {
        Set<String> names = new TreeSet<>();
        for (String key : tasks.stringPropertyNames()) {
            if (key.endsWith(".class")) {
                names.add(key.substring(0, key.length() - ".class".length()));
            }
        }
        return names;
    }
}
