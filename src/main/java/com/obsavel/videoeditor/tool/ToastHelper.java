/*
 * Shows text in one shared, lazily built Toast with a custom layout, created from the application
 * context and reused by every call. All entry points funnel into showToast, where gravity -1 means
 * keep the current gravity and the duration in milliseconds maps to the two Toast lengths.
 * Durations past the long length are stretched by a Timer that re-shows the same toast, and lock
 * guards the schedule state shared between callers and the timer thread.
 */
package com.obsavel.videoeditor.tool;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.util.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ToastHelper {

    private static Toast toast = null;
    private static TextView toastText = null;
    public static String lastMessage = null;
    private static int runCount = 0;
    private static final byte[] lock = new byte[0];
    private static Timer timer = null;
    private static TimerTask timerTask = null;
    private static int runTarget = 0;

    public static void showResource(int id) {
        String message = VideoEditorApplication.getInstance().getResources().getString(id);
        ToastHelper.show(message);
    }

    public static void showResource(int id, int duration) {
        String message = VideoEditorApplication.getInstance().getResources().getString(id);
        ToastHelper.show(message, duration);
    }

    public static void showResource(int id, int gravity, int duration) {
        String message = VideoEditorApplication.getInstance().getResources().getString(id);
        ToastHelper.showToast(message, gravity, duration);
    }

    public static void show(String message) {
        ToastHelper.show(message, -1);
    }

    public static void show(String message, int duration) {
        ToastHelper.showToast(message, -1, duration);
    }

    public static void showToast(String message, int gravity, int duration) {
        if (message != null) {
            // Built once; later calls only change the text, gravity and duration of this same
            // toast.
            if (toast == null) {
                LayoutInflater inflater = LayoutInflater.from(VideoEditorApplication.getInstance());
                View toastView = inflater.inflate(R.layout.layout_toast_style, null);
                toastText = (TextView) toastView.findViewById(R.id.tv_toast_content);
                toast = new Toast(VideoEditorApplication.getInstance());
                toast.setView(toastView);
            }

            // -1 leaves the gravity from any earlier call in place, since the toast is shared.
            if (gravity != -1) {
                toast.setGravity(gravity, 0, 0);
            }

            toastText.setText(message);

            // 0 and 1 pass straight through as Toast.LENGTH_SHORT and LENGTH_LONG; any other
            // value, including the -1 from show(message), is read as milliseconds, so -1 gives a
            // short toast.
            if (1 != duration && 0 != duration) {
                if (duration <= 2000) {
                    toast.setDuration(Toast.LENGTH_SHORT);

                    ToastHelper.showNow();
                } else if (duration <= 3500) {
                    toast.setDuration(Toast.LENGTH_LONG);

                    ToastHelper.showNow();
                } else {
                    toast.setDuration(Toast.LENGTH_LONG);
                    ToastHelper.showNow();
                    if ((duration * 1.0) / 3500.0 > 1) {
                        // re-show every 100 ms for the time beyond the long duration
                        double repeat = (duration - 3500) * 1.0 / 100.0;
                        int count = (int) repeat;
                        // Rounds half up: 5000 ms gives 15 re-shows, 3540 gives 0.4 and rounds to
                        // 0, and 3560 gives 0.6 and rounds to 1.
                        if (repeat - count >= 0.5) {
                            count = count + 1;
                        }
                        // Reset under the lock because the timer thread increments runCount.
                        synchronized (lock) {
                            runCount = 0;
                        }
                        // Starts the clock read by the elapsed-time log lines in the timer task.
                        DateUtils.startTiming();
                        ToastHelper.scheduleRepeat(0, 100, count);
                    }
                }
            } else {
                toast.setDuration(duration);
                ToastHelper.showNow();
            }
        }
    }

    /**
     * Prints and swallows any exception from show(), so a failed show reaches neither the caller
     * nor the timer thread.
     */
    private static void showNow() {
        if (toast != null) {
            try {
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * period is the period in ms and runs is the number of runs. Any running schedule is cancelled
     * first, so a new long toast replaces the previous one. A replaced task that is still running
     * leaves the new schedule alone.
     */
    private static void scheduleRepeat(int delay, int period, int runs) {
        synchronized (lock) {
            runTarget = runs;
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                ToastHelper.showNow();
                synchronized (lock) {
                    if (timerTask != this) {
                        return;
                    }
                    runCount += 1;
                    AppLog.info("EdToast", "Showing GapTime:" + DateUtils.getElapsedTime() + "ms");
                    // The task stops itself after runTarget runs. The first run always shows once,
                    // even when runTarget is 0.
                    if (runCount >= runTarget) {
                        // Cancels both task and timer and resets runCount, leaving nothing
                        // scheduled until the next long toast.
                        timerTask.cancel();
                        timerTask = null;
                        timer.cancel();
                        timer = null;
                        runCount = 0;
                        AppLog.info("EdToast", "Finished GapTime:" + DateUtils.getElapsedTime() + "ms");
                    }
                }

            }
        };

        // First run after delay ms, then every period ms until the task cancels itself.
        timer.schedule(timerTask, delay, period);

    }
}
