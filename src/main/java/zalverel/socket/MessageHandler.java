/*
 * Interprets the exit handshake for the reader and writer threads. A peer's exit request is
 * answered with the matching acknowledgement, the channel is shut down and the app is told through
 * a broadcast. An acknowledgement instead stops the local writer and shuts the channel down.
 * Matching is done on the text left after all frame markers are removed.
 */
package zalverel.socket;

import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;

public class MessageHandler {

    /**
     * True when the text, with markers removed, is exactly one of the two acknowledgement words;
     * ClientWriter uses this to end its loop after writing one. Example:
     * "<SOAP-BEGIN>ace_client_exit</SOAP-END>" becomes "ace_client_exit" and gives true.
     */
    public static boolean isAceExit(String message) {
        String realMessage = message.replace(SocketMessages.SOAP_BEGIN, "").replace(SocketMessages.SOAP_END, "");
        int type = -1;
        switch (realMessage) {
            case SocketMessages.ACE_CLIENT_EXIT:
                type = 0;
                break;
            case SocketMessages.ACE_SERVER_EXIT:
                type = 1;
                break;
        }
        if (type == 0 || type == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for any of the four exit words, telling ClientReader to stop. Any other text
     * returns false and the reader keeps the connection open.
     */
    public static boolean handleMessage(Channel channel, ClientWriter writer, String message) {
        String realMessage = message.replace(SocketMessages.SOAP_BEGIN, "").replace(SocketMessages.SOAP_END, "");
        int type = -1;
        switch (realMessage) {
            case SocketMessages.CLIENT_EXIT:
                type = 0;
                break;
            case SocketMessages.SERVER_EXIT:
                type = 1;
                break;
            case SocketMessages.ACE_CLIENT_EXIT:
                type = 2;
                break;
            case SocketMessages.ACE_SERVER_EXIT:
                type = 3;
                break;
        }
        switch (type) {
            case 0:
                // The reply is queued before shutDown, and shutDown uses ExecutorService.shutdown,
                // which does not interrupt the running writer, so this reply can still be written.
                writer.send(SocketMessages.ACE_CLIENT_EXIT);
                channel.shutDown();
                broadcastExitAction(realMessage);
                return true;
            case 1:
                writer.send(SocketMessages.ACE_SERVER_EXIT);
                channel.shutDown();
                broadcastExitAction(realMessage);
                return true;
            case 2:
            case 3:
                // Our own exit was acknowledged, so nothing more is sent and the writer thread is
                // released.
                writer.stop();
                channel.shutDown();
                return true;
        }
        return false;
    }

    /**
     * Only the two request words map to an action; any other value posts nothing.
     */
    public static void broadcastExitAction(final String type) {
        if (APP.getCurrHandler() == null) {
            return;
        }
        String action = null;
        switch (type) {
            case SocketMessages.CLIENT_EXIT:
                action = "ACTION_WIFI_CLIENT_EXIT";
                break;
            case SocketMessages.SERVER_EXIT:
                action = "ACTION_WIFI_SERVER_EXIT";
                break;
        }
        if (action != null) {
            final String finalAction = action;
            // Posted so that sendBroadcast runs on that handler's thread rather than on the socket
            // thread.
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    ActionManager.sendBroadcast(new Intent(finalAction));
                }
            });
        }
    }
}
