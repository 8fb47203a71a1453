package zalverel.gift;

/**
 * What a chapter's gift patch shows (see GiftCache.buildParams): styleType picks an audio reply
 * (GiftCache.TYPE_ONE), a received gift (TYPE_TWO) or the author's invitation to send a gift.
 */
public class GiftMessage {

    public int styleType;
    /** The invitation or listening tip shown under the message. */
    public String tip;
    public String defaultDesc;
    public GiftResponse.AuthorInfo author;
    public GiftResponse.ReceivedGift gift;
    public GiftResponse.AudioResponse audio;
    public Statistics statistics;

    /** The gift count line: the avatar shown beside it and its listening tip. */
    public static class Statistics {
        public String avatarUrl;
        public String listenAudioTip;
    }
}
