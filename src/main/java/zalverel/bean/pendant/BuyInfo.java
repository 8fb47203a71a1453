package zalverel.bean.pendant;

/**
 * The buy offer among a book's pendants: what the buy popup shows and the fee page it leads to.
 * bookId is filled in by the screen that shows it.
 */
public class BuyInfo {

    public String bookId;
    public String title;
    public String content;
    public String imageUrl;
    public String buttonText;
    /** The fee page the offer opens; empty when it leads nowhere. */
    public String feeUrl;
}
