/*
 * Listener that receives a changed range as start and end integers.
 */
package zalverel.callback2;

public interface RangeListener {
    void onRangeChanged(int start, int end);
}
