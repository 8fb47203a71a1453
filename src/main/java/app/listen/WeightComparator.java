/*
 * Orders listeners by ascending weight through subtraction, and holds a static counter whose
 * nextSequence returns 2, 3, and so on.
 */
package app.listen;

import java.util.Comparator;

public class WeightComparator<I> implements Comparator<PlayerEventListener> {
    public static int sequence = 1;

    /**
     * 返回递增的序号
     */
    public static int nextSequence() {
        return ++sequence;
    }

    @Override
    public int compare(PlayerEventListener a, PlayerEventListener b) {
        return a.getWeight() - b.getWeight();
    }
}
