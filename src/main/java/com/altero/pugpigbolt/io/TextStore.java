/*
 * Keeps a single UTF-8 text in one file through Android's AtomicFile, so each write replaces the
 * whole content at once. A null file gives a store that always reads null and ignores writes. Read
 * and write errors are logged as warnings and otherwise swallowed.
 */
package com.altero.pugpigbolt.io;

import android.util.AtomicFile;

import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps one text in one file. Writes replace the whole file atomically, so a reader sees either
 * the old text or the new one.
 */
public class TextStore {

    private final File file;

    public TextStore(@Nullable File file) {
        this.file = file;
    }

    /**
     * The stored text, or null when nothing has been written yet or the file cannot be read.
     */
    @Nullable
    public String read() {
        if (file == null) {
            return null;
        }
        try {
            return new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            App.getLog().w("read error: %s (%s)", ex.getLocalizedMessage(), file);
            return null;
        }
    }

    /**
     * Null removes the stored text.
     */
    public void write(@Nullable String content) {
        if (file == null) {
            return;
        }
        AtomicFile atomicFile = new AtomicFile(file);
        if (content == null) {
            // AtomicFile.delete removes the file and any backup, so a later read returns null.
            atomicFile.delete();
            return;
        }

        File parent = file.getParentFile();
        if (parent != null) {
            // startWrite creates its new file in this directory, so the directory must exist
            // first.
            parent.mkdirs();
        }

        FileOutputStream stream = null;
        try {
            stream = atomicFile.startWrite();
            stream.write(content.getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(stream);
        } catch (IOException ex) {
            if (stream != null) {
                // failWrite discards the partial write, and the previous text stays readable.
                atomicFile.failWrite(stream);
            }
            App.getLog().w("write error: %s (%s)", ex.getLocalizedMessage(), file);
        }
    }
}
