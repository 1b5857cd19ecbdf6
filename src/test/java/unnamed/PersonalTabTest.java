/*
 * Signs in, hosts IMEPersonalController in a bare FragmentActivity and waits for the user's card
 * to fill its views. It then follows the QR entry's click into PersonalQRcodeAct and waits for
 * that screen's image. Finally it decodes the image with ZXing and checks the JSON the code
 * carries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.personal.IMEPersonalController;
import com.dalsalix.messenger.ui.personal.PersonalQRcodeAct;
import com.dttpay.jiaofutong.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** The personal tab shows the user's card, and its QR entry opens the user's QR code from the server. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest {

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void cardIsShownAndTheQrCodeIsTheServers() throws Exception {
        ChatTestSupport.signIn("zhangsan", "zhang123");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IMEPersonalController()).commit();
        // Runs the commit now, so the fragment's views are in the activity before findViewById.
        host.getSupportFragmentManager().executePendingTransactions();
        final TextView name = (TextView) host.findViewById(R.id.tv_account);
        // The name is filled in once the card has loaded, so the test waits for it before reading
        // the account line.
        ChatTestSupport.await(() -> "张三".equals(name.getText().toString()));
        assertEquals("帐号：100001", ((TextView) host.findViewById(R.id.tv_imeNo)).getText().toString());

        host.findViewById(R.id.ll_qr).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(PersonalQRcodeAct.class.getName(), next.getComponent().getClassName());
        // The activity is started from the captured intent, keeping whatever extras the personal
        // tab put in it.
        PersonalQRcodeAct qr = Robolectric.buildActivity(PersonalQRcodeAct.class, next).setup().get();
        final ImageView code = (ImageView) qr.findViewById(R.id.qrcode_iv_my);
        // The QR image appears only after it has been fetched, so the test waits for a drawable.
        ChatTestSupport.await(() -> code.getDrawable() != null);
        assertEquals("张三", ((TextView) qr.findViewById(R.id.qrcode_user_name)).getText().toString());

        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the bitmap row by row into ARGB ints, the input RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns luminance into black and white for QRCodeReader; decode throws if
        // no code is found, which fails the test.
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text must be JSON whose operator field is "user".
        assertEquals("user", new JSONObject(content).getString("operator"));
    }
}
