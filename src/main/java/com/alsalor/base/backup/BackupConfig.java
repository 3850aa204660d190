package com.alsalor.base.backup;

import java.util.LinkedList;
import java.util.List;

public class BackupConfig {

    public static final String FILE = "backup";

    private Integer fileCantMax;
    private String path;
    private List<String> excludeSchemas;
    private String schedule;

    /**
     * This is one shared, non-final instance that the static block fills in. Anything that changes
     * it changes the fallback for every later caller.
     */
    public static BackupConfig DEFAULT = new BackupConfig();

    static {
        List<String> schemas = new LinkedList<String>();
        schemas.add("logs");
        DEFAULT.setExcludeSchemas(schemas);
        DEFAULT.setFileCantMax(3);
        DEFAULT.setPath("backup");
        // This is a seven-field cron expression: seconds, minutes, hours, day of month, month, day
        // of week, year. It fires every day at 03:45:00.
        DEFAULT.setSchedule("0 45 3 1/1 * ? *");
    }

    /**
     * Holds the job id returned by the cron service. Null or empty means there is no job to
     * cancel.
     */
    private String scheduleId;

    /**
     * @return the scheduleId
     */
    public String getScheduleId() {
        return scheduleId;
    }

    /**
     * @param scheduleId the scheduleId to set
     */
    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * @return the fileCantMax
     */
    public Integer getFileCantMax() {
        return fileCantMax;
    }

    /**
     * @return the schedule
     */
    public String getSchedule() {
        return schedule;
    }

    /**
     * @param schedule the schedule to set
     */
    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    /**
     * @param fileCantMax the fileCantMax to set
     */
    public void setFileCantMax(Integer fileCantMax) {
        this.fileCantMax = fileCantMax;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the excludeSchemas
     */
    public List<String> getExcludeSchemas() {
        return excludeSchemas;
    }

    /**
     * @param excludeSchemas the excludeSchemas to set
     */
    public void setExcludeSchemas(List<String> excludeSchemas) {
        this.excludeSchemas = excludeSchemas;
    }

}
