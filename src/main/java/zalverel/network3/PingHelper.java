/*
 * Runs the system ping command a fixed number of times and turns its output into a short summary.
 * runPing joins all stdout lines and returns an empty string on failure. pingHost searches that
 * text for a reply to the first packet. It returns the raw output when a reply is found, an
 * unknown-host message when the output is empty, and a timeout message otherwise.
 */
package zalverel.network3;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 执行ping命令并整理结果
 */
public class PingHelper {
    /**
     * Lookbehind and lookahead match whatever lies between "from " and the first packet's ":
     * icmp_seq=1 ttl=", so a match means packet 1 got a reply.
     */
    public static final String replyPattern = "(?<=from ).*(?=: icmp_seq=1 ttl=)";
    public final int pingCount;

    public PingHelper(int pingCount) {
        this.pingCount = pingCount;
    }

    private String runPing(String hostname) {
        String ret = "";
        BufferedReader reader = null;
        Process p = null;
        try {
            // The host is appended directly; exec splits the command string on whitespace.
            String ping = "ping -c " + pingCount + " " + hostname;
            p = Runtime.getRuntime().exec(ping);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String content;
            while ((content = reader.readLine()) != null) {
                // Lines are joined without separators, so the result is one unbroken string.
                ret += content;
            }
            reader.close();
            // Waits for exit only after stdout is fully read; on an I/O error or interrupt,
            // whatever was read so far is returned.
            p.waitFor();
        } catch (IOException e) {
            LOG.e(e);
        } catch (InterruptedException e) {
            LOG.e(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (p != null) {
                try {
                    p.destroy();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    public String pingHost(String host) {
        StringBuilder pingResult = new StringBuilder(500);
        String pingRet = runPing(host);
        Pattern ipPattern = Pattern.compile(replyPattern);
        Matcher ipMatcher = ipPattern.matcher(pingRet);
        boolean foundIP = ipMatcher.find();
        if (foundIP) {
            pingResult.append(pingRet);
        } else if (pingRet.length() == 0) {
            pingResult.append("ping: cannot resolve " + host + ": Unknown host");
        } else {
            // Output without a first-packet reply is reported as a timeout.
            pingResult.append("ping: cannot resolve " + host + ": Timeout");
        }
        return pingResult.toString();
    }
}
