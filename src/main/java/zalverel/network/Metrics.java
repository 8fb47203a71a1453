/*
 * Read-only views handed to listeners. DataProgress carries bytes with size, progress and
 * completed-size values, and StatisticsReport carries statistics, a description and an error code.
 */
package zalverel.network;

import anetwork.channel.statist.StatisticData;

public class Metrics {

    public interface DataProgress {
    	byte[] getBytes();

        String getDesc();  	
    	
        int getSize();
        
        int getProgress();
        
        int getCompletedSize();
    }

    public interface StatisticsReport {
        
    	StatisticData getStatisticData();

        String getDesc();  	
    	
        int getErrorCode();
    }
}
