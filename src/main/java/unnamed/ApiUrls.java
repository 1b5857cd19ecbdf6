/*
 * Builds the app's HTTP endpoint URLs by joining a base address to a fixed path. The constructor
 * reads the IQ and SSO bases and the proxy host from EnvManager's current EnvConfig. That config
 * stays null until EnvManager.initEnvironment runs, so initEnvironment must come before the first
 * getInstance. Under LocalConfig the constructor points the remaining bases, static ones included,
 * at LocalConfig.BASE_URL. Getters only concatenate strings; most end in '?' or a parameter name,
 * so callers append the query string directly.
 */
package unnamed;

public class ApiUrls {

	public String version = "1.0.0";

	/**
	 * Comes from the active EnvConfig. In the develop, prerelease and release configs it ends with
	 * a slash, so the getters append paths that start without one.
	 */
	private String iqBaseUrl;

	/**
	 * Unlike the other bases it has no trailing slash, so getBindThirdStatusUrl supplies the slash
	 * itself.
	 */
	private String userApiBaseUrl;

	private String ssoBaseUrl;

	/**
	 * Ends with a slash in both branches of the constructor, because the local value is
	 * LocalConfig.BASE_URL plus "/".
	 */
	protected String regBaseUrl;

	public String xsUploadUrl;

	/**
	 * These bases are static and mutable. The constructor overwrites them under LocalConfig, so
	 * the static getters return the local value only once an instance has been built.
	 */
	public static String liveUrl = "https://live.chatapp.example";

	public static String bondingUrl = "https://cf-bonding-student.chatapp.example";

	public static String billingUrl = "https://billing.example";

	public static String orderApiUrl = "https://cf-order-api.edupay.example";

	public static String feeRateUrl = "https://rates.example";

	public static String managerApiUrl = "https://cf-manager-api.chatapp.example";

	public String tcpAddressPrimary;

	public String tcpAddressSecondary;

	public String tcpAddressTertiary;

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process, so a
	 * later change of environment does not rebuild the URLs.
	 */
	private static ApiUrls instance;

	public static ApiUrls getInstance() {
		if(instance == null) {
			instance = new ApiUrls();
		}
		return instance;
	}

	public ApiUrls() {
		// The IQ and SSO bases always follow the config, even under LocalConfig, since the local
		// override block does not touch them.
		iqBaseUrl = EnvManager.getEnvConfig().getIqBaseUrl();
		userApiBaseUrl = "https://user-api.chatapp.example";
		ssoBaseUrl = EnvManager.getEnvConfig().getSsoBaseUrl();
		regBaseUrl = "https://reg.chatapp.example/";
		xsUploadUrl = "https://xs-xm-bj.chatapp.example/s";
		// The instanceof test selects the local override. Every non-local config keeps the fixed
		// hosts assigned just above.
		if (EnvManager.getEnvConfig() instanceof LocalConfig) {
			userApiBaseUrl = LocalConfig.BASE_URL;
			regBaseUrl = LocalConfig.BASE_URL + "/";
			xsUploadUrl = LocalConfig.BASE_URL + "/s";
			liveUrl = LocalConfig.BASE_URL;
			bondingUrl = LocalConfig.BASE_URL;
			billingUrl = LocalConfig.BASE_URL;
			orderApiUrl = LocalConfig.BASE_URL;
			feeRateUrl = LocalConfig.BASE_URL;
			managerApiUrl = LocalConfig.BASE_URL;
		}
		// All three addresses are built from the same proxy host and port 5252, so they hold equal
		// strings for any config.
		tcpAddressPrimary = "tcp://" + EnvManager.getEnvConfig().getProxyHost() + ":5252";
		tcpAddressSecondary = "tcp://" + EnvManager.getEnvConfig().getProxyHost() + ":5252";
		tcpAddressTertiary = "tcp://" + EnvManager.getEnvConfig().getProxyHost() + ":5252";
	}

	public String getCaptchaUrl() {
		return ssoBaseUrl + "api/Public/captcha?";
	}

	public String getEncryptUrl() {
		return ssoBaseUrl + "api/Crypto/encrypt?";
	}

	public String getDecryptUrl() {
		return ssoBaseUrl + "api/Crypto/decrypt?";
	}

	public String getCreateDeviceUrl() {
		return ssoBaseUrl + "api/Public/createDevice?";
	}

    public String getOrgMemberUrl() {
        return iqBaseUrl + "xmp/getOrgMember.php?";
    }

	// 自己的好友及讨论组列表
	public String getRosterUrl() {
		return iqBaseUrl + "iq/getURoster.php?";
	}

	public String getUserCardUrl() {
		return iqBaseUrl + "iq/getUCard.php?";
	}

    /**
     * regBaseUrl already ends with a slash, so this path is appended as is; for example, the local
     * base becomes BASE_URL followed by "/account/retrieveWay.do".
     */
    public String getRetrieveWayUrl() {
		return regBaseUrl + "account/retrieveWay.do";
	}

    public String getJidFindPwdUrl() {
		return regBaseUrl + "jidFindPwd/toInputJidPage.do";
	}

	public String getMobileFindPwdUrl() {
		return regBaseUrl + "aMobileFindPwd/goInputMobilePage.do";
	}

	/**
	 * A fixed custom-scheme string that no environment setting changes.
	 */
	public String getCloseSchemeUrl() {
		return "close://chatapp.example#imeclose=yes";
	}

	public String getParentApplyUrl() {
		return regBaseUrl + "jidFindPwd/parentApply.do";
	}

