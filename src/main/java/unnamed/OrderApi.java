/*
 * Wraps the billing and fee-rate HTTP endpoints: each method builds a string parameter map, sends
 * it with HttpUtils.postWithSession under a session value, parses the JSON reply and reports the
 * outcome by posting a PaymentEvents object to EventBus.getSessionHandle(). A reply counts as
 * failed when it is empty or equals HttpUtils.failMessage. The class keeps no state, so its
 * methods may be called in any order. callerId arguments are copied into the events as requestCode
 * so subscribers can tell which request an answer belongs to. Parse errors are printed, and the
 * method then falls back to its default result.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderApi {

    /**
     * Always posts an OrderListEvent and returns the same list. The list is empty on network
     * failure, a non-zero errorCode or a missing data key. flag 0 sends no status filter and type
     * "all" sends no currentChildType filter. type must not be null because equals is called on
     * it.
     */
    public ArrayList<PaymentOrder> fetchOrderList(String apiUrl, String sessionId, int page, int flag, String type, int callerId) {
        ArrayList<PaymentOrder> orders = new ArrayList<>();
        Map<String, String> map = new HashMap();
        map.put("page", page+"");
        if (flag != 0) {
            map.put("status", flag+"");
        }
        if (!type.equals("all")) {
            map.put("currentChildType", type);
        }
        String result = HttpUtils.postWithSession(apiUrl, map, sessionId);

        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optInt("errorCode") == 0 && jsonObject.has("data")) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    // getJSONArray throws when "list" is absent or not an array. The catch keeps
                    // the list as built so far, so orders parsed before a failing element stay in
                    // the result.
                    JSONArray orderRefs = data.getJSONArray("list");
                    for (int i = 0, len = orderRefs.length(); i < len; i++) {
                        JSONObject orderItem = orderRefs.getJSONObject(i);
                        PaymentOrder order = new PaymentOrder();
                        order.orderId = orderItem.optString("tradeid");
                        order.type = orderItem.optInt("feeId");
                        // A missing status defaults to -2, the value OrderListAdapter routes to
                        // RefundOrderAct and to its separate time and label branches.
                        if (orderItem.has("status")) {
                            order.flag = orderItem.optInt("status");
                        } else {
                            order.flag = -2;
                        }
                        order.itemCount = orderItem.optInt("paymentType");
                        // -1 marks an absent payGateType, so a real 0 stays distinguishable from a
                        // missing value. OrderListAdapter forwards selectedIndex as payGateType.
                        order.selectedIndex = orderItem.has("payGateType") ? orderItem.optInt("payGateType") : -1;
                        order.title = orderItem.optString("feeName");
                        // Several keys land in fields with other names: endTime goes to
                        // schoolName, codeId to className, routingStatus to tradeNo, schoolName to
                        // logoUrl, payTime to deadline, payOrderNo to updatedAt and className to
                        // subtitle. OrderListAdapter reads schoolName as end-date text and
                        // deadline as epoch milliseconds.
                        order.schoolName = orderItem.optString("endTime");
                        order.className = orderItem.optString("codeId");
                        order.orderNo = orderItem.optString("orderNo");
                        order.canPay = orderItem.optBoolean("editable");
                        order.studentId = orderItem.optLong("studentId");
                        order.payerName = orderItem.optString("studentName");
                        order.amount = orderItem.optDouble("totalAmount");
                        order.studentOrderId = orderItem.optString("studentOrderId");
                        order.tradeNo = orderItem.optString("routingStatus");
                        order.createTime = orderItem.optString("cts");
                        // overdue records only whether "unsealed" is present, not its value.
                        order.overdue = orderItem.has("unsealed");
                        order.logoUrl = orderItem.optString("schoolName");
                        order.deadline = orderItem.optLong("payTime");
                        order.statusText = orderItem.optString("refundType");
                        order.updatedAt = orderItem.optLong("payOrderNo");
                        order.subtitle = orderItem.optString("className");
                        orders.add(order);
                    }
                }
            } catch (Exception e) {
                // Catching Exception also covers a null data object: optJSONObject returns null
                // for a missing or non-object value, and the next call on it throws.
                e.printStackTrace();
            }
        }
        // Posted after failures too, so listeners always get an answer, possibly an empty list.
        EventBus sessionBus = EventBus.getSessionHandle();
        PaymentEvents.OrderListEvent event = new PaymentEvents.OrderListEvent(orders, callerId);
        sessionBus.post(event);
        return orders;
    }

    /**
     * Returns the filled OrderDetail and posts an OrderDetailEvent only when the whole reply
     * parses with errorCode 0 and a data key. Otherwise it returns null and posts nothing.
     * Arguments are joined with "", so a null one is sent as the text "null".
     */
    public OrderDetail fetchOrderDetail(String uid, String studentId, String orderId, String orderNo) {
        OrderDetail orderDetail = new OrderDetail();
        ArrayList<PaymentOrder> orders = new ArrayList<>();
        String apiUrl = ApiUrls.billingUrl + "/studentOrder/getStudentOrderInfo?";
        Map<String, String> map = new HashMap();
        map.put("studentId", studentId+"");
        map.put("studentOrderId", orderId+"");
        map.put("orderNo", orderNo+"");
        String result = HttpUtils.postWithSession(apiUrl, map, uid);

        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optInt("errorCode") == 0 && jsonObject.has("data")) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    orderDetail.feeId = data.optLong("feeId");
                    orderDetail.studentTagIds = data.optString("studentTagIds");
                    orderDetail.srcid = data.optString("srcid");
                    orderDetail.endTime = data.optString("endTime");
                    orderDetail.helpJid = data.optString("helpJid");
                    orderDetail.srccts = data.optString("srccts");
                    orderDetail.actType = data.optString("actType");
                    orderDetail.studentId = data.optLong("studentId");
                    orderDetail.fromActid = data.optString("fromActid");
                    orderDetail.amount = data.optDouble("totalAmount");
                    orderDetail.className = data.optString("className");
                    orderDetail.unlockTime = data.optLong("unlockTime");
                    orderDetail.studentOrderId = data.optLong("studentOrderId");
                    orderDetail.createTime = data.optString("cts");
                    orderDetail.tradeId = data.optString("tradeid");
                    orderDetail.status = data.optInt("status");
                    orderDetail.classId = data.optString("classId");
                    // deadlineState comes from paymentType. payGateType falls back to -1 when
                    // absent, as in fetchOrderList.
                    orderDetail.deadlineState = data.optInt("paymentType");
                    orderDetail.payGateType = data.has("payGateType") ? data.optInt("payGateType") : -1;
                    // needsPick, like PaymentOrder.overdue, records only that "unsealed" exists.
                    orderDetail.needsPick = data.has("unsealed");
                    // lastOperator fills lockerJid and orderStatus fills lockStatus. Further down,
                    // orgName fills schoolName and notes fills basis.
                    orderDetail.lockerJid = data.optString("lastOperator");
                    orderDetail.lockStatus = data.optInt("orderStatus");
                    orderDetail.payStatus = data.optInt("payStatus");
                    orderDetail.random = data.optString("random");
                    orderDetail.feeName = data.optString("feeName");
                    orderDetail.schoolName = data.optString("orgName");
                    orderDetail.codeId = data.optString("codeId");
                    orderDetail.orderNo = data.optString("orderNo");
                    orderDetail.studentName = data.optString("studentName");
                    orderDetail.routingStatus = data.optInt("routingStatus");
                    orderDetail.basis = data.optString("notes");
                    // detailMap keeps the raw detailInfo object, or null when it is absent or not
                    // an object.
                    orderDetail.detailMap = data.optJSONObject("detailInfo");
                    orderDetail.multiChoice = data.optBoolean("editable");
                    // details is always a list after a successful parse, empty when detailInfoList
                    // is missing, so readers can iterate without a null check.
                    orderDetail.details = new ArrayList<>();
                    if (data.has("detailInfoList")) {
                        JSONArray detailInfoList = data.optJSONArray("detailInfoList");
                        for (int i = 0; i < detailInfoList.length(); i++) {
                            JSONObject orderItem = detailInfoList.getJSONObject(i);
                            OrderDetailItem detailItem = new OrderDetailItem();
                            detailItem.detailId = orderItem.optInt("detailId");
                            // Without userPick the item's items list stays null, which the size
                            // check below tolerates.
                            if (orderItem.has("userPick")) {
                                JSONObject userPick = orderItem.optJSONObject("userPick");
                                // If userPick lacks an items array, optJSONArray gives null and
                                // the loop throws. The whole detail is then dropped through the
                                // catch and the method returns null.
                                JSONArray items = userPick.optJSONArray("items");
                                detailItem.items = new ArrayList<>();
                                for (int j = 0; j < items.length(); j++) {
                                    JSONObject eachItem = items.getJSONObject(j);
                                    SortableName sortableName = new SortableName();
                                    sortableName.name = eachItem.optString("name");
                                    // range.max goes into code and range.min into index. Both keep
                                    // their defaults when option or range is missing.
                                    if (eachItem.has("option") && eachItem.optJSONObject("option").has("range")) {
                                        sortableName.code = eachItem.optJSONObject("option").optJSONObject("range").optInt("max");
                                        sortableName.index = eachItem.optJSONObject("option").optJSONObject("range").optInt("min");
                                    }
                                    // score takes option.mode, or 0 when there is no option
                                    // object.
                                    sortableName.score = eachItem.optJSONObject("option") != null ? eachItem.optJSONObject("option").optInt("mode") : 0;
                                    // rank and level both hold quantity. count repeats the
                                    // enclosing detailId rather than anything from the entry.
                                    sortableName.rank = eachItem.optInt("quantity");
                                    sortableName.flagged = eachItem.optBoolean("selected");
                                    sortableName.weight = eachItem.optDouble("unitPrice");
                                    sortableName.level = eachItem.optInt("quantity");
                                    sortableName.count = orderItem.optInt("detailId");
                                    detailItem.items.add(sortableName);
                                }
                            }
                            // Collections.sort needs SortableName to be Comparable. A null list is
                            // skipped, and lists of zero or one entry are left as they are.
                            if (detailItem.items != null && detailItem.items.size()>1) {
                                Collections.sort(detailItem.items);
                            }
                            orderDetail.details.add(detailItem);
                        }
                    }
                    EventBus sessionBus = EventBus.getSessionHandle();
                    PaymentEvents.OrderDetailEvent event = new PaymentEvents.OrderDetailEvent(orderDetail);
                    sessionBus.post(event);
                    // The only success exit. Falling out of the try means failure and a null
                    // result.
                    return  orderDetail;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks the server to start payment and always posts exactly one PayResultEvent. Without a
     * usable reply, errorCode stays -1 with empty tradeId and html. meta must not be null because
     * equals is called on it.
     */
    public void payOrder(String uid, String studentId, String orderId, String orderNo, String payType, String eAccountType, String meta) {
        String apiUrl = ApiUrls.billingUrl + "/studentOrder/paymentStudentOrder?";
        Map<String, String> params = new HashMap();
        params.put("studentId", studentId+"");
        params.put("studentOrderId", orderId+"");
        params.put("orderNo", orderNo+"");
        // srccts and random come from two separate currentTimeMillis reads, so they can differ by
        // a millisecond.
        params.put("srccts", System.currentTimeMillis()+"");
        String number = System.currentTimeMillis()+"";
        // random keeps the last 8 characters of the millisecond count. For a 13-digit count that
        // is digits 6 through 13, and the count must have at least 8 digits for substring to
        // succeed.
        params.put("random", number.substring(number.length()-8));
        params.put("paytype", payType+"");
        params.put("clientUrl", "IME/ORDERPAID_SUCCESS");
        params.put("eAccountType", eAccountType+"");
        // gateway is "1" only when meta is exactly "gateway". Any other meta, including "", sends
        // "2", and meta itself is sent as well.
        if (meta.equals("gateway")) {
            params.put("gateway", "1");
        } else {
            params.put("gateway", "2");
        }
        params.put("meta", meta+"");

        Logger2.logTagged("params:",params.toString());
        String result = HttpUtils.postWithSession(apiUrl, params, uid);
        Logger2.logTagged("payOrder result:", result);

        int errorCode = -1;
        String html = "";
        String tradeId = "";
        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // 500001 is tested before the generic branches and is copied into html as text, so
                // subscribers can test either field.
                if (jsonObject.optInt("errorCode") == 500001) {
                    errorCode = 500001;
                    html = "500001";
                } else if (jsonObject.has("errorCode") && jsonObject.optInt("errorCode") == 0 && jsonObject.has("data")) {
                    errorCode = 0;
                    JSONObject data = jsonObject.optJSONObject("data");
                    tradeId = data.optString("tradeid");
                    html = data.optString("html");
                } else if (jsonObject.has("errorCode")) {
                    errorCode = jsonObject.optInt("errorCode");
                    html = jsonObject.has("errorMessage") ? jsonObject.optString("errorMessage") : "未知错误";
                } else {
                    // A reply without any errorCode is reported as 700 with the fallback text.
                    errorCode = 700;
                    html = "未知错误，请联系客服";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on every path, including network and parse failure.
        PaymentEvents.PayResultEvent event = new PaymentEvents.PayResultEvent(errorCode, tradeId, html);
        EventBus.getSessionHandle().post(event);
    }

    /**
     * Posts an UnlockOrderEvent only when some reply text arrived; an empty reply or
     * HttpUtils.failMessage posts nothing. unlocked is true only for errorCode 0.
     */
    public void unlockOrder(int callerId, String uid, String studentId, String orderId, String orderNo) {
        String apiUrl = ApiUrls.billingUrl + "/studentOrder/userUnlockOrder";
        Map<String, String> params = new HashMap();
        params.put("studentId", studentId+"");
        params.put("studentOrderId", orderId+"");
        params.put("orderNo", orderNo+"");
        String result = HttpUtils.postWithSession(apiUrl, params, uid);
        Logger2.logTagged("UnLockOrder result:", result);

        Boolean unlocked = false;
        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("errorCode") && jsonObject.optInt("errorCode") == 0) {
                    unlocked = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sits after the catch, so a reply that fails to parse still reports unlocked as
            // false.
            EventBus sessionBus = EventBus.getSessionHandle();
            PaymentEvents.UnlockOrderEvent event = new PaymentEvents.UnlockOrderEvent(callerId, unlocked);
            sessionBus.post(event);
        }
    }

    /**
     * Always posts a FeeRateEvent. code stays -1 unless the response has errorCode 0.
     */
    public void fetchFeeRates(String tapp, String xsid, String tappv, String jid, String orderNo, String amount) {
        // Fee rates come from ApiUrls.feeRateUrl, not billingUrl. tos and tosv send the platform
        // name and Build.VERSION.RELEASE.
        String apiUrl = ApiUrls.feeRateUrl + "/app/feeRate.php";
        String tosv = Build.VERSION.RELEASE;
        String tos = "android";
        Map<String, String> params = new HashMap<>();
        params.put("tos", tos+"");
        params.put("tosv", tosv+"");
        params.put("tapp", tapp+"");
        params.put("xsid", xsid+"");
        params.put("tappv", tappv+"");
        params.put("tapps", "default");
        params.put("jid", jid+"");
        params.put("orderNo", orderNo+"");
        params.put("amount", amount+"");
        FeeRates feeRates = new FeeRates();
        feeRates.code = -1;
        // xsid is sent both as a parameter and as the session value.
        String result = HttpUtils.postWithSession(apiUrl, params, xsid);
        Logger2.logTagged("feeCos:result:", result);

        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("errorCode") && jsonObject.optInt("errorCode") == 0) {
                    // code becomes 0 before data is read, so a reply with errorCode 0 but no data
                    // still reports 0.
                    feeRates.code = 0;
                    JSONObject data = jsonObject.optJSONObject("data");
                    // If data is absent, every *Enabled flag keeps its default and all rates stay 0.
                    if (data != null) {
                        // Each channel's *Enabled flag records whether the server offered that
                        // channel. Its rate and amount fields mean something only when the flag is
                        // true.
                        if (data.has("wechatPayfee")) {
                            // If a channel object lacks rate or amount, optDouble yields NaN
                            // rather than 0, while the channel is still marked enabled.
                            feeRates.wxRate = data.optJSONObject("wechatPayfee").optDouble("rate");
                            feeRates.wxTotal = data.optJSONObject("wechatPayfee").optDouble("amount");
                            feeRates.wxEnabled = true;
                        } else {
                            feeRates.wxEnabled = false;
                        }

                        if (data.has("ccbfee")) {
                            feeRates.jhRate = data.optJSONObject("ccbfee").optDouble("rate");
                            feeRates.jhTotal = data.optJSONObject("ccbfee").optDouble("amount");
                            feeRates.jhEnabled = true;
                        } else {
                            feeRates.jhEnabled = false;
                        }

                        if (data.has("unionPayfee")) {
                            feeRates.unionRate = data.optJSONObject("unionPayfee").optDouble("rate");
                            feeRates.unionTotal = data.optJSONObject("unionPayfee").optDouble("amount");
                            feeRates.unionEnabled = true;
                        } else {
                            feeRates.unionEnabled = false;
                        }

                        if (data.has("aliPay")) {
                            feeRates.aliRate = data.optJSONObject("aliPay").optDouble("rate");
                            feeRates.aliTotal = data.optJSONObject("aliPay").optDouble("amount");
                            feeRates.aliEnabled = true;
                        } else {
                            feeRates.aliEnabled = false;
                        }
                        if (data.has("aliPaySpecial")) {
                            feeRates.aliK12Rate = data.optJSONObject("aliPaySpecial").optDouble("rate");
                            feeRates.aliK12Total = data.optJSONObject("aliPaySpecial").optDouble("amount");
                            feeRates.aliK12Enabled = true;
                        } else {
                            feeRates.aliK12Enabled = false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        EventBus sessionBus = EventBus.getSessionHandle();
        PaymentEvents.FeeRateEvent event = new PaymentEvents.FeeRateEvent(feeRates);
        sessionBus.post(event);
    }

    /**
     * Posts one OrderStatusEvent whose record.count holds orderStatus on success and the server
     * errorCode on failure. It stays -1 when there is no usable reply or no errorCode key. On
     * success, time and name come from uts and lastoperator; on failure, content holds
     * errorMessage.
     */
    public void fetchOrderStatus(String uid, int callerId, String studentId, String orderId, String orderNo) {
        String apiUrl = ApiUrls.billingUrl + "/studentOrder/getOrderStatus";
        Map<String, String> param = new HashMap<String, String>();
        param.put("studentId", studentId+"");
        param.put("studentOrderId", orderId+"");
        param.put("orderNo", orderNo+"");
        StoredRecord record = new StoredRecord();
        record.count = -1;
        String result = HttpUtils.postWithSession(apiUrl, param, uid);
        Logger2.logTagged("result:", result);
        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("errorCode")) {
                    if (jsonObject.optInt("errorCode") == 0) {
                        // A missing data object throws inside the try before count is assigned, so
                        // count stays -1.
                        JSONObject data = jsonObject.optJSONObject("data");
                        record.count = data.optInt("orderStatus");
                        record.time = data.optLong("uts");
                        record.name = data.optString("lastoperator");
                    } else {
                        record.count = jsonObject.optInt("errorCode");
                        record.content = jsonObject.optString("errorMessage");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventBus sessionBus = EventBus.getSessionHandle();
        PaymentEvents.OrderStatusEvent event = new PaymentEvents.OrderStatusEvent(record, callerId);
        sessionBus.post(event);
    }

    /**
     * Queries the same getOrderStatus endpoint as fetchOrderStatus but reads payStatus. It returns
     * payStatus and posts a PayStatusEvent only on errorCode 0; every other outcome returns -1 and
     * posts nothing. Arguments go into the map as given, without the +"" conversion used
     * elsewhere.
     */
    public int fetchPayStatus(String uid, int callerId, String studentId, String orderId, String orderNo)    {
        Map<String, String> map = new HashMap<>();
        String apiUrl = ApiUrls.billingUrl + "/studentOrder/getOrderStatus";
        map.put("studentId", studentId);
        map.put("studentOrderId", orderId);
        map.put("orderNo", orderNo);
        String result = HttpUtils.postWithSession(apiUrl, map, uid);

        // Only failMessage is screened here. Empty text reaches the parser, which throws
        // JSONException into the catch, and the method returns -1.
        if (!HttpUtils.failMessage.equals(result)) {
            try {
                JSONObject object = new JSONObject(result);
                if (object.has("errorCode") && object.optInt("errorCode")==0) {
                    JSONObject data = object.optJSONObject("data");
                    int status = data.optInt("payStatus");
                    PaymentEvents.PayStatusEvent event = new PaymentEvents.PayStatusEvent(status,callerId);
                    EventBus.getSessionHandle().post(event);
                    return status;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Posts a ClearTradeIdEvent with success true only for errorCode 0. Failures post nothing, so
     * listeners never get a negative answer from this method.
     */
    public void clearTradeId(String uid, int callerId, String studentId, String orderId, String orderNo) {
        String apiUrl = ApiUrls.billingUrl + "/studentOrder/clearTradeid";
        Map<String, String> params = new HashMap();
        params.put("studentId", studentId+"");
        params.put("studentOrderId", orderId+"");
        params.put("orderNo", orderNo+"");
        String result = HttpUtils.postWithSession(apiUrl, params, uid);
        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            Logger2.logTagged("clearTradeId:", result);
            try {
                JSONObject object = new JSONObject(result);
                // The -1 default makes a reply without errorCode count as failure.
                if (object.optInt("errorCode", -1) == 0) {
                    EventBus sessionBus = EventBus.getSessionHandle();
                    PaymentEvents.ClearTradeIdEvent event = new PaymentEvents.ClearTradeIdEvent(true, callerId);
                    sessionBus.post(event);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the user's picked items and posts a PickResultEvent whenever some reply text arrives;
     * an empty reply or HttpUtils.failMessage posts nothing. The orderId argument travels under
     * the orderNo key.
     */
    public void postEditedOrder(String uid, String studentId, String orderId, String items) {
        // errMsg keeps this fallback only when the reply lacks errorCode or fails to parse.
        String errMsg = "未知错误";
        String apiUrl = ApiUrls.billingUrl + "/studentOrder/userPick";
        Map<String, String> param = new HashMap<>();
        param.put("studentId", studentId+"");
        param.put("orderNo", orderId+"");
        param.put("items", items+"");
        int   errorCode = -1;
        String data = "";

        String result = HttpUtils.postWithSession(apiUrl, param, uid);
        if (!TextUtils.isEmpty(result) && !result.equals(HttpUtils.failMessage)) {
            Logger2.logTagged("postEditedOrder:", result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("errorCode")) {
                    // Once errorCode exists, errMsg is replaced even if errorMessage is absent, in
                    // which case optString yields "". data receives the reply's data value as
                    // text.
                    errorCode = jsonObject.optInt("errorCode");
                    data = jsonObject.optString("data");
                    errMsg = jsonObject.optString("errorMessage");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventBus sessionBus = EventBus.getSessionHandle();
            PaymentEvents.PickResultEvent event = new PaymentEvents.PickResultEvent(errorCode, errMsg, data);
            sessionBus.post(event);
        }
    }
}
