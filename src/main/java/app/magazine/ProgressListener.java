/*
 * Receives progress as the amount done so far and the total size.
 */
package app.magazine;

public interface ProgressListener {
	
	public void onProgress(int uploadSize, int totalSize);
}
