/*
 * Turns a ResultCallback answer into a blocking call for tests. onResult or onEmpty counts a
 * one-shot latch down, and get runs the main looper in 10 ms slices, for at most 1000 rounds
 * (about 10 s), until that happens.
 */
package com.obsavel.album.db;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A ResultCallback the tests wait on, running the main looper meanwhile (AsyncTask results land there). */
public class Wait extends ResultCallback {
    /**
     * A single count: the first answer releases get, and later answers only overwrite the fields.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    volatile Object data;
    volatile Object extra;
    /**
     * Set by onEmpty; data then stays null, so get returns null for an empty answer.
     */
    volatile boolean empty;

    @Override
    public void onResult(Object data, Object extra) {
        this.data = data;
        this.extra = extra;
        latch.countDown();
    }

    @Override
    public void onEmpty() {
        empty = true;
        latch.countDown();
    }

    @SuppressWarnings("unchecked")
    public <T> T get() throws InterruptedException {
        // The looper is idled inside the loop because results are posted to the main looper and
        // would never arrive while this thread only waits.
        for (int i = 0; i < 1000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        // The unchecked cast returns data as whatever type the caller names; a wrong type fails at
        // the caller.
        if (latch.getCount() > 0) throw new AssertionError("no answer");
        return (T) data;
    }
}
