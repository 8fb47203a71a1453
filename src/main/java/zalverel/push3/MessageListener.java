/*
 * Callbacks for message delivery: a start and stop pair, single or batched messages, a set of
 * message ids, and a clear notice.
 */
package zalverel.push3;

import java.util.List;
import java.util.Set;

public interface MessageListener {

    void onMessageIds(Set<String> messageIds);

    void onStart();

    void onMessages(List<MessageInfo> messageInfoList);

    void onStop();

    void onMessage(MessageInfo messageInfo);

    void onClear();
}
