/*
 * Holds four integer message counts (total, unread, read and urgent) as public fields with
 * matching getters and setters. Nothing here keeps unread and read consistent with total.
 */
package zalverel.message;

public class UnreadCounts {
    public int total;
    public int unread;
    public int read;
    public int urgent;

    public int getTotal() {
        return this.total;
    }

    public void setUrgent(int urgent) {
        this.urgent = urgent;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getRead() {
        return this.read;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getUnread() {
        return this.unread;
    }

    public int getUrgent() {
        return this.urgent;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
