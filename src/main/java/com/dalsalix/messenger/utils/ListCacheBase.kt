/*
 * Base for cached lists stored in preferences per user. Subclasses supply the key and expireKey
 * suffixes, and each suffix is prefixed with the current user's jid, so every user reads a
 * separate entry. request starts an app info query through UserSyncService.
 */
package com.dalsalix.messenger.utils

import android.content.Context
import android.text.TextUtils
import unnamed.ClientSession
import unnamed.PreferenceUtils
import unnamed.UserSyncService

abstract class ListCacheBase {
    /**
     * Two hours in milliseconds: 1*60*60*1000*2 = 7,200,000. It is computed as an Int, which it
     * fits, and then widened to Long.
     */
    protected val UPDATEDELAY = (1 * 60 * 60 * 1000 * 2).toLong()
    protected abstract fun key():String
    protected abstract fun expireKey():String
    /**
     * Same as the five-argument overload with appType "false".
     */
    protected fun request(context: Context,packageName:String,lat:Double,lng:Double) {
    UserSyncService().queryAppInfo(PackageUtils.getVersionName(context),lat,lng,packageName,"false")
}
    protected fun request(context: Context, packageName:String, lat:Double, lng:Double, appType: String) {
    UserSyncService().queryAppInfo(PackageUtils.getVersionName(context),lat,lng,packageName,appType)
}
    protected fun isValue():Boolean{
    // True when a non-empty string is stored under this user's list key. Expiry is not checked
    // here.
    return  !TextUtils.isEmpty(PreferenceUtils.getInstance().getString(getListKey(),null))
    }
    protected fun getListExpireKey():String{
    // A jid of "u1" with the suffix "_exp" gives "u1_exp".
    return String.format("%s%s",ClientSession.rootNode.currentUser.userBuilder.jid, expireKey())
    }
    protected fun getListKey():String{
    return String.format("%s%s",ClientSession.rootNode.currentUser.userBuilder.jid, key())
    }
}
