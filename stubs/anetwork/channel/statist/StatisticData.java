// Stand-in for the Alibaba network SDK (anet/anetwork, bundled with the accs push channel), which no
// public registry serves: the statistics of one request, as the callers name them.
package anetwork.channel.statist;

public class StatisticData {
}
