/*
 * Holds one share channel as plain fields and maps its type string onto a ShareEnum value.
 */
package zalverel.share;

import com.torbedor.iReader.Platform.Share.ShareEnum;

/**
 *
 * 分享渠道Item
 */
public class ShareItem {
	
	/**分享渠道标识*/
	public  String type;

	/**分享渠道标题*/
	public String title;
	
	/**分享渠道图标Url*/
	public String url;
	
	/**排序*/
	public  int order;

	
	/**
	 * 获取分享渠道Enum
	 */
	public ShareEnum getShareEnum() {
		
		// Stays NONE when type matches none of the six strings; type must not be null, since
		// equals is called on it.
		ShareEnum shareEnum = ShareEnum.NONE;

		if (type.equals("sina")) {
			shareEnum = ShareEnum.WEIBO;
		} else if (type.equals("weixin")) {
			shareEnum = ShareEnum.WEIXIN;
		} else if (type.equals("weixin_friend")) {
			shareEnum = ShareEnum.WEIXIN_FRIEND;
		} else if (type.equals("qq")) {
			shareEnum = ShareEnum.QQ;
		} else if (type.equals("qq_zone")) {
			shareEnum = ShareEnum.QQ_ZONE;
		} else if (type.equals("other")) {
			shareEnum = ShareEnum.OTHER;
		}

		return shareEnum;
	}
	
	
	

}
