/*
 * Builds a QR code image for a one-time-password binding payload and places it in the stubbed
 * album. It then drives the scanner's album button, the image picker's bucket list and its photo
 * grid. The picker's result is fed back to the scanner by hand, and the test checks that the
 * scanner finishes with the decoded binding link. The picker is a separate activity, so the two
 * activities are connected only through the intent captured at the start and the result intent
 * returned at the end.
 */
package com.dalsalix.base.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import com.dalsalix.messenger.imagepicker.Album;
import com.dalsalix.messenger.imagepicker.ImagePickActivity;
import com.dttpay.jiaofutong.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import unnamed.StubSession;

/** A one-time-password binding code saved as a picture is picked from the album, decoded, and its link handed back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeCaptureActivity2Test {

    @Test
    public void otpCodeFromTheAlbumReturnsItsBindingLink() throws Exception {
        // The payload is JSON with an operator, a base url and a param object, and the expected
        // result at the end shows how these combine into one link.
        String code = new JSONObject().put("operator", "otp").put("url", "http://127.0.0.1:5280/otp/bind")
                .put("param", new JSONObject().put("key", "k7f3")).toString();
        // the code as a binding web page shows it, saved to the album (the app's own writers put an opaque
        // logo over a fifth of the code at the lowest error correction, which zxing can't read back)
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        // The bitmap matches the 200 by 200 matrix that was requested, so each pixel maps to
        // exactly one matrix cell.
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // BitMatrix.get takes the column first and then the row, so set modules become
                // black and everything else, including the quiet zone, becomes white.
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The picture goes under one bucket, which is why both waits below expect exactly one
        // entry.
        Album.install().add("QRCode", picture);

        QRCodeCaptureActivity2 scanner = Robolectric.buildActivity(QRCodeCaptureActivity2.class).setup().get();
        // The title bar's right button is the scanner's route into the album; it starts the picker
        // for a result rather than opening the camera.
        scanner.findViewById(R.id.titlebar_rightbutton).performClick();
        // The intent is kept because the same request intent has to be handed back with the result
        // later.
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        // Robolectric does not launch the started activity itself, so the picker is built from a
        // copy of the captured intent.
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, new Intent(pick.intent)).setup().get();
        ListView buckets = picker.findViewById(android.R.id.list);
        // Album loading runs off the main thread, so clicking bucket 0 before the list shows it
        // would click nothing.
        StubSession.until(() -> Album.shows(buckets, 1));
        shadowOf(buckets).performItemClick(0);
        // Opening a bucket reloads the grid, which also needs to be waited on before the first
        // child can be reached.
        StubSession.until(() -> Album.shows(picker.findViewById(R.id.gridview), 1));
        ((GridView) picker.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.image).performClick();
        // Tapping the thumbnail should end the picker at once with RESULT_OK and an intent
        // describing the chosen image.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // This delivers the picker's answer to the scanner's result handler for the original
        // request, as the platform would between two real activities.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Decoding happens asynchronously, and the scanner finishes only once it has a link.
        StubSession.until(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("http://127.0.0.1:5280/otp/bind?key=k7f3", shadowOf(scanner).getResultIntent().getStringExtra("url"));
    }
}
