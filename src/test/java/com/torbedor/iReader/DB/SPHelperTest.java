package com.torbedor.iReader.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPHelperTest {

    @Test
    public void settingsOutliveTheInstanceThatWroteThem() {
        SPHelper writer = new SPHelper();
        writer.setString("user", "O'Neil");
        writer.setInt("count", 7);
        writer.setLong("time", 1L << 40);
        writer.setFloat("scale", 1.5f);
        writer.setBoolean("seen", true);
        writer.setIdeaSwitch(false);

        SPHelper reader = new SPHelper();
        assertEquals("O'Neil", reader.getString("user", null));
        assertEquals(7, reader.getInt("count", 0));
        assertEquals(1L << 40, reader.getLong("time", 0));
        assertEquals(1.5f, reader.getFloat("scale", 0), 0f);
        assertTrue(reader.getBoolean("seen", false));
        assertFalse(reader.isIdeaSwitchOn());

        reader.remove("user", "count");
        assertEquals("none", new SPHelper().getString("user", "none"));
        assertEquals(-1, new SPHelper().getInt("count", -1));
    }

    @Test
    public void passingStateIsKeptApartFromTheSettings() {
        new SPHelperTemp().seFloat("progress", 0.75f);
        new SPHelperTemp().setString("flag", "on");

        assertEquals(0.75f, new SPHelperTemp().getFloat("progress", 0), 0f);
        assertEquals("on", new SPHelperTemp().getString("flag", null));
        assertEquals("off", new SPHelper().getString("flag", "off"));
        assertTrue(new SPHelper().isIdeaSwitchOn());
    }
}
