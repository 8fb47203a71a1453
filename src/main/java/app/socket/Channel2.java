/*
 * Pairs a channel ID with its Connection; ChannelRegistry keys channels by that ID.
 */
package app.socket;

public class Channel2 {
	
	public Connection connection;
	public String id;
	
	public Channel2(String id, Connection connection){
		this.id = id;
		this.connection = connection;
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	public String getId(){
		return id;
	}

}
