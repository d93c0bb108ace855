/*
 * Keeps each key's values as separate files and keeps the least recently used order through file
 * modification times. An edit is a chain of calls: edit gives an Editor, newOutputStream writes
 * each value to a temp file, and commit checks then renames them all and flushes. get opens every
 * value and refreshes its timestamps, and flush deletes by oldest timestamp first. Snapshot takes
 * ownership of the opened streams, so the caller must close it. Every method that reads or changes
 * the directory holds the cache's lock.
 */
package net.belvavio.browses.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A bounded cache of files in one directory: each key holds valueCount values, stored as
 * KEY.INDEX. An edit writes KEY.INDEX.tmp files, which commit renames into place; past maxSize
 * bytes, the least recently used keys are deleted. Keys are file names, such as
 * "example+org+favicon+ico".
 */
public final class DiskLruCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // An existing directory is reused as it is, and its files count toward the size from the
        // first flush.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
        return new DiskLruCache(directory, valueCount, maxSize);
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    /** Returns null while another edit of the key is in progress. */
    public synchronized Editor edit(String key) {
        // An edit counts as in progress while the temp file of value 0 exists. That file appears
        // only once newOutputStream(0) is called.
        if (new File(directory, key + ".0.tmp").exists()) return null;
        return new Editor(key);
    }

    /** Returns null unless every value of the key is stored. */
    public synchronized Snapshot get(String key) throws IOException {
        InputStream[] ins = new InputStream[valueCount];
        for (int i = 0; i < valueCount; i++) {
            File file = valueFile(key, i);
            if (!file.isFile()) {
                // The streams already opened are closed, so a key with a missing value leaks none.
                for (int j = 0; j < i; j++) ins[j].close();
                return null;
            }
            // Touching the file on each read is what moves it to the back of flush's deletion
            // order.
            file.setLastModified(System.currentTimeMillis());
            ins[i] = new FileInputStream(file);
        }
        return new Snapshot(ins);
    }

    /** Deletes the least recently used values until the cache fits in maxSize. */
    public synchronized void flush() {
        File[] files = directory.listFiles();
        if (files == null) return;
        long size = 0;
        // Temp files count toward the size but are never deleted here. Files are deleted one at a
        // time, not whole keys, so get then returns null for a key missing any value.
        for (File f : files) size += f.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            // Example: with maxSize 100 and files of 60 then 50 bytes, oldest first, size 110
            // drops to 50 after the 60-byte file is deleted.
            if (size <= maxSize) break;
            if (f.getName().endsWith(".tmp")) continue;
            size -= f.length();
            f.delete();
        }
    }

    /** Deletes the cache's directory and everything in it. */
    public synchronized void delete() throws IOException {
        File[] files = directory.listFiles();
        if (files != null) for (File f : files) f.delete();
        // Throws only if the directory still exists after the attempt.
        if (!directory.delete() && directory.exists()) throw new IOException("Cannot delete " + directory);
    }

    public synchronized void close() throws IOException {
        // Only trims the size. Streams of open snapshots stay open.
        flush();
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        private File tempFile(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(tempFile(index));
        }

        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                // Every temp file is checked before any is renamed, so a missing value leaves the
                // stored values unchanged.
                for (int i = 0; i < valueCount; i++) {
                    if (!tempFile(i).isFile()) {
                        abort();
                        throw new IOException("Edit of " + key + " did not write value " + i);
                    }
                }
                for (int i = 0; i < valueCount; i++) {
                    File temp = tempFile(i);
                    if (!temp.renameTo(valueFile(key, i))) {
                        abort();
                        throw new IOException("Edit of " + key + " did not write value " + i);
                    }
                }
            }
            // Runs after the lock is released. flush takes the lock again itself.
            flush();
        }

        public void abort() throws IOException {
            // Deletes the temp files of every value. A file that was never written is simply not
            // there.
            for (int i = 0; i < valueCount; i++) tempFile(i).delete();
        }
    }

    public static final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public void close() {
            // Errors are swallowed so that each stream still gets its close call.
            for (InputStream in : ins) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
