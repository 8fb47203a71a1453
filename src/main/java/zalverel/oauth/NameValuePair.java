/*
 * An immutable name and value pair used as one query parameter. Equality, hash and ordering all
 * use both fields, so pairs sort by name and then by value.
 */
package zalverel.oauth;

/**
 * 参数键值对
 */
public class NameValuePair implements Comparable<NameValuePair> {
	public final String name;
	public final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String toEncodedString() {
		// Encodes name and value separately with BatchDownloadTask.encode, so only the joining '='
		// stays literal.
		return BatchDownloadTask.encode(this.name).concat("=").concat(BatchDownloadTask.encode(this.value));
	}

	public boolean equals(Object paramObject) {
		if (paramObject == null)
			return false;
		if (paramObject == this)
			return true;
		if (!(paramObject instanceof NameValuePair))
			return false;
		NameValuePair localNameValuePair = (NameValuePair) paramObject;
		return (localNameValuePair.name.equals(this.name))
				&& (localNameValuePair.value.equals(this.value));
	}

	public int hashCode() {
		return this.name.hashCode() + this.value.hashCode();
	}

	public int compareTo(NameValuePair paramNameValuePair) {
		int i = this.name.compareTo(paramNameValuePair.name);
		if (i == 0)
			i = this.value.compareTo(paramNameValuePair.value);
		return i;
	}

}
