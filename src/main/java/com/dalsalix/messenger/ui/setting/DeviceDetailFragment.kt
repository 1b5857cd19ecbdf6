/*
 * Shows one device's details as a list of title/value rows. setData turns a DeviceInfo into
 * strings in mData, one per title in mTitleList. initData attaches DeviceDetailAdapter, which
 * pairs mTitleList[position] with mData[position] and takes its row count from mData. The adapter
 * reads mData directly, so the rows show whatever convert has added by the time the list draws.
 */
package com.dalsalix.messenger.ui.setting

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.dttpay.jiaofutong.R
import com.dalsalix.base.view.BaseFragment
import unnamed.AppResources

class DeviceDetailFragment : BaseFragment() {
    /**
     * Row titles in display order. Each index must line up with the value convert adds at the same
     * index in mData, because getView reads both by position.
     */
    private val mTitleList =
            arrayOf("设备名称", "IP", "创建时间", "活动时间", "设备类型")
    /**
     * Row values, filled only by convert. The adapter's count comes from this list, not from
     * mTitleList.
     */
    private val mData = ArrayList<String>()

    /**
     * A null info is ignored and leaves mData unchanged. Each non-null call appends five more
     * entries, since nothing clears mData.
     */
    fun setData(info: HoldDeviceActivity.DeviceInfo?) {
        info?.let { convert(it) }
    }

    protected override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
       return View.inflate(activity, R.layout.device_detail, null)
    }

    /**
     * Runs after the view exists, so view is set here.
     */
    override fun initData() {
        // Both !! throw a NullPointerException if the view is missing or the layout has no list
        // with this id.
        view!!.findViewById<ListView>(AppResources.Ids.device_detail_list)!!.adapter =
            DeviceDetailAdapter()
    }

    private fun convert(info: HoldDeviceActivity.DeviceInfo) {
        // Both timestamps use the same year-month-day hour:minute pattern.
        val createDate = DateFormat.format("yyyy年MM月dd日 HH:mm", info.time)
        val updateDate = DateFormat.format("yyyy年MM月dd日 HH:mm", info.cts)
        val splitStr = info.ip?.split(",")
        val ip = splitStr?.get(0) ?: ""
        mData.add(info.deviceName ?: "")
        mData.add(ip)
        // The third row gets the value formatted from cts and the fourth the value formatted from
        // time, in the order of mTitleList.
        mData.add(updateDate as String)
        mData.add(createDate as String)
        mData.add(info.clientId ?: "")
    }

    private inner class DeviceDetailAdapter :
        BaseAdapter() {

        /**
         * Reuses a recycled row when one is passed in. Its TextViews are looked up once and kept
         * in the row's tag as a Holder, so later binds skip findViewById.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            var holder : Holder
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.device_detail_item, null)!!
                holder = Holder()
                holder.title = convertView.findViewById<View>(R.id.device_detail_title) as TextView
                holder.description = convertView.findViewById<View>(R.id.device_detail_description) as TextView
                convertView.tag = holder
            }else {
                holder = convertView.tag as Holder
            }
            // position indexes both arrays, so it has to stay below mTitleList's five entries.
            holder.title?.text = mTitleList[position]
            holder.description?.text = mData[position]
            return convertView
        }

        /**
         * Always returns null through getInfo, so rows carry no item object, and getItemId is
         * fixed at 0.
         */
        override fun getItem(position: Int): HoldDeviceActivity.DeviceInfo? {
            return getInfo(position)
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        fun getInfo(position: Int): HoldDeviceActivity.DeviceInfo? {
            return null
        }

        override fun getCount(): Int {
            return mData.size
        }

        private inner class Holder {
            var title: TextView? = null
            var description: TextView? = null
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
