package app.monitor;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;

public class LogLineOutputStream extends OutputStream {
	public int level;
	public StringBuilder buffer = new StringBuilder();



	public LogLineOutputStream(int level) {
		this.level = level;
	}


	private void flushLine() {
		try {
			if(!TextUtils.isEmpty(getBufferedText())) {
				LogEntry logEntry = new LogEntry(level, getBufferedText());
				LogQueue.getInstance().offer(logEntry);
				reset();
			}
		} catch (Exception e) {
		}
	}

	public void reset() {
		buffer.setLength(0);
	}

	public String getBufferedText() {
		return buffer.toString();
	}

	@Override
	public void write(int i) throws IOException {
		buffer.append((char)i);
		if(i=='\n') {
			flushLine();
		}
	}
}
