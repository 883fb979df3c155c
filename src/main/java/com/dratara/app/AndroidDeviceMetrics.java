/*
 * Builds a JSON device-metrics reply on request and hands it to a caller-supplied sender. Callers
 * first use requestId to recognise an incoming request, then call request, which checks
 * authorization and the gate and queues collect on a single daemon worker thread. collect samples
 * CPU time against the previous sample, plus memory, storage and running processes, each
 * best-effort, and the reply is sent only if it fits the size cap and authorization still holds.
 * initialize must have received a context for memory, storage and process data to appear.
 */
package com.dratara.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidDeviceMetrics {
    /**
     * Encoded replies longer than this are dropped silently, not truncated.
     */
    private static final int MAX_REPLY_BYTES = 32_768;
    /**
     * One thread and a two-slot queue: one collection runs and up to two wait, and a further
     * submission is refused by AbortPolicy with RejectedExecutionException, which request handles.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(2),
        action -> {
            Thread thread = new Thread(action, "front-support-device-metrics");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * Volatile because initialize writes it while the worker thread reads it in collect.
     */
    private static volatile Application application;
    /**
     * Previous CPU and wall samples in milliseconds, -1 meaning no earlier sample; only collect
     * touches them and it runs on the single worker thread.
     */
    private static long previousCpuMillis = -1;
    private static long previousWallMillis = -1;

    static void initialize(Context context) {
        // Keeps the application context only when it is an Application; null or any other context
        // clears the field, leaving memory and storage unavailable and applications UNSUPPORTED.
        Object owner = context == null ? null : context.getApplicationContext();
        application = owner instanceof Application ? (Application) owner : null;
    }

    /**
     * Returns null when the payload is not JSON or its type is not device_metrics_request, and an
     * empty string when requestId is missing or not a string.
     */
    static String requestId(String payload) {
        try {
            JSONObject value = new JSONObject(payload);
            if (!"device_metrics_request".equals(value.optString("type", ""))) {
                return null;
            }
            Object raw = value.opt("requestId");
            return raw instanceof String ? (String) raw : "";
        } catch (Exception ignored) {
            return null;
        }
    }

    static void request(String deviceId, String requestId, DeviceMetricsRequestGate gate,
                        BooleanSupplier authorized, Reply send) {
        // Authorization is checked before taking the gate so an unauthorized call never occupies
        // it.
        if (!authorized.getAsBoolean()
            || !gate.tryStart(requestId, SystemClock.elapsedRealtime())) {
            return;
        }
        try {
            WORKER.execute(() -> {
                try {
                    // Checked again on the worker because authorization may change while the task
                    // waits, and once more before sending since collection takes time.
                    if (!authorized.getAsBoolean()) {
                        return;
                    }
                    byte[] payload = collect(deviceId, requestId)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                    if (payload.length <= MAX_REPLY_BYTES && authorized.getAsBoolean()) {
                        send.send(payload);
                    }
                } catch (Exception ignored) {
                    // Metrics are best-effort.
                } finally {
                    gate.complete();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A refused task never runs its finally block, so the gate has to be released here or
            // it would stay taken.
            gate.complete();
        }
    }

    private static JSONObject collect(String deviceId, String requestId) throws Exception {
        Application context = application;
        int cpuCount = Math.max(1, Runtime.getRuntime().availableProcessors());
        long wall = SystemClock.elapsedRealtime();
        long cpu = android.os.Process.getElapsedCpuTime();
        // The new CPU and wall readings are compared with the previous pair over the processor
        // count; a null result is reported as JSON null.
        Double cpuUsage = DeviceMetricsRequestGate.applicationCpuPercent(
            previousCpuMillis, previousWallMillis, cpu, wall, cpuCount
        );
        previousCpuMillis = cpu;
        previousWallMillis = wall;

        // API 31 and later report the SoC model; older releases fall back to the first supported
        // ABI, or empty if none.
        String cpuName = Build.VERSION.SDK_INT >= 31
            ? safe(Build.SOC_MODEL)
            : safe(Build.SUPPORTED_ABIS.length == 0 ? "" : Build.SUPPORTED_ABIS[0]);
        JSONObject memory = unavailableBytes();
        JSONObject storage = unavailableBytes();
        ActivityManager manager = null;
        if (context != null) {
            try {
                manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    manager.getMemoryInfo(info);
                    // Readings outside 0..total are discarded and the section keeps its null
                    // values.
                    if (info.totalMem >= 0 && info.availMem >= 0 && info.availMem <= info.totalMem) {
                        memory = new JSONObject()
                            .put("totalBytes", info.totalMem)
                            .put("availableBytes", info.availMem);
                    }
                }
            } catch (RuntimeException ignored) {
                // Metrics are best-effort; memory stays unavailable.
            }
            try {
                StatFs stats = new StatFs(context.getFilesDir().getAbsolutePath());
                long total = stats.getTotalBytes();
                long available = stats.getAvailableBytes();
                if (total >= 0 && available >= 0 && available <= total) {
                    storage = new JSONObject()
                        .put("totalBytes", total)
                        .put("availableBytes", available);
                }
            } catch (RuntimeException ignored) {
                // Metrics are best-effort; storage stays unavailable.
            }
        }

        JSONArray applications = new JSONArray();
        String applicationsState = "UNSUPPORTED";
        if (manager != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                // LIMITED as soon as the query returns, even when the list is null or gets capped.
                applicationsState = "LIMITED";
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        // At most 32 entries; null entries are skipped and do not count toward the
                        // cap.
                        if (applications.length() >= 32) {
                            break;
                        }
                        if (process == null) {
                            continue;
                        }
                        Object memoryRss = JSONObject.NULL;
                        Object processCpu = JSONObject.NULL;
                        // Only this app's own process can be measured.
                        if (process.pid == android.os.Process.myPid()) {
                            try {
                                android.os.Debug.MemoryInfo debugInfo = new android.os.Debug.MemoryInfo();
                                android.os.Debug.getMemoryInfo(debugInfo);
                                if (debugInfo.getTotalPss() >= 0) {
                                    // Total PSS is in kilobytes and is widened to long before
                                    // scaling, so 51200 kB becomes 52,428,800 bytes without int
                                    // overflow.
                                    memoryRss = (long) debugInfo.getTotalPss() * 1024L;
                                }
                            } catch (RuntimeException ignored) {
                                // Own memory is best-effort; CPU usage is still reported.
                            }
                            processCpu = cpuUsage == null ? JSONObject.NULL : cpuUsage;
                        }
                        applications.put(new JSONObject()
                            .put("name", safe(process.processName))
                            .put("cpuPercent", processCpu)
                            .put("memoryBytes", memoryRss)
                            .put("gpuPercent", JSONObject.NULL)
                            .put("scope", "APPLICATION"));
                    }
                }
            } catch (RuntimeException ignored) {
                // A runtime failure discards any partial entries rather than reporting them.
                applicationsState = "UNSUPPORTED";
                applications = new JSONArray();
            }
        }

        return new JSONObject()
            .put("type", "device_metrics")
            .put("schemaVersion", 1)
            .put("requestId", requestId)
            .put("sampledAt", System.currentTimeMillis())
            .put("device", new JSONObject()
                .put("name", safe(Build.MODEL))
                .put("model", safe(Build.MODEL))
                .put("manufacturer", safe(Build.MANUFACTURER))
                .put("deviceId", deviceId != null && deviceId.matches("[0-9]{9}") ? deviceId : "")
                .put("os", "Android " + safe(Build.VERSION.RELEASE) + " (API " + Build.VERSION.SDK_INT + ")")
                .put("connectionStatus", "CONNECTED"))
            .put("cpu", new JSONObject()
                .put("name", cpuName)
                .put("logicalProcessors", cpuCount)
                .put("usagePercent", cpuUsage == null ? JSONObject.NULL : cpuUsage)
                .put("scope", "APPLICATION"))
            .put("memory", memory)
            .put("storage", storage)
            .put("gpu", new JSONObject()
                .put("state", "UNSUPPORTED")
                .put("name", "")
                .put("memoryBytes", JSONObject.NULL)
                .put("utilizationPercent", JSONObject.NULL))
            .put("applications", new JSONObject()
                .put("state", applicationsState)
                .put("items", applications));
    }

    private static JSONObject unavailableBytes() throws Exception {
        return new JSONObject()
            .put("totalBytes", JSONObject.NULL)
            .put("availableBytes", JSONObject.NULL);
    }

    /**
     * Drops ISO control characters and keeps at most 120 code points, so surrogate pairs are never
     * split.
     */
    private static String safe(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        value.codePoints()
            .filter(codePoint -> !Character.isISOControl(codePoint))
            .limit(120)
            .forEach(result::appendCodePoint);
        return result.toString();
    }

    interface Reply {
        void send(byte[] payload) throws Exception;
    }
}
