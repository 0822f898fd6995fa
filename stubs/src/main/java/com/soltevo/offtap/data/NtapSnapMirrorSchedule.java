// Stand-in for the controller library's SnapMirror schedule bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** A SnapMirror transfer schedule in cron-like fields ("-" for none, "*" for every). */
public class NtapSnapMirrorSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String minutes = "-";
    private String hours = "-";
    private String daysOfMonth = "-";
    private String daysOfWeek = "-";

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDaysOfMonth() {
        return daysOfMonth;
    }

    public void setDaysOfMonth(String daysOfMonth) {
        this.daysOfMonth = daysOfMonth;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    @Override
    public String toString() {
        return minutes + " " + hours + " " + daysOfMonth + " " + daysOfWeek;
    }
}
