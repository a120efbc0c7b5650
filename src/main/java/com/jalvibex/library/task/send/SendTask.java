package com.jalvibex.library.task.send;

import com.jalvibex.library.data.GenerationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * One send the SDK was asked for: it finds the reports to send, then starts their sending. The
 * sending waits for it before opening a session. The server can call all sends off.
 */
public class SendTask extends FutureTask<List<GenerationInfo>> {
    private static final List<SendTask> tasks = new ArrayList<>();

    public SendTask(Callable<List<GenerationInfo>> collect) {
        super(collect);
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).isDone()) {
                    tasks.remove(i);
                }
            }
            tasks.add(this);
        }
    }

    /**
     * The last send asked for, or null when none is or all were called off.
     */
    public static SendTask getLatest() {
        synchronized (tasks) {
            return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
        }
    }

    /**
     * Calls off every send not started yet; later sends go on.
     */
    public static void clearAll() {
        synchronized (tasks) {
            for (SendTask task : tasks) {
                task.cancel(false);
            }
            tasks.clear();
        }
    }
}
