/*
 * Saves an HTTP response body to a local file, opens its first page with PdfRenderer and renders
 * that page into bitmaps. A single static lock shared by all instances serialises opening,
 * rendering and closing. Closing is deferred: onDestroy marks the instance and queues it, and
 * whichever thread next holds the lock with the queue non-empty closes the page and renderer and
 * deletes the file. The expected order is constructor, any number of renderInto calls, then
 * onDestroy once.
 */
package com.altero.pugpigbolt.ui.views;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloaderUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Response;

public class PdfPageRenderer {

    // thread safety
    private static final ReentrantLock pdfLock = new ReentrantLock();
    // instances whose close was requested but not yet applied
    private static final ConcurrentLinkedQueue<PdfPageRenderer> pendingCloses = new ConcurrentLinkedQueue<>();

    /**
     * Page size as reported by PdfRenderer.Page. It is set only when opening reaches page 0;
     * otherwise it stays 0.
     */
    int pageWidth;
    int pageHeight;

    private PdfRenderer renderer;
    private PdfRenderer.Page pdfPage;
    private File localPdfFile;
    /**
     * Once true, render and open calls skip their work under the lock, even before the queued
     * close has run.
     */
    private boolean shouldClose = false;

    PdfPageRenderer(Response response) {
        // If no file results, openPdf returns at once, pdfPage stays null and both renderInto
        // overloads do nothing.
        localPdfFile = DownloaderUtils.saveRawResponse(response, "pdf");
        openPdf();
    }

    void onDestroy() {
        closePdf();
    }

    void renderInto(@NonNull Bitmap dest, @Nullable Rect clip) {
        if (pdfPage != null) {
            pdfLock.lock();
            try {
                // Rechecked under the lock because onDestroy can run on another thread after the
                // pdfPage check.
                if (!shouldClose) {
                    long timer = System.currentTimeMillis();
                    // A null transform lets PdfRenderer scale the page to the bitmap, or to the
                    // clip when one is given.
                    pdfPage.render(dest, clip, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    long time = System.currentTimeMillis() - timer;
                    if (time > 1000) {
                        App.getLog().w("PDF slow render: %dms", time);
                    }
                }
            } finally {
                pdfLock.unlock();
            }

            // Runs, after unlocking, any closes queued while this render held the lock and other
            // threads' tryLock failed.
            applyPendingCloses();
        }
    }

    void renderInto(@NonNull Bitmap dest, @NonNull Matrix m) {
        if (pdfPage != null) {
            pdfLock.lock();
            try {
                if (!shouldClose) {
                    long timer = System.currentTimeMillis();
                    // The matrix maps page coordinates to bitmap pixels.
                    pdfPage.render(dest, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    long time = System.currentTimeMillis() - timer;
                    if (time > 1000) {
                        App.getLog().w("PDF slow render: %dms", time);
                    }
                }
            } finally {
                pdfLock.unlock();
            }

            applyPendingCloses();
        }
    }

    @SuppressLint("NewApi")
    private void openPdf() {
        if (localPdfFile == null) return;

        pdfLock.lock();
        // The label lets the IOException path leave the block through finally. The lock is
        // released and pending closes still run below.
        opening:
        try {
            if (!shouldClose) {
                long timer = System.currentTimeMillis();
                try {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(localPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(pfd);
                } catch (IOException e) {
                    App.getLog().w("PDF renderer couldn't use file: %s", e.toString());
                    // still apply pending closes below
                    break opening;
                }

                int pageCount = renderer.getPageCount();
                // Only page 0 is ever used; other page counts are logged, not refused.
                if (pageCount != 1) {
                    App.getLog().w("PDF renderer malformed PDF (%d pages)", pageCount);
                }

                pdfPage = renderer.openPage(0);

                pageWidth = pdfPage.getWidth();
                pageHeight = pdfPage.getHeight();

                // A non-positive size is only logged; rendering still proceeds with these values.
                if (pageWidth <= 0 || pageHeight <= 0) {
                    App.getLog().w("PDF renderer malformed PDF (%d x %d)", pageWidth, pageHeight);
                }

                App.getLog().i("PDF opened in %dms", System.currentTimeMillis() - timer);
            }
        } finally {
            pdfLock.unlock();
        }

        applyPendingCloses();
    }

    private void closePdf() {
        // The real close happens under the lock in closeNow, possibly on another thread that is
        // rendering.
        shouldClose = true;
        pendingCloses.add(this);

        applyPendingCloses();
    }

    @SuppressLint("NewApi")
    private void applyPendingCloses() {
        // The outer loop rechecks the queue after unlocking, since another instance may have
        // queued itself after the inner poll emptied the queue but before its tryLock could
        // succeed.
        while (!pendingCloses.isEmpty()) {
            // tryLock never blocks. If any instance holds the lock, its own
            // applyPendingCloses call after unlocking finishes the close.
            if (!pdfLock.tryLock()) {
                return;
            }
            try {
                PdfPageRenderer r;
                while ((r = pendingCloses.poll()) != null) {
                    r.closeNow();
                }
            } finally {
                pdfLock.unlock();
            }
        }
    }

    @SuppressLint("NewApi")
    private void closeNow() {
        if (pdfPage != null) {
            try {
                // The page is closed before the renderer, as PdfRenderer requires. Failures are
                // ignored so the file is still deleted.
                pdfPage.close();
            } catch (Exception ex) {
                // ignore
            }
            pdfPage = null;
        }

        if (renderer != null) {
            try {
                renderer.close();
            } catch (Exception ex) {
                // ignore
            }
            renderer = null;
        }

        if (localPdfFile != null) {
            if (!localPdfFile.delete()) {
                App.getLog().w("PDF couldn't remove temporary file");
            }
            // Nulling each field makes a second closeNow do nothing.
            localPdfFile = null;
        }
    }

}
