/*
 * Result of a send: body bytes, status code, headers mapped to lists of values, a description,
 * statistics and any error.
 */
package zalverel.network;

import anetwork.channel.statist.StatisticData;

import java.util.List;
import java.util.Map;

public interface Response2 {
    byte[] getBytes();

    StatisticData getStatisticData();
    
    String getDesc();
    
    int getStatusCode();
    
    Map<String, List<String>> getHeaders();

    Throwable getError();
}
