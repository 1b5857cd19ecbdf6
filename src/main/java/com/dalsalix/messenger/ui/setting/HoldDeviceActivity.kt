/*
 * Shows the devices signed in to the current account and lets the user force one of them offline.
 * initView reads this device's dsid and attaches the adapter, then calls registerEventBus. That
 * method signs and posts a request on an io thread and passes the sorted list from
 * parseDeviceInfo, or null, to the main thread, which fills the adapter or shows the error view. A
 * row's status text can open a confirmation dialog whose OK button calls kick, which posts a
 * signed kick request and reloads the list. Tapping a row pushes a DeviceDetailFragment onto the
 * back stack, and both back handlers pop it before closing the activity.
 */
package com.dalsalix.messenger.ui.setting

import android.app.Dialog
import android.content.Context
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.dttpay.jiaofutong.R
import com.dalsalix.base.view.BaseActivity
import com.dalsalix.messenger.ui.account.AccountPrefs
import com.dalsalix.messenger.utils.Constants
import org.json.JSONException
import org.json.JSONObject
import unnamed.Logger2
import unnamed.CryptoUtils2
import unnamed.HttpUtils
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import java.util.Collections

class HoldDeviceActivity : BaseActivity() {
    private var mAdapter: HoldDeviceAdapter? = null
    private var mListView: ListView? = null
    /**
     * The dsid of the current login; parseDeviceInfo and applyStatus compare each row's dsid
     * against it to recognise this device.
     */
    private var mDsid: String? = null
    override fun getLayoutId(): Int {
        return R.layout.hold_device
    }

    override fun initView() {
        val config = AccountPrefs.getInstance()
        mDsid = config.lastLoginDsid
        mAdapter = HoldDeviceAdapter(this@HoldDeviceActivity)
        // initData must run before initView, or mListView is still null here.
        mListView!!.adapter = mAdapter
        titleBar.setTitle("设备管理")
        // Starts the first load only after mAdapter is assigned, because the result callback
        // dereferences it.
        registerEventBus()
    }

    override fun initData() {
        mListView = findViewById<ListView>(R.id.hold_device_list)
    }

