package app.bookshelf.links;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shelf's classes keep the type each was given; a class never given one counts as a local-book
 * class.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfClassManagerTest {

    @Test
    public void eachClassKeepsItsType() {
        ShelfClassManager manager = new ShelfClassManager();
        manager.putClassType("时间", (int) ShelfClassManager.TYPE_READ_TIME);
        manager.putClassType("历史", (int) ShelfClassManager.TYPE_READ_HISTORY);
        manager.putClassType("其他", (int) ShelfClassManager.TYPE_NONE);

        assertEquals(ShelfClassManager.TYPE_READ_TIME, manager.getClassType("时间"));
        assertEquals(ShelfClassManager.TYPE_READ_HISTORY, manager.getClassType("历史"));
        assertEquals(ShelfClassManager.TYPE_NONE, manager.getClassType("其他"));
        assertEquals(ShelfClassManager.TYPE_LOCAL_BOOK, manager.getClassType("本地"));
        assertEquals(3, manager.getCount());
    }
}
