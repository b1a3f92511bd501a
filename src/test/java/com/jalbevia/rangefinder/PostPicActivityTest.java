/*
 * Covers how a picture reaches the post screen (camera, gallery, or a share from another app), how
 * a shared picture is resolved to a readable path, and how the effects strip, filtered preview and
 * photo editor behave there. The dashboard web screen starts the camera or chooser, and feeding
 * results back through Robolectric's shadows drives it on to PostPicActivity. Views that show
 * their state only as pixels are checked through private fields read by reflection, and background
 * thumbnail and filter work is waited out with host.await.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.aviary.android.feather.FeatherActivity;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.magickplz.MagickUtil;
import com.jalbevia.magickplz.views.MagickImageView;
import com.jalbevia.rangefinder.views.EffectsSelectionView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostPicActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** What a camera writes: a real JPEG file. */
    static File jpeg(File file, int width, int height) throws Exception {
        // The image is 640x480 unless asked otherwise. Filling the top-left quarter keeps it from
        // being one flat color.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(0, 0, width / 2, height / 2);
        // Creates missing folders such as DCIM/Camera first, because ImageIO needs an existing
        // folder to write into.
        file.getParentFile().mkdirs();
        ImageIO.write(img, "jpg", file);
        return file;
    }

    /** A view's state that it shows only as pixels. */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses, so the
            // field must be declared on the runtime class itself.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an assertion, so callers need not
            // handle reflection exceptions.
            throw new AssertionError(e);
        }
    }

    private WebContentActivity dashboard() {
        // The dashboard is set up and then pumped so its background start-up is done before any
        // button or command is used.
        WebContentActivity dashboard = Robolectric.buildActivity(WebContentActivity.class).setup().get();
        host.pump();
        return dashboard;
    }

    private static void command(WebContentActivity dashboard, String command) {
        WebView web = (WebView) dashboard.findViewById(R.id.WebContentWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jalbevia://webtab." + command + "/" + Uri.encode("{}"));
    }

    private static Intent cameraIntent(Activity activity) {
        // Takes the next intent started for a result, so each call uses up one start. Three
        // triggers in a row must therefore each start their own camera intent.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera;
    }

    @Test
    public void takingAPictureOpensItForPosting() throws Exception {
        WebContentActivity dashboard = dashboard();
        // The title-bar button, the hardware camera key and the page's requestTakePic command each
        // open the camera. Only the last of the three intents is answered.
        dashboard.findViewById(R.id.TitleBarCameraButton).performClick();
        cameraIntent(dashboard);
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        cameraIntent(dashboard);
        command(dashboard, "requestTakePic");
        Intent camera = cameraIntent(dashboard);

        // Writes the shot where the camera was told to put it. The result then comes back with no
        // data, so the dashboard must find the file through that output location.
        jpeg(host.media.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480);
        shadowOf(dashboard).receiveResult(camera, Activity.RESULT_OK, null);
        Intent post = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(PostPicActivity.class.getName(), post.getComponent().getClassName());
        File shot = new File(post.getStringExtra("imagepath"));
        // The shot is stored one folder below DCIM in external storage, which is why the
        // grandparent is checked.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM"), shot.getParentFile().getParentFile());
        // The size read from the file must match the 640x480 written, which shows the post screen
        // gets the very file the camera wrote.
        assertEquals(new Point(640, 480), MagickUtil.getImageDimensions(shot.getPath()));
        PostPicActivity postPic = Robolectric.buildActivity(PostPicActivity.class, post).setup().get();
        assertFalse(postPic.isFinishing());
    }

    @Test
    public void aCameraAnsweringWithAUriGetsThatPicAndOneAnsweringWithNothingSaysSo() throws Exception {
        WebContentActivity dashboard = dashboard();
        dashboard.findViewById(R.id.TitleBarCameraButton).performClick();
        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0002.jpg"), 640, 480);
        Uri shot = host.media.uriFor(photo);
        shadowOf(dashboard).receiveResult(cameraIntent(dashboard), Activity.RESULT_OK, new Intent().setData(shot));
        Intent post = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // When the camera answers with a content Uri, that Uri is passed on as the post screen's
        // stream instead of a file path.
        assertEquals(shot, post.getParcelableExtra(Intent.EXTRA_STREAM));
        PostPicActivity postPic = Robolectric.buildActivity(PostPicActivity.class, post).setup().get();
        // The post screen resolves the stream Uri back to the file on disk, and its preview holds
        // that path.
        assertEquals(photo.getPath(), field(postPic.findViewById(R.id.PostImageView), "imagePath"));

        dashboard.findViewById(R.id.TitleBarCameraButton).performClick();
        // This time nothing was written at the camera's output location and no Uri came back, so
        // the dashboard shows a toast instead of opening the post screen.
        shadowOf(dashboard).receiveResult(cameraIntent(dashboard), Activity.RESULT_OK, null);
        assertEquals("Unable to find picture.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAPictureOpensItAndAPostAsksForAnAd() throws Exception {
        WebContentActivity dashboard = dashboard();
        command(dashboard, "requestChoosePic");
        Intent chooser = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // The chooser wraps the gallery request, a GET_CONTENT for any image type.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg"), 640, 480);
        Uri picked = host.media.uriFor(photo);
        // Answering the chooser with the gallery's Uri sends the dashboard on to an ACTION_SEND
        // post screen carrying that Uri.
        shadowOf(dashboard).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent post = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, post.getAction());
        assertEquals(picked, post.getParcelableExtra(Intent.EXTRA_STREAM));
        // the gallery's content:// picture, and a file:// one that another app sends
        for (Intent send : new Intent[] {post, new Intent(host.app, PostPicActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))}) {
            PostPicActivity postPic = Robolectric.buildActivity(PostPicActivity.class, send).setup().get();
            assertFalse(postPic.isFinishing());
            assertEquals(photo.getPath(), field(postPic.findViewById(R.id.PostImageView), "imagePath"));
            postPic.findViewById(R.id.PostPostButton).performClick();
            // a shared-in pic is posted without the device's location
            assertEquals(Intent.ACTION_SEND, shadowOf(postPic).getNextStartedActivityForResult().intent.getAction());
        }

        // A successful post result counts one ad-eligible post in prefs. One post alone does not
        // bring up the activity ad.
        shadowOf(dashboard).receiveResult(post, Activity.RESULT_OK, null);
        assertEquals(1, PrefsPlz.getAdPostPicCount(PrefsPlz.getSharedPrefs(dashboard)));
        assertFalse(dashboard.showingActivityAd);
    }

    /** Another app's shared pics: a name and a size each, and no path. */
    public static class SharedPicsProvider extends AppHost.MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a name and a size are offered, whatever the query asks for, so the stream
            // cannot be resolved to a file on disk.
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The display name is the Uri's last path segment and the size is fixed at 1024 bytes.
            c.addRow(new Object[] {uri.getLastPathSegment(), 1024});
            return c;
        }
    }

    @Test
    public void aSharedPicWithNoPathToReadClosesTheScreen() {
        // Registers the provider under com.example.shared. No provider answers for
        // com.example.gone, so that Uri cannot be reached.
        Robolectric.setupContentProvider(SharedPicsProvider.class, "com.example.shared");
        // from an app that gives no path, and from one the phone can no longer reach
        for (String stream : new String[] {"content://com.example.shared/pics/1.jpg", "content://com.example.gone/pics/1"}) {
            PostPicActivity postPic = Robolectric.buildActivity(PostPicActivity.class, new Intent(host.app, PostPicActivity.class)
                    .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(stream))).setup().get();
            // In both cases no file can be read, so the screen finishes straight away.
            assertTrue(postPic.isFinishing());
        }
    }

    @Test
    public void previewEffectsStripAndEdit() throws Exception {
        // The picture sits in the app's cache folder, given by file path rather than by stream.
        File pic = jpeg(new File(host.app.getCacheDir(), "cam.jpg"), 640, 480);
        PostPicActivity postPic = openFitted(pic);
        MagickImageView preview = (MagickImageView) postPic.findViewById(R.id.PostImageView);
        EffectsSelectionView strip = (EffectsSelectionView) postPic.findViewById(R.id.PostEffectsSelectionView);
        // The 640-wide picture is fitted into the 320-wide preview, so the bitmap it holds is 320
        // wide as well.
        assertEquals(320, preview.getWidth());
        assertEquals(320, ((Bitmap) field(preview, "bitmap")).getWidth());
        // Each effect thumbnail is 101 pixels wide.
        for (Object thumb : ((Map<?, ?>) field(field(strip, "thumbnailGenerator"), "genThumbHash")).values()) {
            assertEquals(101, ((Bitmap) thumb).getWidth());
        }

        // x=250 lands on "The 70s". Picking it shows its name and the progress container until the
        // filtered bitmap is ready.
        tap(strip, 250);
        assertEquals("The 70s", ((TextView) postPic.findViewById(R.id.PostEffectsTextView)).getText().toString());
        assertEquals(View.VISIBLE, postPic.findViewById(R.id.PostEffectsProgressContainer).getVisibility());
        host.await("filtered preview", () -> field(preview, "filteredBitmap") != null);
        assertEquals(320, ((Bitmap) field(preview, "filteredBitmap")).getWidth());

        postPic.findViewById(R.id.PostEditButton).performClick();
        Intent edit = shadowOf(postPic).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(pic), edit.getData());
        // The edit intent is run through the editor screen itself. Its button1 closes it with
        // RESULT_OK.
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        editor.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Hands the editor's result back to the post screen. The edited file's location comes from
        // the intent's "output" extra, not from the result data.
        shadowOf(postPic).receiveResult(edit, Activity.RESULT_OK, null);
        String edited = ((Uri) edit.getParcelableExtra("output")).getPath();
        assertTrue(edited.endsWith(".aviary"));
        assertEquals(edited, field(preview, "imagePath"));
        // The strip is rebuilt from the edited file. The wait ends once all 17 thumbnails exist
        // again, and the generator's source path then matches the edited file.
        host.await("strip redone from the edited file", () -> thumbnails(strip) == 17);
        assertEquals(edited, field(field(strip, "thumbnailGenerator"), "genSourcePath"));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheStripRunsDownBesideThePreviewAndAnyEffectCanBeChosen() throws Exception {
        File pic = jpeg(new File(host.app.getCacheDir(), "cam.jpg"), 640, 480);
        PostPicActivity postPic = Robolectric.buildActivity(PostPicActivity.class,
                new Intent(host.app, PostPicActivity.class).putExtra("imagepath", pic.getPath())).setup().get();
        EffectsSelectionView strip = (EffectsSelectionView) postPic.findViewById(R.id.PostEffectsSelectionView);
        host.await("a thumbnail per effect", () -> thumbnails(strip) == 17);
        // The strip is wrapped in a scroll view. In landscape that view lies wholly to the right
        // of the preview.
        View scroll = (View) strip.getParent();
        assertTrue(scroll.getLeft() >= postPic.findViewById(R.id.PostImageView).getRight());

        long t = SystemClock.uptimeMillis();
        // Taps the scroll view rather than the strip, at (50,150). This lands on "The 70s" in the
        // vertical layout.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 150, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 150, 0));
        assertEquals("The 70s", ((TextView) postPic.findViewById(R.id.PostEffectsTextView)).getText().toString());
    }

    @Test
    public void pickingOriginalWhileAnEffectIsStillBeingMadeLeavesThePicUnfiltered() throws Exception {
        File pic = jpeg(new File(host.app.getCacheDir(), "cam.jpg"), 640, 480);
        PostPicActivity postPic = openFitted(pic);
        MagickImageView preview = (MagickImageView) postPic.findViewById(R.id.PostImageView);
        EffectsSelectionView strip = (EffectsSelectionView) postPic.findViewById(R.id.PostEffectsSelectionView);

        tap(strip, 250); // The 70s, its result handed back only after the next tap
        tap(strip, 40); // Original Image
        // Waits until the preview's filter queue is empty, meaning the effect's late result has
        // been handled.
        host.await("the effect's work done", () -> (int) field(preview, "filterQueueCount") == 0);
        // Because Original Image was chosen last, the late result of the earlier effect is thrown
        // away and no filtered bitmap remains.
        assertNull(field(preview, "filteredBitmap"));
    }

    /** Opens the post screen on the pic and waits until the preview is fitted and each effect has its thumbnail. */
    private PostPicActivity openFitted(File pic) {
        PostPicActivity postPic = Robolectric.buildActivity(PostPicActivity.class,
                new Intent(host.app, PostPicActivity.class).putExtra("imagepath", pic.getPath())).setup().get();
        MagickImageView preview = (MagickImageView) postPic.findViewById(R.id.PostImageView);
        EffectsSelectionView strip = (EffectsSelectionView) postPic.findViewById(R.id.PostEffectsSelectionView);
        // The 640x480 picture fitted to the 320-wide preview is 240 high. Waiting for that height,
        // and for all 17 thumbnails, keeps later taps from racing the screen's start-up.
        host.await("preview fitted and a thumbnail per effect", () -> thumbnails(strip) == 17 && ((Bitmap) field(preview, "bitmap")).getHeight() == 240);
        return postPic;
    }

    private static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap. y=40 falls within the
        // strip's row of thumbnails.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 40, 0));
    }

    private static int thumbnails(EffectsSelectionView strip) {
        Object generator = field(strip, "thumbnailGenerator");
        // Returns 0 until the thumbnail generator exists, and otherwise the number of thumbnails
        // it has made so far.
        return generator == null ? 0 : ((Map<?, ?>) field(generator, "genThumbHash")).size();
    }
}
