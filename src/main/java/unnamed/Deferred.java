/*
 * A single-use result holder that implements Future by polling instead of blocking on a lock.
 * complete or cancel moves it from pending to done once, and any later call to either does
 * nothing. Listeners added while it is pending are called, then dropped, when it settles;
 * listeners added afterwards run at once inside addListener. get spins with Thread.yield until it
 * is done, and the timed get tells still-registered listeners onTimeout instead of throwing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Deferred<T>
        implements Future<T> {
    public static final Deferred DONE_FALSE;
    public static final Deferred DONE_TRUE;
    List<Listener<T>> listeners;
    // 1 = pending, 4 = completed, 8 = cancelled
    volatile int state;
    volatile boolean success;
    volatile T value;

    static {
        // These instances are already completed, so a listener added to either gets onComplete at
        // once with the fixed flag and a null value.
        DONE_TRUE = new Deferred(4, true, null);
        DONE_FALSE = new Deferred(4, false, null);
    }

    public Deferred() {
        this.listeners = new ArrayList<Listener<T>>();
        this.state = 1;
        this.value = null;
        this.success = false;
    }

    private Deferred(int state, boolean success, T value) {
        this.listeners = new ArrayList<Listener<T>>();
        this.state = state;
        this.value = value;
        this.success = success;
    }

    /**
     * The first settlement wins: once state is 4 or 8 this does nothing, so a complete after
     * cancel keeps the cancelled state. Listeners run inside the lock on the completing thread.
     */
    public synchronized void complete(boolean success, T value) {
        if (!this.isDone()) {
            this.value = value;
            this.success = success;
            this.state = 4;
            Iterator<Listener<T>> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onComplete(success, value);
            }
            this.listeners.clear();
        }
    }

    public boolean isSuccess() {
        return this.success;
    }

    public synchronized Deferred<T> addListener(Listener<T> listener) {
        if (this.isDone()) {
            if (this.state == 8)
                listener.onCancel();
            else if (this.state == 4)
                listener.onComplete(this.success, this.value);
        } else {
            this.listeners.add(listener);
        }
        return this;
    }

    /**
     * Marks the holder cancelled and tells pending listeners onCancel; value is left untouched, so
     * it stays null.
     */
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (!this.isDone()) {
            this.state = 8;
            this.success = false;
            this.notifyListeners();
            this.listeners.clear();
        }
        return true;
    }

    public boolean isCancelled() {
        return this.state == 8;
    }

    /**
     * The mask 12 covers both done bits: pending state 1 gives 1 & 12 = 0, and completed state 4
     * gives 4.
     */
    public boolean isDone() {
        // either completed (4) or cancelled (8)
        return (this.state & 12) != 0;
    }

    /**
     * Spins with yield until done. Listeners were called and dropped when it was done, so none is
     * called again here.
     */
    public T get() {
        while (!this.isDone())
            Thread.yield();
        this.notifyListeners();
        return this.value;
    }

    /**
     * Returns the value as soon as the holder is done. After the deadline it fires onTimeout on
     * the listeners still registered and returns the current value, which is null if it never
     * completed. Timed-out listeners stay registered and can still get onComplete later.
     */
    public T get(long timeout, TimeUnit timeUnit) {
        // nanoTime keeps the deadline independent of wall-clock changes; a timeout of 2 in SECONDS
        // gives 2,000,000,000 ns.
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        do {
            if (this.isDone()) {
                this.notifyListeners();
                return this.value;
            }
            if (System.nanoTime() < deadline) {
                Thread.yield();
                continue;
            }
            this.notifyTimeout();
            return this.value;
        } while (true);
    }

    private synchronized void notifyListeners() {
        if (this.state == 8) {
            Iterator<Listener<T>> iterator = this.listeners.iterator();
            while (iterator.hasNext())
                iterator.next().onCancel();
            return;
        }
        if (this.state == 4) {
            Iterator<Listener<T>> iterator = this.listeners.iterator();
            while (iterator.hasNext())
                iterator.next().onComplete(this.success, this.value);
            return;
        }
    }

    private synchronized void notifyTimeout() {
        Iterator<Listener<T>> iterator = this.listeners.iterator();
        while (iterator.hasNext())
            iterator.next().onTimeout();
    }

    /**
     * Blocks like get, then reports the flag, so a cancelled holder gives false.
     */
    public boolean awaitSuccess() {
        this.get();
        return this.isSuccess();
    }

    /**
     * Every callback defaults to a no-op, so subclasses override only the events they need.
     */
    public static abstract class Listener<T> {
        public void onCancel() {
        }

        public void onComplete(boolean success, T value) {
        }

        public void onTimeout() {
        }
    }
}
