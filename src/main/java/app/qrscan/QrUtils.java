/*
 * Static helpers for handling scan results: checking whether a decoded string is an HTTP(S) link,
 * whether its host or query marks it as a link to open, and whether it carries a particular port.
 * They also sort barcode formats into one- and two-dimensional groups and turn server JSON into
 * LinkInfo, BookInfo lists and ErrorInfo. Every parser tolerates a null root: the object parsers
 * return null and parseBookList returns an empty list.
 */
package app.qrscan;

import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QrUtils
{
	public static final String qrLinkType = "QRLink";
	public static final String qrDownloadType = "QRDownload";
	public static final String qrErrorType = "QRError";
	public static final String[] TWO_D_FORMATS = { "QR_CODE", "DATA_MATRIX", "PDF417" };
	public static final String[] ONE_D_FORMATS = { "UPC_E", "UPC_A", "EAN_8", "EAN_13", "UPC_EAN_EXTENSION", "CODE_128",
		"CODE_39", "CODE_93", "CODABAR", "ITF", "RSS14", "RSS_EXPANDED" };

	/**
	 * 判断字符串是否是http://或https://
	 * @param url
	 * @return
	 */
	public static boolean isHttpUrl(String url)
	{
		if (TextUtils.isEmpty(url))
		{
			return false;
		}

		if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 解析推广链接数据
	 * @param root
	 * @return
	 */
	public static LinkInfo parseLinkInfo(JSONObject root)
	{
		if(root == null)
		{
			return null;
		}
		
		LinkInfo resut = new LinkInfo();
		// A missing link type defaults to "inside" and a missing url to an empty string.
		resut.target = root.optString("linkType", "inside");
		resut.url = root.optString("url", "");
		
		return resut;
	}
	
	/**
	 * 分析推广下载数据
	 * @param root
	 * @return
	 */
	public static ArrayList<BookInfo> parseBookList(JSONObject root)
	{
		ArrayList<BookInfo> list = new ArrayList<BookInfo>();
		if(root == null)
		{
			return list;
		}
		
		try
		{
			JSONArray books = root.optJSONArray("books");
			if(books == null)
			{
				return list;
			}
			int length = books.length();
			JSONObject item = null;
			BookInfo bookInfo = null;
			JSONObject bookCatalog = null;
			for(int i = 0; i < length; i++)
			{
				item = books.getJSONObject(i);
				bookInfo = new BookInfo();
				bookInfo.json = item;
				bookInfo.bookId = item.optInt("BookId", 0);
				bookInfo.bookName = item.optString("BookName", "");
				bookInfo.downloadUrl = item.optString("DownloadURL", "");
				bookInfo.fileName = item.optString("FileName", "");
				bookInfo.type = item.optInt("Type", 0);
				bookInfo.source = item.optInt("Source", 0);
				bookInfo.data = item.optJSONObject("Data");
				
				bookCatalog = item.optJSONObject("bookCatalog");
				if(bookCatalog != null)
				{
					JSONObject catalogData = bookCatalog.optJSONObject("data");
					bookInfo.bookType = bookCatalog.optInt("bookType", 0);
					// Missing catalog fields fall back to 0, or to an empty string for genreName,
					// through the opt getters.
					bookInfo.catalogType = bookCatalog.optInt("type");
					if(catalogData != null)
					{
						bookInfo.genreName = catalogData.optString("genreName");
						bookInfo.genreId = catalogData.optInt("genreId");
						bookInfo.orderId = catalogData.optInt("orderId");
					}
				}
				list.add(bookInfo);
			}
		}
		catch(Exception e)
		{
			LOG.e(e);
		}
		 
		return list;
	}
	
	/**
	 * Compares the enum's name with ONE_D_FORMATS, so a format is one-dimensional only if its name
	 * is listed there.
	 */
	public static boolean isOneDFormat(BarcodeFormat format)
	{
		if(format == null || format.name() == null)
		{
			return false;
		}
		
		String cur = format.name();
		for(String oneDFormat : ONE_D_FORMATS)
		{
			if(cur.equals(oneDFormat))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 分析错误数据
	 * @param root
	 * @return
	 */
	public static ErrorInfo parseErrorInfo(JSONObject root)
	{
		if(root == null)
		{
			return null;
		}
		
		ErrorInfo errorInfo = new ErrorInfo();
		// -1 marks a response with no error code.
		errorInfo.errorCode = root.optInt("ErrorCode", -1);
		errorInfo.errorDesc = root.optString("ErrorDesc", "");
		return errorInfo;
	}
	
	public static boolean isTwoDFormat(BarcodeFormat format)
	{
		if(format == null || format.name() == null)
		{
			return false;
		}
		
		String cur = format.name();
		for(String twoDFormat : TWO_D_FORMATS)
		{
			if(cur.equals(twoDFormat))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断解析出来的数据是否需要展开成链接
	 * @param url
	 * @return
	 */
	public static boolean isAllowedHost(String url) 
	{
		if(url == null)
		{
			return false;
		}
		
		// The parsed host is tested, and the query for the promotion marker. A URL with no host
		// returns false.
		String host = Uri.parse(url).getHost();
		if(host != null)
		{
			boolean isIp = isIpAddress(host);
			if ((isHostOrSubdomain(host, "vendor.example") && !host.endsWith("img.ad.vendor.example")) 
				|| (isHostOrSubdomain(host, "reader.example") && !host.endsWith("d.reader.example") && !host.endsWith("img.reader.example")) 
					|| isHostOrSubdomain(host, "mall.vendor.example") || (isIp && (host.startsWith("203.0.113.1") || host.startsWith("203.0.113.2") || host.startsWith("192.168.6"))) 
						|| isHostOrSubdomain(host, "log.tracker.example") || isHostOrSubdomain(host, "log.reader.example")
						|| host.startsWith("http://") || host.startsWith("https://")
							|| isHostOrSubdomain(host, "qr.reader.example")) 
			{
				return true;
			}
			
			//---为在中间插入推广链接，增加&action=ireader_qr字样
			String query = Uri.parse(url).getEncodedQuery();
			if(query != null && query.indexOf("&action=ireader_qr") >= 0)
			{
				return true;
			}
			
			//---为在中间插入推广下载链接，增加指定的地址和端口
			if(host.indexOf("203.0.113.23:12345") >= 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The leading dot in the suffix test keeps "notreader.example" from matching "reader.example".
	 */
	private static boolean isHostOrSubdomain(String host, String domain)
	{
		return host.equals(domain) || host.endsWith("." + domain);
	}
	
	private static boolean isIpAddress(String host)
	{
		// Only checks for four dot-separated groups of one to three digits.
		return host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
	}
	
	/**
	 * 是否检查图书的二维码
	 * @return
	 */
	public static boolean hasQrPort(String strUrl)
	{
		if(!isHttpUrl(strUrl))
		{
			return false;
		}
		
		// getPort returns -1 when the URL has no explicit port, so only URLs that state this port
		// pass.
		return (10123 == Uri.parse(strUrl).getPort());
	}
}
