// Stand-in for the schedule description of the timer library: plain fields in
// javax.ejb.ScheduleExpression syntax.
package com.eltebex.timers.entities;

public class ScheduleEntity {

    private boolean autostart;
    private boolean persistent;
    private String name;
    private String description;
    private String className;
    private String second;
    private String minute;
    private String hour;
    private String dayOfMonth;
    private String dayOfWeek;
    private String month;
    private String year;

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
