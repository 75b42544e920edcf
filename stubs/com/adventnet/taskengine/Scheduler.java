// Stands in for the platform's task engine: runs each Task of the schedule file (tasks.properties on the
// classpath, or the file of the setting sdp.tasks.file) every interval, and single runs on demand.
// The file names each task by three keys:
//   <name>.class = the Task class; <name>.interval = seconds between runs (0 or none: on demand only);
//   <name>.delay = seconds before the first run (default the interval); <name>.schedule = SCHEDULE_NAME
//   of the Schedule row whose SCHEDULE_ID the task reads (optional). All <name>.* keys reach the TaskContext.
// A class that can't be loaded is logged and skipped.
package com.adventnet.taskengine;

import java.io.FileInputStream;
import java.io.InputStream;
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

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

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
            scheduler.periodic.scheduleWithFixedDelay(() -> scheduler.run(name, null, null, null, 0), delay, interval, TimeUnit.SECONDS);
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

    /** Runs the task of that name once, now, in the calling thread; its failure is thrown. */
    public void runOnce(String name, Object userObject) throws TaskExecutionException {
        Task task = loadTask(getTaskClassName(name));
        if (task == null) {
            throw new TaskExecutionException("No task class for " + name);
        }
        task.executeTask(context(name, null, null, userObject));
    }

    /**
     * Runs the task class once after delay milliseconds on the named pool (one thread a pool, in order).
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
        pool.schedule(() -> {
            for (int i = 0; i < tries && !run(taskName, className, scheduleID, taskInputDO, userObject); i++) {
                LOGGER.log(Level.INFO, "Task {0} failed (run {1} of {2})", new Object[]{taskName, i + 1, tries});
            }
        }, delay, TimeUnit.MILLISECONDS);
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
            task.executeTask(context(name, scheduleID, taskInputDO, userObject));
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + name + " failed", e);
            return false;
        } finally {
            running.remove(task);
        }
    }

    private TaskContext context(String name, Long scheduleID, DataObject taskInputDO, Object userObject) {
        Properties props = new Properties();
        for (String key : tasks.stringPropertyNames()) {
            if (key.startsWith(name + ".")) {
                props.setProperty(key.substring(name.length() + 1), tasks.getProperty(key).trim());
            }
        }
        if (scheduleID == null && props.getProperty("schedule") != null) {
            scheduleID = scheduleId(props.getProperty("schedule"));
        }
        return new TaskContext(name, props, scheduleID, taskInputDO, userObject);
    }

    private Long scheduleId(String scheduleName) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
            sq.addSelectColumn(Column.getColumn("Schedule", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
            DataObject dobj = DataAccess.get(sq);
            return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Schedule", "SCHEDULE_ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No schedule " + scheduleName, e);
            return null;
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
