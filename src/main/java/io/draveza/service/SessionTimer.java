/*
 * Keeps a list of registered objects. Once the last one is unregistered, it starts a thread that
 * sleeps for SessionTracker's timeoutMillis, then calls onTimeout if nothing registered during the
 * sleep and the list is still empty. register stamps lastRegisterTime, and the sleeping thread
 * compares against that stamp.
 */
package io.draveza.service;

import java.util.ArrayList;

public final class SessionTimer implements Runnable {

    private TimeoutListener timeoutListener;
    ArrayList<Object> targets = new ArrayList<Object>(10);
    long lastRegisterTime;

    public SessionTimer(TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    public final synchronized void register(Object target) {
        for (Object registered : targets) {
            // Duplicates are found by identity, but unregister removes by equals.
            if (target == registered) {
                return;
            }
        }

        lastRegisterTime = System.currentTimeMillis();

        targets.add(target);
    }

    public final synchronized void unregister(Object target) {
        // Only the removal that empties the list starts a timer thread. Removing an object that is
        // not in the list does nothing.
        if (targets.remove(target) && targets.size() == 0) {
            new Thread(this).start();
        }
    }

    @Override
    public final void run() {
        try {
            Integer lifeCycleLimitTime = SessionTracker.getInstance().timeoutMillis;
            Thread.sleep(lifeCycleLimitTime.intValue());
            // Example: with a 30000 ms timeout, a register 10 s into the sleep leaves only 20000
            // ms elapsed since that stamp, so no timeout fires from this thread.
            if (System.currentTimeMillis() - lastRegisterTime > lifeCycleLimitTime
                    .intValue()) {
                synchronized (this) {
                    if (targets.size() != 0) {
                        return;
                    }
                }
                if (timeoutListener != null) {
                    timeoutListener.onTimeout();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
