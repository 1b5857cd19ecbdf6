/*
 * Calls three account endpoints with the session id (xsid) as a query parameter and parses their
 * JSON replies. getRechargeList returns recharge history, getBalanceByCode redeems a code and
 * returns the new balance, and getAccountBalance refreshes the balance. Both balance calls store a
 * parsed value in the shared BalanceHolder. Success means a numeric code of 200; any other code or
 * a JSON parse error leaves each result at its fallback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeApi {

    public List<RechargeItem> getRechargeList(String xsid) {
        // Returned on every path, so callers get an empty list rather than null when the code is
        // not 200 or the JSON cannot be parsed.
        List<RechargeItem> items = new ArrayList<RechargeItem>();
        Map<String, String> params = new HashMap<String, String>();
        params.put("xsid", xsid);
        String balanceUrl = ApiUrls.getInstance().getRechargeHistoryUrl();
        String responseString = HttpUtils.getWithParams(balanceUrl, params);
        try {
            JSONObject resultObject = new JSONObject(responseString);
            // optInt yields 0 when code is missing, which counts as failure.
            int resultCode = resultObject.optInt("code");
            if (resultCode == 200) {
                JSONArray rechargeList = resultObject.getJSONObject("data").optJSONArray("rechargeList");
                // Items keep server order; a field missing from an entry comes back as an empty
                // string from optString or NaN from optDouble.
                for (int i = 0; i < rechargeList.length(); i++) {
                    JSONObject item = rechargeList.getJSONObject(i);
                    RechargeItem rechargeItem = new RechargeItem();
                    rechargeItem.description = item.optString("description");
                    rechargeItem.amount = item.optDouble("amount");
                    rechargeItem.changedTime = item.optString("changedTime");
                    items.add(rechargeItem);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public double getBalanceByCode(String xsid, String code) {
        // -1 is the failure result, the same value BalanceHolder holds before any balance is
        // stored.
        double balance = -1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("xsid", xsid);
        params.put("code", code);//兑换码
        String balanceUrl = ApiUrls.getInstance().getRechargeUrl();
        String responseString = HttpUtils.getWithParams(balanceUrl, params);
        try {
            JSONObject resultObject = new JSONObject(responseString);
            int resultCode = resultObject.optInt("code");
            if (resultCode == 200) {
                // A missing balance field gives NaN from optDouble, which is then stored in
                // BalanceHolder unchanged.
                balance = resultObject.getJSONObject("data").optDouble("balance");
                BalanceHolder.setBalance(balance);
                balance = BalanceHolder.getBalance();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return balance;
    }

    public double getAccountBalance(String xsid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("xsid", xsid);
        String accountUrl = ApiUrls.getInstance().getUserAccountUrl();
        String responseString = HttpUtils.getWithParams(accountUrl, params);
        try {
            JSONObject resultObject = new JSONObject(responseString);
            int resultCode = resultObject.optInt("code");
            if (resultCode == 200) {
                // getJSONObject throws JSONException when data or account is missing; it is caught
                // and the method falls through to the stored balance.
                JSONObject account = resultObject.getJSONObject("data").getJSONObject("account");
                // Only a present balance field overwrites the holder; otherwise the earlier stored
                // value, or -1 if none, is kept.
                if (account.has("balance")) {
                    double balance = account.optDouble("balance");
                    BalanceHolder.setBalance(balance);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the holder's value in every outcome, so a failure yields the last known balance
        // rather than a failure marker; e.g. an earlier fetch of 12.5 followed by a failed request
        // still returns 12.5.
        return BalanceHolder.getBalance();
    }
}
