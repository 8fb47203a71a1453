/*
 * Fixed set of reportable events. Each one ties together a numeric code, two strings and the
 * ReportBase class that collects it.
 */
package com.torbedor.report.report;

import zalverel.report.ReportBase;
import app.check.OpenBookFailReport;
import zalverel.report.ErrorReport;

public enum ReportField
{
	DOWNLOAD_BOOK(1, "download_book", "下载书籍", ErrorReport.class), OPEN_BOOK(2, "openBook", "打开图书",
			OpenBookFailReport.class), SHARE(4, "share", "分享", ErrorReport.class);

	public final int mCode;
	public final String mValue;
	public final String mName;
	public final Class<? extends ReportBase> mCollector;

	/**
	 * Stores the second argument in mName and the third in mValue. So for DOWNLOAD_BOOK, getName
	 * returns "download_book" and getValue returns the second label.
	 */
	ReportField(int code, String name, String value, Class<? extends ReportBase> Collector)
	{
		mCode = code;
		mName = name;
		mValue = value;
		mCollector = Collector;
	}

	public int getCode()
	{
		return mCode;
	}

	public Class<? extends ReportBase> getCollector()
	{
		return mCollector;
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}
}
