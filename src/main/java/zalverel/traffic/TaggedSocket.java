/*
 * Lets a DatagramSocket's file descriptor be passed where a java.net.Socket is required, as
 * TrafficTagger does when tagging datagram sockets on older Android versions. The Socket is built
 * on a SocketImpl that stores only the descriptor and the datagram socket's local port. It never
 * connects, binds or moves data itself.
 */
package zalverel.traffic;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

public class TaggedSocket extends Socket {
    /**
     * Every SocketImpl operation throws UnsupportedOperationException, so the wrapper only serves
     * code that reads its descriptor or port; any call that reaches this impl fails.
     */
    public static class DatagramFdSocketImpl extends SocketImpl {

        /**
         * localport and fd are SocketImpl's protected fields; the descriptor is stored as given,
         * so its lifetime stays with the caller.
         */
        public DatagramFdSocketImpl(DatagramSocket socket, FileDescriptor fileDescriptor) {
            this.localport = socket.getLocalPort();
            this.fd = fileDescriptor;
        }

        @Override
        public void create(boolean z) throws IOException {
            // Throwing here means this impl is never used to create a new native socket.
            throw new UnsupportedOperationException();
        }

        @Override
        public void connect(String host, int port) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void connect(InetAddress address, int port) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void connect(SocketAddress socketAddress, int timeout) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void bind(InetAddress address, int port) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void listen(int backlog) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void accept(SocketImpl impl) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int available() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws IOException {
            // close throws too, so the descriptor cannot be closed through this wrapper.
            throw new UnsupportedOperationException();
        }

        @Override
        public void sendUrgentData(int data) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getOption(int optID) throws SocketException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setOption(int optID, Object value) throws SocketException {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * The protected Socket(SocketImpl) constructor opens nothing, so no new native socket is
     * created.
     */
    public TaggedSocket(DatagramSocket socket, FileDescriptor fileDescriptor) throws SocketException {
        super(new DatagramFdSocketImpl(socket, fileDescriptor));
    }
}
