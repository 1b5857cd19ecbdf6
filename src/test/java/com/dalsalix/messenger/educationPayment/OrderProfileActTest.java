/*
 * Opens an editable order whose single detail lists a fixed item and a pen with an adjustable
 * quantity. The test raises the pen's count once, checks the recomputed total, then submits the
 * picks. The submitted form field items is decoded from the request body and inspected. Only the
 * adjustable item shows up in the pick map, keyed by the detail id.
 */
package com.dalsalix.messenger.educationPayment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import unnamed.LocalApi;

/** Picking the items of a multi-choice order, its total and the picks sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class OrderProfileActTest {

    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    @Test
    public void pickedQuantitiesMakeTheTotalAndAreSubmitted() throws Exception {
        // Prices are in thousandths of the displayed unit: the book's 12000 matches totalAmount
        // 12. The pen may be picked between 1 and 3 times.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"feeName\":\"Books\","
                + "\"totalAmount\":12,\"status\":1,\"endTime\":\"2099-12-31\",\"orderNo\":\"NO-7\",\"editable\":true,"
                + "\"unsealed\":true,\"orderStatus\":0,\"payStatus\":0,\"detailInfoList\":[{\"detailId\":7,\"userPick\":{\"items\":["
                + "{\"name\":\"book\",\"option\":{\"mode\":0},\"unitPrice\":12000,\"quantity\":1},"
                + "{\"name\":\"pen\",\"option\":{\"mode\":2,\"range\":{\"min\":1,\"max\":3}},\"unitPrice\":2500,\"quantity\":3}]}}]}}"));
        // This is the answer to the submit request, which is the second one sent.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"errorMessage\":\"saved\",\"data\":\"\"}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderProfileAct.class)
                .putExtra("studentId", "55").putExtra("studentOrderId", "9").putExtra("orderNo", "NO-7");

        final OrderProfileAct activity = Robolectric.buildActivity(OrderProfileAct.class, intent).setup().get();
        final LinearLayout rows = activity.findViewById(R.id.opDetailLinear);
        // Each item becomes one row under opDetailLinear, so the two rows show the detail has been
        // rendered.
        LocalApi.await(() -> rows.getChildCount() == 2);
        View pen = rows.getChildAt(1);
        // The pen row starts at 1, the range minimum, and not at the quantity of 3 from the
        // response.
        assertEquals("1", ((TextView) pen.findViewById(R.id.feeItemNum)).getText().toString());

        pen.findViewById(R.id.plusFeeItem).performClick();

        // 12000 for the book plus 2 × 2500 for the pens gives 17000, shown as ¥17.0.
        assertEquals("¥17.0", ((TextView) activity.findViewById(R.id.opAmount)).getText().toString());
        // The submit button is visible here, after the pen quantity has changed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.postOrder).getVisibility());
        activity.findViewById(R.id.postOrder).performClick();
        // This skips the detail request that loaded the order.
        server.takeRequest();
        RecordedRequest submit = server.takeRequest();
        assertEquals("/studentOrder/userPick", submit.getRequestUrl().encodedPath());
        // The body is form-encoded, so it is decoded first, and then the items value is cut out up
        // to the next ampersand and parsed as JSON.
        String body = URLDecoder.decode(submit.getBody().readUtf8(), "UTF-8");
        JSONObject picks = new JSONObject(body.substring(body.indexOf("items=") + 6).split("&")[0]);
        // Picks are grouped under the detail id "7", and each entry holds an item's name and
        // chosen quantity.
        JSONObject picked = picks.getJSONObject("pickMap").getJSONArray("7").getJSONObject(0);
        assertEquals("pen", picked.getString("name"));
        assertEquals(2, picked.getInt("quantity"));
        // The book, which has mode 0, is left out, so the detail holds the pen alone.
        assertEquals(1, picks.getJSONObject("pickMap").getJSONArray("7").length());
    }
}
