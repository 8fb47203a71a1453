/*
 * An OutputStream that turns written bytes into text lines and queues each non-empty line, with
 * the stream's level, as a LogEntry on LogQueue. Non-ASCII bytes are held until the next ASCII
 * byte arrives and are then decoded together as UTF-8.
 */
package app.monitor;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogLineOutputStream extends OutputStream {
	public int level;
	public StringBuilder buffer = new StringBuilder();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();



	public LogLineOutputStream(int level) {
		this.level = level;
	}


	private void flushLine() {
		try {
			if(!TextUtils.isEmpty(getBufferedText())) {
				LogEntry logEntry = new LogEntry(level, getBufferedText());
				// Errors while queuing are swallowed, and in that case the buffer is not reset.
				LogQueue.getInstance().offer(logEntry);
				reset();
			}
		} catch (Exception e) {
		}
	}

	public void reset() {
		buffer.setLength(0);
		pending.reset();
	}

	public String getBufferedText() {
		return buffer.toString();
	}

	@Override
	public void write(int i) throws IOException {
		// Example: bytes 0xE4 0xB8 0xAD wait in pending, and the next ASCII byte decodes them as
		// one character before it is appended itself.
		if((i & 0x80) == 0) {
			if(pending.size() > 0) {
				buffer.append(new String(pending.toByteArray(), "UTF-8"));
				pending.reset();
			}
			buffer.append((char)i);
		} else {
			pending.write(i);
		}
		// The newline stays at the end of the queued text.
		if(i=='\n') {
			flushLine();
		}
	}
}
