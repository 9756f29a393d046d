/*
 * Process-wide static fields shared by every ItemAdapter; they start unlocked, with a count of
 * zero.
 */
package com.garsario.hariharan.audiosongs;

/**
 * Keeps a second tap from being handled while one is.
 */
public class ClickState {
    public static boolean clickLocked;
    // Taps since the lock was last released.
    public static int clickCount;
}
