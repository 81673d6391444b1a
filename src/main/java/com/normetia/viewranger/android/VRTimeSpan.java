package com.normetia.viewranger.android;

/**
 * A time span counted in ticks of 100 ns, split into days, hours, minutes and seconds.
 * Example: 10000 * 5,025,000 ticks (5,025,000 ms) give Hours() 1, Minutes() 23, Seconds() 45.
 */
public class VRTimeSpan {

    public static final long TICKS_PER_MILLISECOND = 10000L;
    public static final long TICKS_PER_SECOND = 1000L * TICKS_PER_MILLISECOND;
    public static final long TICKS_PER_MINUTE = 60L * TICKS_PER_SECOND;
    public static final long TICKS_PER_HOUR = 60L * TICKS_PER_MINUTE;
    public static final long TICKS_PER_DAY = 24L * TICKS_PER_HOUR;

    private final long mTicks;

    public VRTimeSpan(long ticks) {
        mTicks = ticks;
    }

    public int Days() {
        return (int) (mTicks / TICKS_PER_DAY);
    }

    /** 0 to 23 (negative for a negative span). */
    public int Hours() {
        return (int) ((mTicks / TICKS_PER_HOUR) % 24);
    }

    public int Minutes() {
        return (int) ((mTicks / TICKS_PER_MINUTE) % 60);
    }

    public int Seconds() {
        return (int) ((mTicks / TICKS_PER_SECOND) % 60);
    }
}
