/*
 * Callback for progress reports with a code, a progress value, and the processed and total sizes.
 */
package app.media;

public interface ProgressListener {
   boolean accept(int code, int progress, int processedSize, int totalSize);
}
