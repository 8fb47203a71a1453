package zalverel.categoryconfig;

/**
 * The channel choice of the preference screen, sent to its activity as the mask of the chosen
 * channel (message 920020).
 */
public class CategoryMessage {

    public int type;

    public void reset() {
        type = 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The mask the activity reads from the message. */
    public Integer build() {
        return type;
    }
}
