package com.torbedor.iReader.ui.fetcher;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The automatic top-up settings as the server sends them: the amount charged each time, the
 * balance that triggers it, the page's tip and whether the user signed up.
 */
public class AutoPayBean implements Serializable {

    /** Kept in the page's saved state. */
    private static final long serialVersionUID = 1L;

    public boolean signStatus;
    public TipsBean tips;
    /**
     * The amounts one top-up may charge.
     */
    public AmountBean amountInfo;
    /**
     * The balances below which a top-up happens.
     */
    public AmountBean underAmountLevel;

    public static class TipsBean implements Serializable {
        public String text;
        public String url;
    }

    /**
     * A list of choices, with the one selected.
     */
    public static class AmountBean implements Serializable {
        public String title;
        public String unit;
        public int focusIndex;
        public ArrayList<PriceBean> list;
    }

    public static class PriceBean implements Serializable {
        public String price;
        /**
         * What the choice gives, shown under it; may be empty.
         */
        public String text;
    }
}
