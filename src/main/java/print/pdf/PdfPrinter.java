/*
 * Runs the adapter's lifecycle by hand. It calls onStart, then onLayout as a first layout with no
 * old attributes and no extras, and from the layout's finished callback a single onWrite of every
 * page into a newly opened descriptor. Each way out ends in onFinish: the file won't open, layout
 * fails or is cancelled, or the write finishes, fails or is cancelled. Every write outcome closes
 * the descriptor first. Only a finished write reaches the listener; on any other outcome it hears
 * nothing.
 */
package print.pdf;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

import net.belvavio.browses.SelectListener;

/**
 * Prints a PrintDocumentAdapter straight into a PDF file, without the system print UI: the
 * adapter is laid out with the given attributes, all pages are written to dir/fileName, and the
 * listener gets the file's path once the write has finished.
 */
public class PdfPrinter {
    /**
     * Shared by every print call on this instance; each layout gets these same attributes.
     */
    private final PrintAttributes printAttributes;

    public PdfPrinter(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public void print(final PrintDocumentAdapter printAdapter, final File dir, final String fileName, final SelectListener listener) {
        printAdapter.onStart();
        // The CancellationSignal objects are kept by nothing here, so any cancellation reported
        // back comes from the adapter itself.
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final File file = new File(dir, fileName);
                final ParcelFileDescriptor output = openOutput(file);
                // No file to write to: finish so onStart stays paired, and return without calling
                // the listener.
                if (output == null) {
                    printAdapter.onFinish();
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The descriptor is closed before the path goes out, so the listener is
                        // handed a complete file.
                        close(output);
                        printAdapter.onFinish();
                        if (listener != null) listener.onSelect(file.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(output);
                        printAdapter.onFinish();
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(output);
                        printAdapter.onFinish();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                printAdapter.onFinish();
            }

            @Override
            public void onLayoutCancelled() {
                printAdapter.onFinish();
            }
        }, null);
    }

    /** Opens (creating or emptying) the target file for writing; null when it can't be opened. */
    private static ParcelFileDescriptor openOutput(File file) {
        File dir = file.getParentFile();
        // The result of mkdirs is not checked; if the folder is still missing, open throws and
        // null comes back.
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        try {
            // MODE_TRUNCATE empties an existing file, so a shorter PDF leaves no old bytes behind
            // it.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A failing close is ignored, since the outcome of the write is already settled.
     */
    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
