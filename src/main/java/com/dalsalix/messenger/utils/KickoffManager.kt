/*
 * Ends the current session when the client is kicked off. The network path refreshes the session
 * through SessionManager, optionally after a blocking four-second wait. The message path accepts
 * only body type 501 kick notices. It checks the notice's client-id and DSID matchers against this
 * client, then clears credentials and posts a KickoffEvent on EventBus.
 */
package com.dalsalix.messenger.utils

import com.dalsalix.foundation.notify.IMEKickoffNotifyService
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMsgSystem
import java.net.URLDecoder
import unnamed.Logger2
import unnamed.ChatMessage
import unnamed.EventBus
import unnamed.SessionManager

object KickoffManager {
    /**
     * Blocks the calling thread for four seconds. An interruption or any exception from the
     * refresh is swallowed.
     */
    fun kickoffByInternetDelay() {
        try {
            Thread.sleep(4 * 1000)
            kickoffByInternet()
        } catch (e: Exception) {
        }

    }

    fun kickoffByInternet() {
        SessionManager.getInstance().refreshSession()
    }

    /**
     * Returns true only for a type 501 notice where both matchers select this client. In that case
     * credentials are cleared and the event is posted; otherwise nothing changes.
     */
    fun kickoffByRPC(packet : ChatMessage):Boolean{
        val packetBuilder = packet.packetBuilder
        if (packetBuilder.bodytype == 501) {
            Logger2.logDebug("通过消息机制踢出")
            val notify = packet.kickNotifyBody
            if (iskickoff(notify)) {
                val event = IMEKickoffNotifyService.KickoffEvent()
                event.time = notify.srcTs
                event.errorMessage = notify.srcMeta
                val clientDeviceId = notify.srcUa
                event.kickoffDeviceName = getDeviceName(clientDeviceId)
                // The DSID is read here before clearCredentials runs on the next line; reversing
                // the two would drop it from the content.
                event.content =
                    notify.toString() + "--- DSID : " + SessionManager.getInstance().getCredential(
                        SessionManager.CredentialType.DSID
                    )
                SessionManager.getInstance().clearCredentials()
                EventBus.getInstance()
                    .post(event)
                return true
            }
        }
        return false
    }

    private fun iskickoff(notify: PIMEMsgSystem.BodyKickNotify): Boolean {
        // Both checks must pass: a notice under IN that lists Android but a different DSID does
        // not kick.
        return isKickoffByClientId(notify) && isKickoffByDsid(notify)
    }

    private fun isKickoffByClientId(notify: PIMEMsgSystem.BodyKickNotify): Boolean {
        var isKickoff = false
        // The match type is compared by its string name, so any type other than IN or NOT_IN gives
        // false.
        val clientIdMatcher = notify.clientIdMatcher.matchType.toString()
        val hasAndroid = notify.clientIdMatcher.valueList.contains("Android")
        if ("IN" == clientIdMatcher) {
            isKickoff = hasAndroid
        } else if ("NOT_IN" == clientIdMatcher && !hasAndroid) {
            isKickoff = true
        }
        return isKickoff
    }

    private fun isKickoffByDsid(notify: PIMEMsgSystem.BodyKickNotify): Boolean {
        var isKickoff = false
        val dsid =
            SessionManager.getInstance().getCredential(SessionManager.CredentialType.DSID)
        val dsidMatcher = notify.dsidMatcher.matchType.toString()
        val hasDsId = notify.dsidMatcher.valueList.contains(dsid)
        if ("IN" == dsidMatcher) {
            isKickoff = hasDsId
        } else if ("NOT_IN" == dsidMatcher && !hasDsId) {
            isKickoff = true
        }
        return isKickoff
    }

    private fun getDeviceName(clientDeviceId: String): String {
        // "a-*-My%20Phone-*-b" splits into three parts and gives "My Phone". Fewer than three
        // parts gives an empty name.
        val clientDeviceIdSplit = clientDeviceId.split("-*-").toTypedArray()
        var deviceName = ""
        if (clientDeviceIdSplit.size >= 3) {
            deviceName = URLDecoder.decode(clientDeviceIdSplit[1])
        }
        return deviceName
    }
}
