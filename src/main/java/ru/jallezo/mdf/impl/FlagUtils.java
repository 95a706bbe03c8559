package ru.jallezo.mdf.impl;

/**
 * Bit vector flags held in an int.
 */
public final class FlagUtils {

    /**
     * True when every bit of flag is set in flags.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