    override fun initListeners() {
        // If a detail fragment is shown, the title bar back button closes it; otherwise it
        // finishes the activity.
        titleBar.setOnBackClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                val manager = supportFragmentManager
                if (manager.backStackEntryCount > 0) { // 如果有Fragment
                    supportFragmentManager.popBackStack()
                } else { // 如果没有Fragment
                    finish()
                }
            }
        })
    }

    /**
     * While the back stack has entries, any key press pops one entry and is consumed; otherwise
     * the event goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int,event: KeyEvent?): Boolean {
        val manager = supportFragmentManager
        return if (manager.backStackEntryCount > 0) { // 如果有Fragment
            supportFragmentManager.popBackStack()
            true
        } else { // 如果没有Fragment
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * 获取在线设备
     */
    private fun registerEventBus() {
        // The blocking HTTP call runs inside OnSubscribe, so it executes on the io scheduler.
        // onNext delivers null when parseDeviceInfo rejects the response, and the subscriber then
        // shows the error view.
        Observable.create(object : Observable.OnSubscribe<ArrayList<DeviceInfo>?> {
            override fun call(e: Subscriber<in ArrayList<DeviceInfo>?>) {
                val jid = AccountPrefs.getInstance().lastLoginJid
                val dsid = AccountPrefs.getInstance().lastLoginDsid
                val secret = AccountPrefs.getInstance().lastLoginSecret
                val time = System.currentTimeMillis().toString()
                // The signature is an HMAC-SHA1 hex digest keyed by the stored secret over
                // "dsid,jid,ts,", and the same ts is sent alongside it.
                val sign = getSign(jid, dsid, secret, time)
                val params = HashMap<String, String>()
                params.put("jid", jid)
                params.put("dsid", dsid)
                params.put("ts", time)
                params.put("sign", sign)
                val json = HttpUtils.postForm(Constants.HOLDDEVICEURL, params)
                val items = parseDeviceInfo(json)
                e.onNext(items)
            }
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Action1<ArrayList<DeviceInfo>?> { items ->
                if (items == null) {
                    findViewById<View>(R.id.error)!!.visibility = View.VISIBLE
                } else {
                    // Replaces the whole list, then notifies the ListView so it redraws.
                    mAdapter!!.setData(items)
                    mAdapter!!.notifyDataSetChanged()
                }
        })
    }

    /**
     * Builds a cancelable confirmation dialog. Only its OK button calls kick, and cancel or an
     * outside touch just dismisses it.
     */
    private fun showDialog(info: DeviceInfo) {
        val dialog = Dialog(this@HoldDeviceActivity, R.style.BackgroundAlphaDialog)
        dialog.setContentView(R.layout.common_dialog)
        val tvContent = dialog.findViewById<TextView>(R.id.common_dialog_content)!!
        tvContent.text = "是否确认踢出?"
        dialog.findViewById<View>(R.id.common_dialog_cancel)!!.setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.common_dialog_ok)!!.setOnClickListener {
            kick(info)
            dialog.dismiss()
        }
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    private fun kick(deviceInfo: DeviceInfo) {
        // Uses the same io/main-thread arrangement as registerEventBus, but the emitted value
        // carries no data.
        Observable.create(object : Observable.OnSubscribe<ArrayList<DeviceInfo>?> {
            override fun call(e: Subscriber<in ArrayList<DeviceInfo>?>) {
                val jid = AccountPrefs.getInstance().lastLoginJid
                val dsid = AccountPrefs.getInstance().lastLoginDsid
                val secret = AccountPrefs.getInstance().lastLoginSecret
                val time = System.currentTimeMillis().toString()
                val kickDsid = deviceInfo.dsid
                // kickDsid is part of the signed string as well as a parameter, so the server can
                // tie the signature to the device being removed.
                val sign = getKickSign(kickDsid!!, jid, dsid, secret, time)
                val params = HashMap<String, String>()
                params["kickDsid"] = kickDsid
                params["jid"] = jid
                params["dsid"] = dsid
                params["ts"] = time
                params["sign"] = sign
                val json = HttpUtils.postForm(Constants.KICKHURL, params)
                Logger2.logDebug("json  =====    $json")
                // The response is only logged. null is emitted whatever the server answered, so
                // the toast and reload below run after every completed request.
                e.onNext(null)
            }
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Action1<ArrayList<DeviceInfo>?> {
            showToast("设备已提出")
            // Reloads the list so that the kicked device's new status is fetched from the server.
            registerEventBus()
        })
    }

    private fun getKickSign(clickDsid: String, jid: String, dsid: String,
                          secret: String, timeTs: String): String {
        // The target dsid goes between jid and ts. For example, dsid "d1", jid "j1", kickDsid "d2"
        // and ts "123" give the signed text "d1,j1,d2,123,".
        val key = String.format("%s,%s,%s,%s,", dsid, jid, clickDsid, timeTs)
        return CryptoUtils2.hmacSha1Hex(secret, key)
    }

    private fun getSign(jid: String, dsid: String, secret: String, timeTs: String): String {
        // For example, dsid "d1", jid "j1" and ts "123" give the signed text "d1,j1,123,", with a
        // trailing comma.
        val key = String.format("%s,%s,%s,", dsid, jid, timeTs)
        return CryptoUtils2.hmacSha1Hex(secret, key)
    }

    /**
     * Returns null, so the error view appears, when the top-level errorCode is not "0", when data
     * is missing or empty, when any entry is not an object, or on any JSON error. Otherwise it
     * returns every entry, sorted by priority.
     */
    private fun parseDeviceInfo(json: String): ArrayList<DeviceInfo>? {
        try {
            val jsonObject = JSONObject(json)
            val errorCode = jsonObject.optString("errorCode")
            if ("0" != errorCode) {
                return null
            }

            // getJSONArray throws when "data" is absent or not an array, and the catch below turns
            // that into null.
            val dataArray = jsonObject.getJSONArray("data")
            if (dataArray.length() <= 0) {
                return null
            }

            val infos = ArrayList<DeviceInfo>()
            for (i in 0..dataArray.length() - 1) {
                // A single non-object entry discards the whole list, not just that entry.
                val item = dataArray.optJSONObject(i) ?: return null

                val info = HoldDeviceActivity.DeviceInfo()
                val activeTs = item.optLong("activeTs")
                val item_errorCode = item.optString("errorCode")
                val dsid = item.optString("dsid")
                val xsid = item.optString("xsid")
                val jid = item.optString("jid")
                val clientId = item.optString("clientId")
                val ip = item.optString("ip")
                val cts = item.optLong("cts")
                val uts = item.optLong("uts")
                val ua = item.optString("ua")
                // ua is expected to hold at least three parts separated by "-*-". The second part
                // is the display name and the third is the icon type.
                val split = ua.split("-*-")

                //排序优先级：本机在线 > 在线 Android > 在线 iOS > 在线 ime_fe > 其他在线 > 离线 Android > 离线 iOS > 离线 ime_fe > 其他
                if (mDsid == dsid && item_errorCode == "0") {
                    // A row counts as online when its own errorCode is "0". This device also needs
                    // its dsid to equal mDsid. For example, an offline iOS entry gets 4, and an
                    // offline entry with an unlisted clientId gets -1.
                    info.priority = 10
                } else if (item_errorCode == "0" && clientId == "Android") {
                    info.priority = 9
                } else if (item_errorCode == "0" && clientId == "iOS") {
                    info.priority = 8
                } else if (item_errorCode == "0" && clientId == "ime_fe") {
                    info.priority = 7
                } else if (item_errorCode == "0") {
                    info.priority = 6
                } else if (clientId == "Android") {
                    info.priority = 5
                } else if (clientId == "iOS") {
                    info.priority = 4
                } else if (clientId == "ime_fe") {
                    info.priority = 3
                } else {
                    info.priority = -1
                }

                info.time = activeTs
                info.dsid = dsid
                info.jid = jid
                info.xsid = xsid
                info.clientId = clientId
                info.errorCode = item_errorCode
                info.cts = cts
                info.uts = uts
                info.ip = ip
                // For example, "x-*-Phone-*-pad" gives the name "Phone" and the type "pad". A ua
                // with fewer than three parts falls back to the unknown-device name with type
                // "mobile".
                if (split.size >= 3) {
                    info.deviceName = split[1]
                    info.type = split[2]
                } else {
                    info.deviceName = "未知设备"
                    info.type = "mobile"
                }
                infos.add(info)
            }
            // Uses DeviceInfo.compareTo, which puts higher priorities first.
            Collections.sort(infos)
            return infos

        } catch (e: JSONException) {
            return null
        }
    }

    /**
     * Rows read from mData, which setData replaces as a whole. getCount reports 0 until the first
     * successful load.
     */
    private inner class HoldDeviceAdapter(private val mContext: Context) : BaseAdapter() {
        private var mData: ArrayList<DeviceInfo>? = null
        fun setData(items: ArrayList<DeviceInfo>?) {
            mData = items
        }

        override fun getCount(): Int {
            return if (mData == null) 0 else mData!!.size
        }

        override fun getItem(position: Int): Any? {
            return getDeviceInfo(position)
        }

        fun getDeviceInfo(position: Int): DeviceInfo? {
            return if (mData == null) null else mData!![position]
        }

        override fun getItemId(position: Int): Long {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // New rows cache their child views in a Holder stored as the tag, so recycled rows
            // skip the findViewById lookups.
            if (view == null) {
                val holder = Holder()
                view = View.inflate(mContext, R.layout.hold_device_item, null)
                holder.title = view.findViewById(R.id.hold_device_item_title)
                holder.description = view.findViewById(R.id.hold_device_item_description)
                holder.time = view.findViewById(R.id.hold_device_item_time)
                holder.icon = view.findViewById(R.id.hold_device_item_icon)
                view!!.tag = holder
            }
            val holder = view!!.tag as Holder
            holder.title!!.text = mData?.get(position)?.deviceName
            // Formats activeTs, which is stored in time, as year, month, day, hour and minute.
            holder.time?.setText(DateFormat.format("yyyy年MM月dd日 HH:mm", mData!![position].time))
            val textView = holder.description
            var content: String? = null
            if (textView != null) {
                content = applyStatus(mData?.get(position), textView)
                textView.setText(content)
            }
            // type is non-null for every row because parseDeviceInfo assigns it in both ua
            // branches.
            setIcon(holder.icon!!, mData?.get(position)?.type!!)
            setListener(view, mData?.get(position))
            return view
        }

        /**
         * Any type other than "pad" or "pc", including "mobile", gets the mobile icon.
         */
        private fun setIcon(view: ImageView, type: String) {
            var iconId = R.drawable.hold_device_mobile
            if ("mobile" == type) {
                iconId = R.drawable.hold_device_mobile
            } else if ("pad" == type) {
                iconId = R.drawable.hold_device_pad
            } else if ("pc" == type) {
                iconId = R.drawable.hold_device_pc
            }

            view.setImageResource(iconId)
        }

        /**
         * Returns the status label and styles the view. This device shows a plain enabled label,
         * other online devices get a button that opens the kick dialog, and offline devices keep
         * the default logged-out label in the disabled colour.
         */
        private fun applyStatus(info: DeviceInfo?, textView: TextView): String {
            var content = "已登出"
            // Recycled rows may still carry the previous row's button background and click
            // handler, so both are cleared before restyling.
            textView.setOnClickListener(null)
            textView.background = null
            if (mDsid == info?.dsid && info?.errorCode == "0") {
                textView.setTextColor(resources.getColor(R.color.hold_device_enable))
                content = "本机"
            } else {
                textView.setTextColor(resources.getColor(R.color.hold_device_disable))
                if (info?.errorCode == "0") {
                    textView.setTextColor(resources.getColor(R.color.hold_device_enable))
                    content = "强制下线"
                    textView.background = resources.getDrawable(R.drawable.hold_device_button_background)
                    textView.setOnClickListener { showDialog(info) }
                }
            }

            return content
        }

        private fun setListener(view: View, deviceInfo: DeviceInfo?) {
            // Each row opens its own detail fragment in the hold_device_detail container. Adding
            // it to the back stack is what lets the back handlers close it.
            view.setOnClickListener {
                val fragment = DeviceDetailFragment()
                fragment.setData(deviceInfo)
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.hold_device_detail, fragment)
                    .addToBackStack("DeviceDetailFragment")
                    .commit()
            }
        }

        private inner class Holder {
            internal var title: TextView? = null
            internal var description: TextView? = null
            internal var time: TextView? = null
            internal var icon: ImageView? = null
        }
    }

    /**
     * A plain record filled by parseDeviceInfo. priority holds the sort rank, from -1 up to 10.
     */
    class DeviceInfo : Comparable<HoldDeviceActivity.DeviceInfo> {
        var dsid: String? = null
        var xsid: String? = null
        var jid: String? = null
        var errorCode: String? = null
        var clientId: String? = null
        var deviceName: String? = null
        var time: Long = 0
        var cts: Long = 0
        var uts: Long = 0
        var type: String? = null
        var ip: String? = null
        var priority = -1

        override fun compareTo(another: DeviceInfo): Int {
            // Subtracting in reverse gives descending order. For priorities 10 and 9, comparing
            // the 10 row with the 9 row gives 9 - 10 = -1, so the 10 row sorts first. The small
            // range keeps the subtraction from overflowing.
            return another.priority - priority
        }
    }
}
