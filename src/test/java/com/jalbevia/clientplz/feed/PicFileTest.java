/*
 * Checks PicFile.isLessThenDimenension on files built from JSON with only url, width and height. A
 * file counts as less than a dimension when either side is below it.
 */
package com.jalbevia.clientplz.feed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicFileTest {

    private static PicFile file(int width, int height) throws Exception {
        return new PicFile(new JSONObject("{\"url\":\"http://127.0.0.1/p.jpg\",\"width\":" + width + ",\"height\":" + height + "}"));
    }

    @Test
    public void lessThanADimensionWhenEitherSideIsShorter() throws Exception {
        assertFalse(file(1024, 768).isLessThenDimenension(300));
        // 300x300 against 300 is not less, so the comparison is strict on both sides.
        assertFalse(file(300, 300).isLessThenDimenension(300));
        // One short side is enough: 299 high makes a 1024-wide file count as less.
        assertTrue(file(1024, 299).isLessThenDimenension(300));
        assertTrue(file(150, 1024).isLessThenDimenension(300));
    }
}
