/*
 * Plain holder for one download: its file name, the file on disk and two flags for finished and
 * cancelled, each read and written only through its getter and setter with no checks.
 */
package net.belvavio.browses.model;

import java.io.File;

public class DownloadItem {
    private String fileName;
    private File file;
    private boolean finished;
    /**
     * Kept apart from finished; this class does not stop both flags being true at once.
     */
    private boolean cancelled;

    public String getFileName() {
        return fileName;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public File getFile() {
        return file;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
