/*
 * Holds the fields of a schedule as bytes, plus a long mask, and compares two schedules field by
 * field.
 */
package com.alrero.backup;

public final class Schedule {
    byte flags = 0;
    byte weekday;
    byte monthDay;
    byte month;
    byte hour;
    byte minute;
    byte second;
    long mask;

    public Schedule() {
        // Traced through the constructor, the defaults are weekday 0, monthDay 0, month 0, hour 6,
        // minute 23, second 59, and a mask of -1, which sets all 64 bits.
        this((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 6, (byte) 23, (byte) 59, -1L);
    }

    public Schedule(byte b, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, long j) {
        this.weekday = b2;
        this.monthDay = b3;
        this.month = b4;
        this.hour = b5;
        this.minute = b6;
        this.second = b7;
        this.mask = j;
    }

    @Override
    public final boolean equals(Object o) {
        boolean z = false;
        if (o instanceof Schedule) {
            Schedule schedule = (Schedule) o;
            // The second field is not compared, so two schedules that differ only in seconds count
            // as equal.
            if (this.flags == schedule.flags && this.weekday == schedule.weekday && this.monthDay == schedule.monthDay && this.month == schedule.month && this.hour == schedule.hour && this.minute == schedule.minute && this.mask == schedule.mask) {
                z = true;
            }
        }
        return z;
    }
}
