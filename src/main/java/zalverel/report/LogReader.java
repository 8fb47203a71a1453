/*
 * Captures recent logcat output at warning level or higher as one newline-joined string.
 * dumpLogcat runs logcat as a child process and passes its output stream to readLines. readLines
 * either keeps every line or keeps a limited list of lines.
 */
package zalverel.report;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.BoundedLinkedList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LogReader
{

	public static final int READ_BUFFER_SIZE = 8192;
	public static final int MAX_LINES = 100;
	public static final int UNLIMITED_LINES = -1;

	public int pid;

	public LogReader()
	{
	}

	public String dumpLogcat()
	{
		pid = android.os.Process.myPid();

		// This value is returned unchanged when starting the process or reading its output throws
		// an IOException.
		String ret = "N/A";
		List<String> cmd = new ArrayList<String>();
		cmd.add("logcat");
		cmd.add("-t");
		cmd.add(Integer.toString(MAX_LINES));
		cmd.add("-v");
		cmd.add("time");
		// The filter "*:W" applies warning level to every tag, and "-t" asks logcat for only its
		// last MAX_LINES lines.
		cmd.add("*:W");

		try
		{
			final ProcessBuilder builder = new ProcessBuilder();
			// The error stream is merged into standard output, so any error text from logcat is
			// read along with the log lines.
			Process process = builder.command(cmd).redirectErrorStream(true).start();
			ret = readLines(process.getInputStream(), MAX_LINES);
			process.destroy();
		}
		catch (IOException e)
		{
			LOG.E("log", e.getMessage());
		}
		return ret;
	}

	public String readLines(final InputStream in, final int maxLines) throws IOException
	{
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(in), READ_BUFFER_SIZE);

		try
		{
			final List<String> lines;
			// With a limit, lines are added to a BoundedLinkedList of that capacity; with
			// UNLIMITED_LINES every line read is kept.
			if (maxLines == UNLIMITED_LINES)
			{
				lines = new LinkedList<String>();
			}
			else
			{
				lines = new BoundedLinkedList<String>(maxLines);
			}

			String line;
			while ((line = bufReader.readLine()) != null)
			{
				lines.add(line);
			}
			return TextUtils.join("\n", lines);
		}
		finally
		{
			Util.close(bufReader);
		}
	}

}
