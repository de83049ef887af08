/*
 * Declares an empty listener type that OverlayView stores through setListener.
 */
package io.draveza.service;

public interface OverlayListener {
}
