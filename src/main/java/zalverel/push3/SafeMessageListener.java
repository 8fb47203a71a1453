/*
 * Wraps another MessageListener and forwards each callback to it unchanged. Any Throwable from the
 * delegate is caught and dropped without logging, so a failing listener never propagates an error
 * back to the code that dispatches messages.
 */
package zalverel.push3;

import java.util.List;
import java.util.Set;

public class SafeMessageListener implements MessageListener {

    /**
     * The delegate is not null-checked; a null delegate turns every call into a silent no-op,
     * because the resulting NullPointerException is caught.
     */
    public MessageListener delegate;

    public SafeMessageListener(MessageListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onMessageIds(Set<String> messageIds) {
        try { delegate.onMessageIds(messageIds); } catch (Throwable ignored) { }
    }

    @Override
    public void onStart() {
        try { delegate.onStart(); } catch (Throwable ignored) { }
    }

    @Override
    public void onMessages(List<MessageInfo> messageInfoList) {
        try { delegate.onMessages(messageInfoList); } catch (Throwable ignored) { }
    }

    @Override
    public void onStop() {
        try { delegate.onStop(); } catch (Throwable ignored) { }
    }

    @Override
    public void onMessage(MessageInfo messageInfo) {
        try { delegate.onMessage(messageInfo); } catch (Throwable ignored) { }
    }

    @Override
    public void onClear() {
        try { delegate.onClear(); } catch (Throwable ignored) { }
    }
}
