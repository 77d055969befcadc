// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.message;

import com.github.obmemex.core.exception.SysException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Queues of data under keys, run on one pool of daemon threads. The items of one key run one after
 * another, in the order they came; different keys run side by side. An item goes to the runner
 * registered for its id (addNew), or to the key's own runner (addGroup, add).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CommonMessageService {

    private static final Logger logger = LoggerFactory.getLogger(CommonMessageService.class);

    private final int threads;
    private final ExecutorService pool;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private boolean ended;

    private static class Group {
        String name;
        DataRunner runner;
        final Map<String, DataRunner> runners = new HashMap<>();
        final Deque<MessageBean> queue = new ArrayDeque<>();
        MessageBean current;
        boolean stopped;
    }

    public CommonMessageService(int threads) {
        this.threads = threads;
        AtomicInteger count = new AtomicInteger();
        // Daemon threads, so that a program using the service still ends by itself.
        this.pool = Executors.newFixedThreadPool(threads, r -> {
            Thread thread = new Thread(r, "message-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Sets the runner and name of key for the data of add. size is not used here (callers pass 0).
     */
    public synchronized void addGroup(String key, DataRunner dataRunner, String name, int size) {
        Group group = group(key);
        group.runner = dataRunner;
        group.name = name;
    }

    public synchronized void add(String key, Object data) {
        Group group = groups.get(key);
        if (group == null || group.runner == null) {
            throw new SysException("no runner for " + key);
        }
        offer(key, group, new MessageBean(key, null, group.name, data));
    }

    /**
     * Registers dataRunner under key and id and queues data for it. The registration ends when
     * that data has run. size is not used here (callers pass 0).
     */
    public synchronized void addNew(String key, String id, DataRunner dataRunner, String name, int size, Object data) {
        Group group = group(key);
        group.runners.put(id, dataRunner);
        offer(key, group, new MessageBean(key, id, name, data));
    }

    /**
     * Pauses key: what runs now finishes, what waits stays until start(key).
     */
    public synchronized void stop(String key) {
        group(key).stopped = true;
    }

    public synchronized void start(String key) {
        Group group = group(key);
        group.stopped = false;
        schedule(key, group);
    }

    /**
     * Drops what waits under key; what runs now finishes.
     */
    public synchronized void clear(String key) {
        Group group = groups.get(key);
        if (group != null) {
            drop(group, bean -> true);
        }
    }

    /**
     * Drops the runner registered under key and id, and its waiting data.
     */
    public synchronized void remove(String key, String id) {
        Group group = groups.get(key);
        if (group != null) {
            drop(group, bean -> id.equals(bean.getId()));
            group.runners.remove(id);
        }
    }

    /**
     * Drops key with its runners and waiting data; what runs now finishes.
     */
    public synchronized void removeGroup(String key) {
        Group group = groups.get(key);
        if (group != null) {
            group.queue.clear();
            group.runners.clear();
            group.runner = null;
            group.stopped = false;
            dropIfIdle(key, group);
        }
    }

    public synchronized DataRunner runnerTask(String key, String id) {
        Group group = groups.get(key);
        return group == null ? null : group.runners.get(id);
    }

    public synchronized List<MessageBean> dataQueues(String key) {
        Group group = groups.get(key);
        return group == null ? new ArrayList<>() : new ArrayList<>(group.queue);
    }

    public synchronized MessagePoolsInfo messageInfo() {
        Map<String, Integer> waiting = new LinkedHashMap<>();
        Set<String> running = new HashSet<>();
        Set<String> stopped = new HashSet<>();
        for (Map.Entry<String, Group> entry : groups.entrySet()) {
            Group group = entry.getValue();
            waiting.put(entry.getKey(), group.queue.size());
            if (group.current != null) {
                running.add(entry.getKey());
            }
            if (group.stopped) {
                stopped.add(entry.getKey());
            }
        }
        return new MessagePoolsInfo(threads, waiting, running, stopped);
    }

    /**
     * Shuts the service down: what runs now finishes, nothing else starts, and add is refused.
     */
    public synchronized void end() {
        ended = true;
        pool.shutdown();
    }

    private Group group(String key) {
        return groups.computeIfAbsent(key, k -> new Group());
    }

    private void offer(String key, Group group, MessageBean bean) {
        if (ended) {
            throw new SysException("message service ended");
        }
        group.queue.add(bean);
        schedule(key, group);
    }

    private void drop(Group group, Predicate<MessageBean> which) {
        group.queue.removeIf(bean -> {
            if (!which.test(bean)) {
                return false;
            }
            if (bean.getId() != null && (group.current == null || !bean.getId().equals(group.current.getId()))) {
                group.runners.remove(bean.getId());
            }
            return true;
        });
    }

    // A key with nothing registered, waiting or running, and not stopped, is forgotten.
    private void dropIfIdle(String key, Group group) {
        if (group.current == null && group.queue.isEmpty() && group.runner == null
                && group.runners.isEmpty() && !group.stopped && groups.get(key) == group) {
            groups.remove(key);
        }
    }

    // Called holding the lock: hands the key's next item to the pool unless one of it runs now.
    private void schedule(String key, Group group) {
        if (ended || group.stopped || group.current != null || group.queue.isEmpty()) {
            return;
        }
        MessageBean bean = group.queue.poll();
        DataRunner runner = bean.getId() == null ? group.runner : group.runners.get(bean.getId());
        group.current = bean;
        pool.execute(() -> run(key, group, bean, runner));
    }

    private void run(String key, Group group, MessageBean bean, DataRunner runner) {
        try {
            runner.execute(bean.getData());
        } catch (Exception e) {
            logger.error("{} {} failed", key, bean.getName(), e);
        } finally {
            synchronized (this) {
                group.current = null;
                String id = bean.getId();
                if (id != null && group.queue.stream().noneMatch(b -> id.equals(b.getId()))) {
                    group.runners.remove(id);
                }
                schedule(key, group);
                dropIfIdle(key, group);
            }
        }
    }
}
