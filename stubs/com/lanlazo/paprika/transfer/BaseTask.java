/*
 * Stand-in for the transfer engine's task base (com.lanlazo.paprika.transfer), which no registry
 * serves. A task runs on its own thread and reports through OnTaskListener.onNotify(state,
 * detailedState, param), posted to the main thread: state 1 = finished (257 success, 258
 * cancelled, 259 failed), 2 = error, 10 = task event, 100 = file event. Results are kept as values
 * under integer keys.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public abstract class BaseTask {
    public interface OnTaskListener {
        void onNotify(int state, int detailedState, Object param);
    }

    private static volatile String apiKey;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    protected final Context context;
    protected AuthBaseTask.IOption option;
    protected volatile boolean canceled;
    private volatile OnTaskListener listener;
    private final Map<Integer, Object> values = new ConcurrentHashMap<>();
    private final CountDownLatch done = new CountDownLatch(1);

    protected BaseTask(Context context) {
        this.context = context;
    }

    public void setOnTaskListener(OnTaskListener listener) {
        this.listener = listener;
    }

    public void setOptionValues(AuthBaseTask.IOption option) {
        this.option = option;
    }

    public void start() {
        new Thread(this::run, getClass().getSimpleName()).start();
    }

    /** Blocks until the task has reported its end. */
    public void await() {
        try {
            done.await();
        } catch (InterruptedException e) {
            cancel();
            Thread.currentThread().interrupt();
        }
    }

    public void cancel() {
        canceled = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public Object getValue(int key) {
        return values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(int key, T defaultValue) {
        Object value = values.get(key);
        return value != null ? (T) value : defaultValue;
    }

    protected void setValue(int key, Object value) {
        if (value != null) values.put(key, value);
    }

    private void run() {
        try {
            if (TextUtils.isEmpty(apiKey) || apiKey.trim().isEmpty()) {
                fail(513);
            } else {
                execute();
            }
        } catch (Exception e) {
            fail(canceled ? 258 : 259);
        } finally {
            done.countDown();
        }
    }

    /** The task's work; it ends by calling finish or fail once. */
    protected abstract void execute() throws Exception;

    protected void notify(final int state, final int detailedState, final Object param) {
        final OnTaskListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onNotify(state, detailedState, param));
    }

    protected void finish(int result) {
        notify(1, result, null);
    }

    /** Reports an error code, then ends as failed (or cancelled for 258). */
    protected void fail(int error) {
        if (error != 258) notify(2, error, null);
        finish(error == 258 ? 258 : 259);
    }

    public String stateToString(int code) {
        switch (code) {
            case 1: return "FINISHED";
            case 2: return "ERROR";
            case 10: return "TASK_EVENT";
            case 100: return "FILE_EVENT";
            case 257: return "FINISHED_SUCCESS";
            case 258: return "FINISHED_CANCEL";
            case 259: return "FINISHED_ERROR";
            case 513: return "ERROR_WRONG_API_KEY";
            case 524: return "ERROR_PEER";
            case 525: return "ERROR_KEY_EXPIRED";
            case 532: return "ERROR_INVALID_KEY";
            case 533: return "ERROR_DOWNLOAD_PATH";
            case 534: return "ERROR_STORAGE_FULL";
            case 2571: return "KEY_ISSUED";
            case 2574: return "FILE_LIST";
            case 25601: case 25602: case 25603: return "FILE_PROGRESS";
            case 25604: return "FILE_BEGIN";
            case 25605: return "FILE_END";
            default: return String.valueOf(code);
        }
    }
}
