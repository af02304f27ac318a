/*
 * Holds one light schedule's settings as a Serializable bean with setters only; the time of day
 * can be given as a Calendar or as an hour:minute string.
 */
package com.callarel.light.schedule;

import java.io.Serializable;
import java.util.Calendar;

public class Schedule implements Serializable
{
    public enum Weekday
    {
        /**
         * Declaring SUNDAY first makes ordinal() run from 0 for Sunday to 6 for Saturday, one less
         * than Calendar.DAY_OF_WEEK.
         */
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

        // Short Korean day names
        @Override
        public String toString() {
            switch(this) {
                case MONDAY:
                    return "월";
                case TUESDAY:
                    return "화";
                case WEDNESDAY:
                    return "수";
                case THURSDAY:
                    return "목";
                case FRIDAY:
                    return "금";
                case SATURDAY:
                    return "토";
                case SUNDAY:
                    return "일";
                default:
                    return super.toString();
            }
        }
    }

    private int slot;
    private int mode;
    private boolean enabled;
    /**
     * Boxed, unlike enabled, so it can also hold null.
     */
    private Boolean active = true;
    private Calendar time = Calendar.getInstance();
    private Weekday[] days = {Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY, Weekday.SATURDAY, Weekday.SUNDAY};
    private String name = "Home Light";
    private String description = "";

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Splits on ":" and parses the first two parts, e.g. "07:30" gives hour 7 and minute 30; with
     * no colon parts[1] throws ArrayIndexOutOfBoundsException, and anything after a second colon
     * is ignored.
     */
    public void setTime(String time) {
        String[] parts = time.split(":");
        // Date and milliseconds stay those of the current moment; seconds are zeroed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        cal.set(Calendar.SECOND, 0);
        setTime(cal);
    }

    public void setTime(Calendar time) {
        // The Calendar is kept by reference, so later changes by the caller show here.
        this.time = time;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDays(Weekday[] days) {
        this.days = days;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
