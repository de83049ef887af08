/*
 * Callback that SessionTimer invokes on its own timer thread when the timeout expires.
 */
package io.draveza.service;

interface TimeoutListener {
    public void onTimeout();
}
