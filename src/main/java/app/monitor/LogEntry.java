/*
 * Holds one captured log line with its level; toString returns only the text.
 */
package app.monitor;

public class LogEntry {
	public int level;
	public String text;

	public LogEntry(int level, String text) {
		this.level = level;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
