/*
 * Process-wide registry, created lazily with double-checked locking in getInstance, that maps
 * channel IDs to Channel2 objects in insertion order.
 */
package app.socket;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChannelRegistry {
	public static ChannelRegistry instance;
	public Map<String,Channel2> channels; 
	
	public ChannelRegistry(){
		initChannels();
	}
	
	public static ChannelRegistry getInstance() {
		if (instance == null) {
			synchronized (ChannelRegistry.class) {
				if (instance == null) {
					instance = new ChannelRegistry();
				}
			}
		}
		return instance;
	}
	
	private void initChannels() {
		if (channels == null) {
			channels = new LinkedHashMap<String, Channel2>();
		}
	}
	
	//获取
	public Channel2 getChannel(String channelId){
		// Not synchronized; returns null for an unknown ID.
		return channels.get(channelId);
	}
	
	//释放channel
	public synchronized void releaseChannel(String channelId){
	}
	
	//删除
	public synchronized void removeChannel(String channelId){
		channels.remove(channelId);
	}
	
	public synchronized void addChannel(Channel2 channel){
		// Adding an ID that already exists replaces the earlier channel but keeps its original
		// place in the iteration order.
		channels.put(channel.getId(), channel);
	}
}
