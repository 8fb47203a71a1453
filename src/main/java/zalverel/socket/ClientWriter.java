/*
 * Sends framed messages over one socket from its own thread, fed through a single pending slot.
 * send wraps the text in SOAP_BEGIN and SOAP_END and wakes the thread, and stop sets a flag and
 * wakes it. The thread exits on stop or right after writing an acknowledgement exit.
 */
package zalverel.socket;

import com.torbedor.iReader.tools.LOG;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class ClientWriter implements Runnable {

    public Socket socket;

    /**
     * One-message slot: a send made before the thread takes the previous value replaces it.
     */
    public volatile String pendingMessage;

    public volatile boolean stopped;

    public ClientWriter(Socket socket) {
        this.socket = socket;
    }

    public void stop() {
        // The flag is set before notify, so a waiting thread sees it when it rechecks the loop
        // condition.
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public void send(String message) {
        synchronized (this) {
            pendingMessage = SocketMessages.SOAP_BEGIN + message + SocketMessages.SOAP_END;
            notify();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Wait until a message is queued or the writer is stopped
                String message;
                synchronized (this) {
                    while (pendingMessage == null && !stopped) {
                        wait();
                    }
                    message = pendingMessage;
                    pendingMessage = null;
                }
                // Checked after taking the slot, so a message still pending at stop time is
                // dropped.
                if (stopped) {
                    break;
                }
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                writer.write(message);
                writer.flush();
                // An acknowledged exit ends the writer
                if (MessageHandler.isAceExit(message)) {
                    break;
                }
            } catch (Exception e) {
                // Any error is logged and the loop goes back to waiting for the next message.
                LOG.e(e);
            }
        }
    }
}
