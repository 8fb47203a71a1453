/*
 * Static wrappers over android.net.TrafficStats for tagging sockets in network usage statistics.
 * On Android N and later, datagram sockets use the platform calls directly. On older versions, the
 * socket's descriptor is wrapped in a TaggedSocket and passed to the Socket-based calls instead.
 * The remaining methods are deprecated one-line pass-throughs.
 */
package zalverel.traffic;

import android.net.TrafficStats;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

public final class TrafficTagger {
    @Deprecated
    public static void incrementOpCount(int operationCount) {
        TrafficStats.incrementOperationCount(operationCount);
    }

    @Deprecated
    public static void untagSocket(Socket socket) throws SocketException {
        TrafficStats.untagSocket(socket);
    }

    public static void untagDatagramSocket(@NonNull DatagramSocket socket) throws SocketException {
        // Android N added untagDatagramSocket, so earlier versions take the descriptor fallback
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TrafficStats.untagDatagramSocket(socket);
            return;
        }

        ParcelFileDescriptor fdToDatagramSocket = ParcelFileDescriptor.fromDatagramSocket(socket);
        // The wrapper exposes the datagram socket's descriptor to untagSocket, which accepts only
        // a Socket.
        TrafficStats.untagSocket(new TaggedSocket(socket, fdToDatagramSocket.getFileDescriptor()));
        // detachFd drops the ParcelFileDescriptor's ownership of the descriptor, so it is not
        // closed through that object.
        fdToDatagramSocket.detachFd();
    }

    public static void tagDatagramSocket(@NonNull DatagramSocket socket) throws SocketException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TrafficStats.tagDatagramSocket(socket);
            return;
        }
        ParcelFileDescriptor fdToDatagramSocket = ParcelFileDescriptor.fromDatagramSocket(socket);
        // Same fallback as in untagDatagramSocket, but calling tagSocket.
        TrafficStats.tagSocket(new TaggedSocket(socket, fdToDatagramSocket.getFileDescriptor()));
        fdToDatagramSocket.detachFd();
    }
    @Deprecated
    public static void clearThreadStatsTag(){
        TrafficStats.clearThreadStatsTag();
    }
    @Deprecated
    public static void tagSocket(Socket socket) throws SocketException {
        TrafficStats.tagSocket(socket);
    }

    @Deprecated
    public static int getThreadStatsTag(){
        return TrafficStats.getThreadStatsTag();
    }

    @Deprecated
    public static void incrementOpCountBy(int tag,int count){
        TrafficStats.incrementOperationCount(tag,count);
    }

    @Deprecated
    public static void setThreadStatsTag(int tag){
        TrafficStats.setThreadStatsTag(tag);
    }
}
