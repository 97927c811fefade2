/*
 * Stand-in for a class of the Polyv SDK (not usable here, see README): one saved playing progress.
 */
package com.easefun.polyvsdk.vo;

public class PolyvPathProgressVO {
    private final String path;
    private final int progress;
    private final long saveDate;

    public PolyvPathProgressVO(String path, int progress, long saveDate) {
        this.path = path;
        this.progress = progress;
        this.saveDate = saveDate;
    }

    public String getPath() {
        return path;
    }

    public int getProgress() {
        return progress;
    }

    public long getSaveDate() {
        return saveDate;
    }
}
