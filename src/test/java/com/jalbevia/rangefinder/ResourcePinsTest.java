/*
 * Checks under Robolectric that the packaged resources and the manifest match what the compiled
 * code relies on. The first test walks R's nested classes by reflection and checks each int id
 * against the resource table, both by name to id and by id back to name. The second resolves the
 * launcher, the app's URI scheme, the upkeep alarm broadcast and the provider authority through
 * the PackageManager and checks which class receives each.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The code has the hand-kept R ids compiled in, so each packaged resource must carry exactly the
 * id R gives its name, and the manifest must name the app's entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    @Test
    public void everyResourceHasTheIdRGivesIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Resources res = ctx.getResources();
        int found = 0;
        // Each nested class of R is one resource type, and its simple name is the type string that
        // getIdentifier and getResourceName use.
        for (Class<?> type : R.class.getClasses()) {
            String typeName = type.getSimpleName();
            // styleable holds int arrays and attribute indexes rather than resource ids, so the
            // whole class is skipped.
            if (typeName.equals("styleable")) continue;
            for (Field f : type.getFields()) {
                // Only int fields are ids; int[] fields are skipped.
                if (f.getType() != int.class) continue;
                // R writes the dots of style names as underscores, so for example field Theme_App
                // is looked up as Theme.App; other types keep the field name.
                String name = typeName.equals("style") ? f.getName().replace('_', '.') : f.getName();
                int id = f.getInt(null);
                int byName = res.getIdentifier(name, typeName, ctx.getPackageName());
                // getIdentifier returns 0 for a name that is not packaged, and then only the
                // reverse check below applies; hex makes a mismatch readable.
                if (byName != 0) {
                    assertEquals(typeName + "/" + name, Integer.toHexString(id), Integer.toHexString(byName));
                }
                String resName;
                try {
                    resName = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    // An id with no packaged resource is skipped, not failed, and is not counted.
                    continue;
                }
                // The id must resolve back to exactly package:type/name, so no id may point at
                // another resource's slot.
                assertEquals(ctx.getPackageName() + ":" + typeName + "/" + name, resName);
                found++;
            }
        }
        // Keeps the test from passing vacuously when no id resolves at all.
        assertTrue(found > 0);
    }

    @Test
    public void manifestNamesTheEntryPoints() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        assertEquals("com.jalbevia.rangefinder.StartupActivity", pm.resolveActivity(launcher, 0).activityInfo.name);
        // A browsable VIEW on the app's own URI scheme must reach JalbeviaUriSchemeReceiver.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalbevia://webtab.loadURL/x")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals("com.jalbevia.rangefinder.JalbeviaUriSchemeReceiver", pm.resolveActivity(link, 0).activityInfo.name);
        // The first receiver of the upkeep action is the one checked.
        assertEquals("com.jalbevia.clientplz.service.AlarmPlzReceiver", pm.queryBroadcastReceivers(
                new Intent("com.jalbevia.clientplz.service.ServicePlzAlarmUpkeep"), 0).get(0).activityInfo.name);
        assertEquals("com.jalbevia.clientplz.provider.ProviderPlz",
                pm.resolveContentProvider("com.jalbevia.clientplz.provider.ProviderPlz", 0).name);
    }
}
