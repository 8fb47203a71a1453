package zalverel.bean;

/**
 * The pendant list of a book: for now the VIP toast a VIP book shows when it opens.
 */
public class PendantListHolder {

    public VipToastInfo vipToastInfo;

    public static class VipToastInfo {
        public String title;
        public String content;
    }
}
