/*
 * Declares an empty marker interface with no methods for callbacks.
 */
package io.draveza.service.callback;

public interface Callback {
}
