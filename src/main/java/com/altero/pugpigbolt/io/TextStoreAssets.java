/*
 * Reads a bundled Android asset file as text through the TextStore interface; the store is
 * read-only, so read() streams the whole asset into one string and write() always throws.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;

import java.io.InputStream;
import java.io.InputStreamReader;

public class TextStoreAssets extends TextStore {

    private final Context context;
    private final String assetsFileName;

    public TextStoreAssets(@NonNull Context context, @NonNull String assetsFileName) {
        super(null);

        this.context = context;
        this.assetsFileName = assetsFileName;
    }

    @Override
    @Nullable
    public String read() {
        // Reads in chunks of up to 16K characters until read() returns zero or less. On any
        // failure it logs a warning and returns whatever was read so far, so a missing asset gives
        // an empty string, never null.
        StringBuilder stringBuilder = new StringBuilder(32*1024);
        char[] buffer = new char[16*1024];

        try (InputStream inputStream = context.getAssets().open(assetsFileName);
             InputStreamReader inputReader = new InputStreamReader(inputStream)) {

            while (true) {
                int count = inputReader.read(buffer);
                if (count <= 0) {
                    break;
                }
                stringBuilder.append(buffer, 0, count);
            }
        } catch (Exception ex) {
            App.getLog().w("read error: %s (%s)", ex.getLocalizedMessage(), assetsFileName);
        }

        return stringBuilder.toString();
    }

    @Override
    public void write(@Nullable String content) {
        throw new RuntimeException("TextAssetsStore does not support writes!");
    }
}
