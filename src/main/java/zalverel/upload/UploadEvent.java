/*
 * Base for upload records: a type tag, a public sequence number, and two JSON forms supplied by
 * subclasses.
 */
package zalverel.upload;

import org.json.JSONObject;

public abstract class UploadEvent {
	public int sequenceNumber;
	public String type;
	
	public UploadEvent(String type) {
		this.type = type;
	}
	
	public abstract String toJsonString();
	public abstract JSONObject toJson();
}
