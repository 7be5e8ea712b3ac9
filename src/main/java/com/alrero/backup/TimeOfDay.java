/*
 * Parses and formats an hour and minute written as HH:MM. parse reduces the hour modulo 24 and the
 * minute modulo 60, and toString pads each to two digits, so 3 and 5 print as "03:05".
 */
package com.alrero.backup;

import java.util.StringTokenizer;

public final class TimeOfDay {
  private int hour;
  private int minute;

  private TimeOfDay(int h, int m) {
    this.hour = h;
    this.minute = m;
  }

  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.hour < 10 ? "0" + this.hour : String.valueOf(this.hour)).append(":").append(this.minute < 10 ? "0" + this.minute : String.valueOf(this.minute));
    return sb.toString();
  }

  public static TimeOfDay parse(String s) {
    if (s.indexOf(":") == -1)
      throw new NumberFormatException("Please pass " + s + " in HH:MM format");
    int h;
    int m;
    StringTokenizer st = new StringTokenizer(s, ":");
    // Only two tokens are read, so "10:20:30" parses as 10:20. StringTokenizer skips empty tokens,
    // so "12:" has no second token and throws NoSuchElementException.
    String hour = st.nextToken();
    String minute = st.nextToken();
    try {
      // Out-of-range values wrap: "25:70" gives hour 1 and minute 10.
      h = Integer.parseInt(hour) % 24;
    }
    catch (NumberFormatException e) {
      throw new NumberFormatException("Please pass " + s + " in HH:MM format");
    }
    try {
      m = Integer.parseInt(minute) % 60;
    }
    catch (NumberFormatException e) {
      throw new NumberFormatException("Please pass " + s + " in HH:MM format");
    }
    TimeOfDay p = new TimeOfDay(h, m);
    return p;
  }
}
