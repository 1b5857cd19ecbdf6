/*
 * Stores a toolbar list as a JSON string in preferences and rebuilds HomeToolbar objects from it,
 * using the default data string from resources when nothing is stored or the stored text yields no
 * items. checkUpdate compares the stored write time with UPDATEDELAY and, when it is exceeded or
 * isValue is false, starts request on TaskExecutor and raises the expiry flag. The next get then
 * returns null once and lowers the flag. put saves new JSON with the current time and also lowers
 * the flag.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import com.dttpay.jiaofutong.R
import com.dalsalix.base.user.bean.ApplicationModel
import com.dalsalix.messenger.utils.ListCacheBase
import org.json.JSONObject

class HomeToolbarCache : ListCacheBase() {
    private val HOMETOOLBARCACHETIME = "hometoolbarcachetime"
    private val HOMETOOLBARCACHE = "hometoolbarcache"
    /**
     * Set to true only by checkUpdate after it schedules a request, and cleared by the next get,
     * put or non-updating checkUpdate.
     */
    private var mAppbarCacheExpire = false

    fun get(context: Context): ArrayList<ApplicationModel.HomeToolbar>? {
        var data: ArrayList<ApplicationModel.HomeToolbar>? = null
        // While a refresh is pending, the first get returns null instead of stale data, then
        // clears the flag so later calls read the cache again.
        if (mAppbarCacheExpire) {
            //loading
            mAppbarCacheExpire = false
            return null
        }
        val cache = PreferenceUtils.getInstance().getString(getListKey(), "")
        if (!TextUtils.isEmpty(cache)) {
            data = parseApplishData(cache)
            // A stored string that fails to parse, has a code other than "0", or has an empty List
            // still falls back to the resource default.
            if (data == null || data.size <= 0) {
                data = parseApplishData(context.getString(R.string.home_toolbar_default_data))
            }
        } else {
            data = parseApplishData(context.getString(R.string.home_toolbar_default_data))
        }
        return data
    }

    fun put(json: String) {
        mAppbarCacheExpire = false
        val update_time = System.currentTimeMillis()
        PreferenceUtils.getInstance().putString(getListKey(), json)
        PreferenceUtils.getInstance().putLong(getListExpireKey(), update_time)
    }

    fun checkUpdate(context: Context, packageName: String, lat: Double, lng: Double, type: String): Boolean {
        // A missing timestamp reads as 0, so a never-written cache gives a difference equal to the
        // current epoch time in milliseconds.
        val timeDiff = System.currentTimeMillis() - PreferenceUtils.getInstance().getLong(getListExpireKey(), 0)
        if (timeDiff > UPDATEDELAY || !isValue()) {
            TaskExecutor.getInstance().execute(object : Runnable {
                override fun run() {
                    request(context, packageName, lat, lng, type)
                }
            })
            mAppbarCacheExpire = true
            return true
        }
        mAppbarCacheExpire = false
        return false
    }

    override fun expireKey(): String {
        return HOMETOOLBARCACHETIME
    }

    override fun key(): String {
        return HOMETOOLBARCACHE
    }

    private fun parseApplishData(json: String): ArrayList<ApplicationModel.HomeToolbar>? {
        var result: ArrayList<ApplicationModel.HomeToolbar>? = null
        try {
            result = ArrayList()
            val jsonObj = JSONObject(json)
            if ("0" == jsonObj.optString("code")) {
                val dataObj = jsonObj.getJSONObject("data")
                val list = dataObj.getJSONArray("List")
                // When List has no entries the range is empty, so the result is an empty list, not
                // null.
                for (i in 0..list.length() - 1) {
                    val item = ApplicationModel.HomeToolbar()
                    val obj = list.getJSONObject(i)
                    item.name = obj.optString("name")
                    item.iconMid = obj.optString("iconMid")
                    item.iconLarge = obj.optString("iconLarge")
                    item.note = obj.optString("note")
                    item.title = obj.optString("title")
                    item.url = obj.optString("url")
                    item.view = obj.optString("view")
                    item.weexUrl = obj.optString("weexUrl")
                    result.add(item)
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            return null
        }
        return result
    }
}
