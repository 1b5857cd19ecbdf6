/*
 * Drives the picker from request to upload under Robolectric. Album seeds storage and the media
 * table. A plain activity asks the provider from ProviderHolder for at most two pictures. Each
 * activity that gets started is then built by hand from its recorded intent, because Robolectric
 * records startActivity calls instead of launching them. The picker's result goes back to the
 * photo screen, whose callback gets a comma-separated url list; the test downloads each url and
 * compares the bytes with the files picked.
 */
package com.dalsalix.messenger.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;

import com.dalsalix.messenger.ui.picture.PhotoCameraFragmentAc;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import unnamed.ProviderHolder;
import unnamed.StubSession;

/** A caller asks for two pictures; the user picks two from the album and the caller gets their uploaded urls. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickActivityTest {

    /**
     * A signed-in session is set up around each test.
     */
    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void twoPicturesPickedFromTheAlbumReachTheCallerUploaded() throws Exception {
        Album album = Album.install();
        // Three 1x1 pictures in one folder give one bucket with three rows; the red and blue files
        // are kept to compare against the downloads.
        File red = album.add("Camera", Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888));
        album.add("Camera", Bitmap.createBitmap(new int[] {Color.GREEN}, 1, 1, Bitmap.Config.ARGB_8888));
        File blue = album.add("Camera", Bitmap.createBitmap(new int[] {Color.BLUE}, 1, 1, Bitmap.Config.ARGB_8888));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element arrays, because the lambda can only capture effectively final locals; the
        // callback writes them and the test polls them.
        String[] urls = new String[1];
        boolean[] uploaded = new boolean[1];
        ProviderHolder.getInstance().getProvider().startPickerWithLimit(caller, 2, (success, result) -> {
            uploaded[0] = success;
            urls[0] = result;
        });
        PhotoCameraFragmentAc photoScreen = Robolectric.buildActivity(PhotoCameraFragmentAc.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The photo screen must have started the picker for a result; resolving the intent through
        // the package manager checks that it targets ImagePickActivity even if the intent is
        // implicit.
        ShadowActivity.IntentForResult pick = shadowOf(photoScreen).getNextStartedActivityForResult();
        assertEquals(ImagePickActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(pick.intent, 0).activityInfo.name);

        // The picker gets a copy; pick.intent itself is passed back below so the result matches
        // its request.
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, new Intent(pick.intent)).setup().get();
        ListView buckets = picker.findViewById(android.R.id.list);
        // Buckets load asynchronously, so poll until the list lays out exactly one row, the Camera
        // folder shared by all three pictures.
        StubSession.until(() -> Album.shows(buckets, 1));
        shadowOf(buckets).performItemClick(0);
        // Three grid cells for the bucket; positions 0 and 2 are the two ends, so they hold red
        // and blue whether the grid lists oldest or newest first.
        StubSession.until(() -> Album.shows(picker.findViewById(R.id.gridview), 3));
        GridView grid = picker.findViewById(R.id.gridview);
        ((CompoundButton) grid.getChildAt(0).findViewById(R.id.select)).setChecked(true);
        ((CompoundButton) grid.getChildAt(2).findViewById(R.id.select)).setChecked(true);
        picker.findViewById(R.id.pick).performClick();
        // The pick button must set RESULT_OK; its result intent carries the selection.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Delivers the picker's result to the photo screen as onActivityResult would, keyed by the
        // original request intent.
        shadowOf(photoScreen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        StubSession.until(() -> urls[0] != null);
        assertTrue(urls[0], uploaded[0]);
        Set<String> pictures = new HashSet<>();
        // Each url is downloaded, and its bytes are turned into a string so that arrays compare by
        // content inside a set.
        for (String url : urls[0].split(",")) {
            try (InputStream in = new URL(url).openStream()) {
                pictures.add(Arrays.toString(in.readAllBytes()));
            }
        }
        // A set ignores upload order; the downloads must equal exactly the PNG bytes that add
        // wrote for red and blue.
        assertEquals(new HashSet<>(Arrays.asList(Arrays.toString(Files.readAllBytes(red.toPath())),
                Arrays.toString(Files.readAllBytes(blue.toPath())))), pictures);
    }

    @Test
    public void aPictureAtTheStorageRootOpensInItsBucket() throws Exception {
        // Folder "" puts the file at the storage root, whose bucket id is the root path's hash.
        Album.install().add("", Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888));

        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class).setup().get();
        ListView buckets = picker.findViewById(android.R.id.list);
        StubSession.until(() -> Album.shows(buckets, 1));
        shadowOf(buckets).performItemClick(0);
        StubSession.until(() -> Album.shows(picker.findViewById(R.id.gridview), 1));
        // After its bucket opens, the root picture shows in the grid and the picker stays open.
        assertFalse(picker.isFinishing());
    }
}
