package com.torbedor.iReader.ui.fetcher;

/**
 * Whether a chapter can be read through a membership: vBuy 1 when the book is offered to members,
 * with the user's and the book's membership flags; svip is the same for the higher membership.
 */
public class VipBean {

    public int vBuy;
    public int isVipUser;
    public int isVipBook;
    public SvipBean svip;

    public static class SvipBean {
        public int vBuy;
        public int isVipUser;
        public int isVipBook;
    }
}
