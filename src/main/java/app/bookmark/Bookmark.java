/*
 * Holds one bookmark as a plain record: the file identity string, the page index and the time it
 * was added, exposed both as public fields and through matching getters and setters.
 */
package app.bookmark;

public class Bookmark {
	
	public String fileIdentity;
	public int pageIndex;
	public long addedTime;
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public long getAddedTime() {
		return addedTime;
	}
	
	public String getFileIdentity() {
		return fileIdentity;
	}
	
	public void setAddedTime(long addedTime) {
		this.addedTime = addedTime;
	}
	
	public void setFileIdentity(String fileIdentity) {
		this.fileIdentity = fileIdentity;
	}
}
