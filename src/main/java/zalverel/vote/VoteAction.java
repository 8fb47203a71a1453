package zalverel.vote;

/**
 * Whether a vote is being sent, so a second tap does not vote again; a plugin clears it when its
 * vote page closes.
 */
public class VoteAction {

    public static volatile boolean isVoting;
}
