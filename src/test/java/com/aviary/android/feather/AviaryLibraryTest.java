/*
 * Checks two library pieces under Robolectric. NativeFilterProxy.executeAction must scale its
 * output to the width and height it is given. ResourceManager must resolve strings, drawables and
 * ids by name against the running app's package, and fall back to the supplied default when a
 * string is missing.
 */
package com.aviary.android.feather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import com.aviary.android.feather.library.filters.NativeFilterProxy;
import com.aviary.android.feather.utils.ResourceManager;
import com.jalbevia.rangefinder.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Aviary library classes the app carries: the filter proxy (through Moa) and the resource lookups. */
@RunWith(RobolectricTestRunner.class)
public class AviaryLibraryTest {
    @Test
    public void filterProxyReturnsABitmapOfTheGivenSize() throws Exception {
        // A 40x30 source is asked for 20x10, so the output size has to come from the last two
        // arguments and not from the input bitmap.
        Bitmap out = NativeFilterProxy.executeAction("original", Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565), 20, 10);
        assertEquals(20, out.getWidth());
        assertEquals(10, out.getHeight());
    }

    @Test
    public void resourceManagerFindsTheAppsResourcesByName() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ResourceManager resources = new ResourceManager(ctx, ctx.getPackageName());
        assertEquals(ctx.getString(R.string.app_name), resources.getString("app_name", "none"));
        // An unknown name yields the second argument instead of throwing.
        assertEquals("none", resources.getString("no_such_string", "none"));
        assertNotNull(resources.getDrawable("icon"));
        // Built with the app's own package name, the lookup by name must match the generated R id
        // exactly.
        assertEquals(R.id.LinkViaWebWebView, resources.getIdentifier("LinkViaWebWebView"));
    }
}
