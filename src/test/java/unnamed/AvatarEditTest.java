/*
 * Signs in through ChatTestSupport, opens AvatarEditorAct, and writes a 400×400 blue JPEG into the
 * app cache. It then plays the gallery's part by returning that file's Uri to the album pick. It
 * waits for the upload toast, then checks that the stub account's photoUrl is served by the stub
 * server with some bytes. Last, it waits for UserInfoCache to hold the same URL. The @After method
 * clears the session and stops the servers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.dalsalix.messenger.ui.avatar.AvatarEditorAct;
import com.dttpay.jiaofutong.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServers;
import stubserver.StubState;

/** A picture picked from the album is uploaded and becomes the user's avatar. */
@RunWith(RobolectricTestRunner.class)
public class AvatarEditTest {

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void albumPictureBecomesTheAvatar() throws Exception {
        // Returns once the user is signed in and registered on the long connection.
        StubServers servers = ChatTestSupport.signIn("zhangsan", "zhang123");
        AvatarEditorAct editor = Robolectric.buildActivity(AvatarEditorAct.class).setup().get();
        // The picture is saved in the app's own cache directory and handed back later as a file
        // Uri.
        File picture = new File(editor.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The title bar's right button opens the chooser, and its album entry starts an
        // ACTION_PICK for a result.
        editor.findViewById(R.id.titlebar_rightbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mobile_phone_album).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked file to the editor as the pick's RESULT_OK result.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The account object is the stub's live state, so photoUrl read later reflects the upload.
        // It is final so the lambda below can use it.
        final StubState.Account account = servers.state.account(ZHANGSAN);
        ChatTestSupport.await(() -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));
        // The URL lies under the stub server's /s/ path, and fetching it returns a non-empty body.
        assertTrue(account.photoUrl.startsWith("http://127.0.0.1:5280/s/"));
        assertTrue(HttpUtils.getBytes(account.photoUrl).length > 0);
        // The cache is updated separately from the toast, so the test waits for it too. The null
        // check guards against the entry not existing yet.
        ChatTestSupport.await(() -> UserInfoCache.getInstance().getUserInfo(ZHANGSAN) != null
                && account.photoUrl.equals(UserInfoCache.getInstance().getUserInfo(ZHANGSAN).photoUrl));
    }
}
