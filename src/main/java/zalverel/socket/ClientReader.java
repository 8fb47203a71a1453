/*
 * Reads text from one socket on its own thread, collecting it in a StringBuilder and watching for
 * frames bounded by SOAP_BEGIN and SOAP_END. Once a complete frame is buffered, the whole buffered
 * text goes to MessageHandler.handleMessage. A true result ends reading; otherwise the frame is
 * cut from the front. The loop also ends at end of stream, on an exception, or when more than
 * 16384 characters are pending, and the socket is then closed.
 */
package zalverel.socket;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.CharBuffer;

public class ClientReader implements Runnable {

    public Socket socket;

    public Channel client;

    public ClientWriter writer;

    /**
     * Holds text received but not yet consumed; only the reading thread touches it.
     */
    public StringBuilder buffer = new StringBuilder();

    public ClientReader(Socket socket, ClientWriter writer, Channel client) {
        this.socket = socket;
        this.client = client;
        this.writer = writer;
    }

    @Override
    public void run() {
        try {
            Reader reader = new InputStreamReader(socket.getInputStream());
            CharBuffer charBuffer = CharBuffer.allocate(8192);

            while (reader.read(charBuffer) != -1) {

                ((Buffer) charBuffer).flip();
                buffer.append(charBuffer.toString());

                String temp = buffer.toString();
                // handleMessage strips every marker from the whole buffer, so an exit word is
                // recognised only when the buffer holds that one frame and nothing else.
                if (temp.indexOf(SocketMessages.SOAP_BEGIN) != -1 && temp.indexOf(SocketMessages.SOAP_END) != -1) {
                    if (MessageHandler.handleMessage(client, writer, temp)) {
                        break;
                    } else {
                        // Example: in "<SOAP-BEGIN>enter</SOAP-END>" the end marker starts at
                        // index 17, so characters 0 to 28 are deleted and the buffer empties.
                        buffer.delete(0, buffer.indexOf(SocketMessages.SOAP_END) + SocketMessages.SOAP_END.length());
                    }
                } else if (temp.indexOf(SocketMessages.SOAP_BEGIN) != -1) {
                    // Drop anything before the start of a message
                    buffer.delete(0, buffer.indexOf(SocketMessages.SOAP_BEGIN));
                }

                // Stop reading once the pending data grows too large
                if (buffer.length() > 16384) {
                    break;
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            // Runs however the loop ended, so a true handleMessage result, a stream end or an
            // error all lead to the socket being closed.
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
    }
}
