/*
 * Static helpers for local book search: one formats a reading-progress fraction as a two-decimal
 * percentage, the other builds a lowercase pinyin key from a book name. Both helpers return a
 * usable string instead of throwing.
 */
package com.torbedor.iReader.bookshelf.search;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import zalverel.pinyin.PinyinConverter;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * <p>
 * 本地书搜索工具类
 * </p>
 *
 */
public class SearchLocalBookUtil {
    /**
     * Shared by every formatPercent call.
     */
    public static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    /**
     * 格式化进度
     *
     */
    public static String formatPercent(Float percent) {
        String per;
        try {
            // A null percent throws while unboxing here, and the catch turns it into "0.00".
            if (percent == 0) {
                per = "0.00";
            } else {
                // The fraction is scaled to a percentage, e.g. 0.1234 becomes 12.34 and then
                // "12.34"; 1.0 becomes "100.00".
                float floatValue = percent * 100;
                per = twoDecimalFormat.format(floatValue);
            }
        } catch (Exception e) {
            per = "0.00";
            LOG.e(e);
        }
        return per;
    }

    public static DecimalFormat wholeNumberFormat = new DecimalFormat("0");

    public static String getPinYin(String book) {
        if(TextUtils.isEmpty(book)) {
            return "";
        }
        // The name goes through PATH.getBookNameNoQuotation before tokenizing.
        String name = PATH.getBookNameNoQuotation(book);
        ArrayList<PinyinConverter.Token> list = PinyinConverter.getInstance().toPinyinList(name);
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (PinyinConverter.Token item : list) {
                // tokens of type 2 contribute their pinyin, all others their text
                if (2 == item.type) {
                    sb.append(item.pinyin);
                } else {
                    sb.append(item.text);
                }
            }
        }
        // Lowercasing lets keys built from mixed-case Latin text match regardless of case.
        return sb.toString().toLowerCase();
    }
}
