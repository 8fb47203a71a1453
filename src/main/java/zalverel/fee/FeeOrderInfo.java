package zalverel.fee;

/**
 * The fee order a serialized chapter download goes with, when there is one; the reader passes
 * none of its own (null), so it has no members.
 */
public class FeeOrderInfo {
}
