/*
 * Points the API base url at a local mock server and signs in a fake user. It also sets a last
 * known network location, then attaches the apps tab fragment to a bare FragmentActivity. Making
 * the tab visible triggers one app-list request carrying the location. The queued response is
 * turned into a titled row holding a grid of three apps. Clicking each grid item is checked
 * against the activity it starts: a web page, a weex page or the one-time-password binder.
 */
package com.dalsalix.messenger.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsalix.messenger.web.WebViewActivity;
import com.dttpay.jiaofutong.R;
import com.google.android.apps.authenticator.OTPBindActivity;
import com.taobao.weex.bug.WeexActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import unnamed.ApiUrls;
import unnamed.ClientSession;

/** The apps tab asks the app-list API for the apps near the user and opens each by its kind. */
@RunWith(RobolectricTestRunner.class)
public class IMEAppControllerFlavorTest {

    /**
     * A fresh server is created for each test instance, and stopServer shuts it down after every
     * test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void visibleTabListsTheAppsNearTheUserAndOpensThem() throws Exception {
        // Port 0 lets the system choose a free port, and the real address is read back through
        // server.url.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // iqBaseUrl is private on the ApiUrls singleton, so reflection is the only way to aim the
        // tab's requests at the mock server.
        Field base = ApiUrls.class.getDeclaredField("iqBaseUrl");
        base.setAccessible(true);
        base.set(ApiUrls.getInstance(), server.url("/").toString());
        // One group holding three apps, one for each view kind, lets a single response cover every
        // branch of the click handling.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"data\":{\"List\":[{\"name\":\"校园服务\",\"appList\":["
                + "{\"name\":\"成绩\",\"title\":\"成绩查询\",\"url\":\"http://127.0.0.1:5280/score.html\",\"view\":\"web\"},"
                + "{\"name\":\"缴费\",\"view\":\"weex\",\"weexUrl\":\"http://127.0.0.1:5280/app/dist/weex/views/home/payList.js\"},"
                + "{\"name\":\"动态密码\",\"view\":\"otp\"}]}]}}"));
        // The current user's jid and session id are set directly, so no sign-in exchange is needed
        // before the request.
        ClientSession.rootNode.currentUser.userBuilder.setJid("apps-user@messenger.example");
        ClientSession.rootNode.currentUser.saveXsid("xsid-apps", 3600);
        Application app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        // The network provider's last known fix is the position expected to show up later as the
        // lat and lng query parameters.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IMEAppControllerFlavor tab = new IMEAppControllerFlavor();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        // executePendingTransactions makes the fragment's view exist before the visibility hint is
        // changed.
        activity.getSupportFragmentManager().executePendingTransactions();

        // The request is sent when the tab becomes visible to the user, not when it is added.
        tab.setUserVisibleHint(true);

        // takeRequest returns null after 10 seconds if nothing arrives, which fails the test on
        // the next line.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/app/appList.php", request.getRequestUrl().encodedPath());
        assertEquals("31.25", request.getRequestUrl().queryParameter("lat"));
        assertEquals("121.5", request.getRequestUrl().queryParameter("lng"));
        // isCommonApp=false shows that this load is for the apps near the user rather than the
        // common ones.
        assertEquals("false", request.getRequestUrl().queryParameter("isCommonApp"));
        LinearLayout rows = (LinearLayout) tab.getView().findViewById(R.id.applist_type);
        // The response is parsed off the main thread, so the loop sleeps and drains the main
        // looper up to 200 times, about 5 seconds, until rows appear.
        for (int i = 0; i < 200 && rows.getChildCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The group from the response lands at index 1; row 0 is a different row that the tab adds
        // itself.
        assertEquals(2, rows.getChildCount());
        assertEquals("校园服务", ((TextView) rows.getChildAt(1).findViewById(R.id.item_applist_title)).getText().toString());
        GridView grid = (GridView) rows.getChildAt(1).findViewById(R.id.app_gridview);
        // All three apps in the group end up in a single grid.
        assertEquals(3, grid.getAdapter().getCount());

        // AdapterView.performItemClick calls the item listener directly, so no child view is
        // needed; the position chooses the app.
        grid.performItemClick(null, 0, 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // For a web app, the url is passed as link_url and the title as title.
        assertEquals("http://127.0.0.1:5280/score.html", web.getStringExtra("link_url"));
        assertEquals("成绩查询", web.getStringExtra("title"));
        grid.performItemClick(null, 1, 1);
        Intent weex = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        // A weex app passes its weexUrl as the weexData extra.
        assertEquals("http://127.0.0.1:5280/app/dist/weex/views/home/payList.js", weex.getStringExtra("weexData"));
        grid.performItemClick(null, 2, 2);
        // The otp app has no url, and only the target activity is checked.
        assertEquals(OTPBindActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
