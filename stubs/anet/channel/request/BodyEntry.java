// Stand-in for the Alibaba network SDK (anet/anetwork, bundled with the accs push channel), which no
// public registry serves: the body of a request, as the callers name it.
package anet.channel.request;

public interface BodyEntry {
}
