/*
 * Declares one no-argument callback, onDone, returning nothing.
 */
package app.file;

public interface OnDoneListener{
		void onDone();
	}