	public String getSmsSendUrl() {
		return "sms://chatapp.example/sendMessage";
	}

	public String getSetUserInfoUrl() {
		return ssoBaseUrl + "api/ClientPublic/setUserInfo";
	}

	public String getQrCodeExpireUrl() {
		return iqBaseUrl + "iq/getQRCodeExpriTime.php?";
	}

    public String getNoticesUrl() {
        return iqBaseUrl + "occupantNotice/getNotices.php?";
    }

    public String getAddNoticeUrl() {
        return iqBaseUrl + "occupantNotice/addNotice.php?";
    }

    public String getDelNoticeUrl() {
        return iqBaseUrl + "occupantNotice/delNotice.php?";
    }

    public String getUpdateNoticeUrl() {
        return iqBaseUrl + "occupantNotice/updateNotice.php?";
    }

    public String getXsUploadUrl() {
        return xsUploadUrl;
    }

	public String getImageUrl() {
		return iqBaseUrl + "xmp/image.php?";
	}

	public String getSuInfoUrl() {
		return ssoBaseUrl + "api/ClientPublic/getSuInfo";
	}

	/**
	 * Despite the set prefix, this only returns a URL built on the SSO base.
	 */
	public String setSuInfoUrl() {
		return ssoBaseUrl + "api/ClientPublic/setSuInfo";
	}

	public String getTestInvitationUrl() {
		// Ends with "v=", so the caller appends the value to test directly.
		return ssoBaseUrl + "api/Register/testInvitation?v=";
	}

	public String getAddStudentOccupantUrl() {
		return ssoBaseUrl + "api/ClientPublic/addStudentOccupant";
	}
	
	public String getRewindUrl() {
		return ssoBaseUrl + "api/Danger/rewind";
	}

	public String getChangePasswordUrl() {
		return ssoBaseUrl + "api/ClientPublic/changePassword";
	}

	public String getRemoveRosterUrl() {
		return iqBaseUrl + "xmp/removeRoster.php?";
	}

	public String getNameUrl() {
		return iqBaseUrl + "xmp/name.php?";
	}

	public String getSearchPersonUrl() {
		return ssoBaseUrl + "api/ClientPublic/searchPersonForTable?";
	}

	public String getCreateFriendRequestUrl() {
		return ssoBaseUrl + "api/ClientFriendRequest/create?";

	}

	public String getAllFriendRequestsUrl() {
		return ssoBaseUrl + "api/ClientFriendRequest/all?";

	}

	public String getDeleteFriendRequestUrl() {
		return ssoBaseUrl + "api/ClientFriendRequest/delete?";
	}

	public String getDeleteAllFriendRequestsUrl() {
		return ssoBaseUrl + "api/ClientFriendRequest/deleteAll?";
	}

	public String getApproveFriendRequestUrl() {
		return ssoBaseUrl + "api/ClientFriendRequest/approve?";
	}

	public String getDeclineFriendRequestUrl() {
		return ssoBaseUrl + "api/ClientFriendRequest/decline?";
	}

	/**
	 * This URL and the unbind one are fixed absolute strings, so neither the EnvConfig nor the
	 * local override affects them.
	 */
	public String getBindThirdAccountUrl() {
		return "https://bj-sso.chatapp.example/ng-sso/3rdBind/bindThirdAccount";
	}

	public String getUnbindThirdAccountUrl() {
		return "https://bj-sso.chatapp.example/ng-sso/3rdBind/unbindThirdAccount";
	}

	public String getBindThirdStatusUrl() {
		// Adds the slash that userApiBaseUrl lacks; under LocalConfig this gives
		// LocalConfig.BASE_URL followed by the iq path.
		return userApiBaseUrl + "/iq/authorize/bindThirdStatus.php?";
	}

	public String getAppListUrl() {
		return iqBaseUrl + "app/appList.php?";
	}

	public String getSearchOrgUserUrl() {
		return iqBaseUrl + "iq/searchOrgUser.php?";
	}

	public String getAppUpdateUrl() {
		return iqBaseUrl + "app/appUpdate.php?";
	}

	/**
	 * Fixed absolute URL, and static, so callers need no instance.
	 */
	public static String getShareGroupUrl() {
		return "http://share-group.chatapp.example/share-group/share-group.html?";
	}

	public static String getUserAccountUrl() {
		// Reads the static liveUrl at call time, so the result depends on whether an instance has
		// already applied the local override.
		return liveUrl + "/live/userAccount.do?";
	}
	public static String getRechargeUrl() {
		return liveUrl + "/live/recharge.do?";
	}
	public static String getRechargeHistoryUrl() {
		return liveUrl + "/live/myRechargeHistory.do?";
	}
	
	public String getMyChildrenUrl() {
		return bondingUrl + "/register/getMyChilds?";
	}

	public String getBindChildStatusUrl() {
		return bondingUrl + "/register/bindChildStatus?";
	}

	public String getCheckChildInfoUrl() {
		return bondingUrl + "/register/checkChildInfo?";
	}

	public String getBindChildUrl() {
		return bondingUrl + "/register/bindChild?";
	}

	/**
	 * Returns the same string as getBindChildStatusUrl.
	 */
	public String getChildBindStatusUrl() {
		return bondingUrl + "/register/bindChildStatus?";
	}

	public String getUnbindChildUrl() {
		return bondingUrl + "/register/unbindChild?";
	}

	public String getModifyRelationUrl() {
		return bondingUrl + "/register/modifyRelation?";
	}

	public String getUserRoleUrl() {
		return managerApiUrl + "/login/getUserRole";
	}
}
