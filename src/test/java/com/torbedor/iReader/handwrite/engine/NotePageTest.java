package com.torbedor.iReader.handwrite.engine;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Clearing a page takes away its content and its handwriting, whether or not they were saved yet.
 */
@RunWith(RobolectricTestRunner.class)
public class NotePageTest {

    @Test
    public void clearContentTakesAwayContentNotSavedYet() {
        NotePage page = new NotePage();
        NotePage.PicInfo content = new NotePage.PicInfo();
        content.id = 1;
        content.md5 = "c1";
        page.setContent(content);
        NotePage.PicInfo pic = new NotePage.PicInfo();
        pic.id = 2;
        pic.md5 = "p2";
        page.addPic(pic);
        page.setHasChanged(false);

        page.clearContent();

        assertNull(page.getContent());
        assertNull(page.getPics());
        assertTrue(page.hasChanged());
    }
}
