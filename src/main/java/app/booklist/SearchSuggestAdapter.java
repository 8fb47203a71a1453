/*
 * Feeds a suggestion list in which history strings come first and StatusInfo entries follow, with
 * getCount as the sum of both. updateBookItems drops any entry whose message already appears in
 * history. getView gives history rows a history icon, entries with code 1 an author icon and the
 * rest a book icon, and marks the current keyword through Util.searchKeyWords2Html.
 */
package app.booklist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

import zalverel.config2.StatusInfo;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchSuggestAdapter extends BaseAdapter {

	public Context context;
	/**
	 * Arrays start empty so getCount and getView work before any data arrives.
	 */
	public StatusInfo[] bookItems = new StatusInfo[0];
	public String keyword = "";
	public String[] historyItems = new String[0];

	public SearchSuggestAdapter(Context c) {
		this.context = c;
	}
	private SpannableString highlightKeyword(String s, String k) {

		SpannableString ss = new SpannableString(s);

		try{

			// k is compiled as a regular expression; if compiling or matching throws, the error is
			// swallowed and the text comes back unstyled.
			Pattern pattern = Pattern.compile(k);
			Matcher matcher = pattern.matcher(ss);

			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();

				ss.setSpan(new ForegroundColorSpan(Color.rgb(0xe8, 0x55, 0x4d)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
		catch(Throwable t)
		{

		}

		return ss;
	}
	public void setHistory(String key,String[] string){

		keyword = key;

		// A null history becomes an empty array so the length reads stay valid.
		if(string==null)string = new String[0];

		historyItems = string;

		notifyDataSetChanged();
	}

	public void clear() {
		bookItems = new StatusInfo[0];
		historyItems =  new String[0];
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return historyItems.length + bookItems.length;
	}

	@Override
	public Object getItem(int position) {

		// Positions past the history map into bookItems; with 2 history rows, position 3 returns
		// bookItems[1].
		if(historyItems!=null&&historyItems.length>0&&position<historyItems.length )
		{
			return historyItems[position];
		}else
		{
			return bookItems[(position-(historyItems==null?0:historyItems.length))];
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.book_list__search_suggest_item_view, parent, false);
		}

		TextView titleView = (TextView) convertView.findViewById(R.id.searching_view__content_item_view__title);

		String itemText = null;

		Drawable drawable = context.getResources().getDrawable(R.drawable.book_list__search_suggest_item_view__book_icon);

		if (position < historyItems.length) {
			itemText = historyItems[position];
			drawable = context.getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon);
		} else {

			// Turns a list position into an index in bookItems, the same mapping as getItem.
			position -= (historyItems.length);

			itemText = bookItems[position].message;

			// Code 1 picks the author icon; any other code keeps the default book icon.
			if (bookItems[position].code == 1) {
				drawable = context.getResources().getDrawable(R.drawable.book_list__search_suggest_item_view__author_icon);
			}
		}

		titleView.setText(Util.searchKeyWords2Html(itemText, keyword));
		titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		// The row's tag carries the displayed text for click handlers.
		convertView.setTag(itemText);

		return convertView;
	}

	public void updateBookItems(String k, StatusInfo[] items) {

		keyword = k;

		// Keeps only entries whose message matches no history string; with messages a, b, c and
		// history b, tmps holds a and c with current 2.
		if (this.historyItems != null && items != null) {
			//去除历史记录中已经存在的关键字。
			StatusInfo[] tmps = new StatusInfo[items.length];
			int current = 0;

			for (int i = 0; i < items.length; i++) {

				StatusInfo tmp = items[i];
				int j = 0;

				for (; j < historyItems.length; j++) {

					if (tmp.message.equals(historyItems[j])) break;
				}

				if (j == historyItems.length) {
					tmps[current] = tmp;
					current++;
				}
			}

			// Trims the scratch array down to the kept entries.
			items = Arrays.copyOf(tmps, current);
		}

		// A null result becomes empty so getCount and getView stay valid.
		if (items == null) items = new StatusInfo[0];

		bookItems = items;

		notifyDataSetChanged();
	}
}
