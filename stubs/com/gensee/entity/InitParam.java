// Stand-in for the Gensee SDK's InitParam: the room and user a Player joins with.
package com.gensee.entity;

import com.gensee.common.ServiceType;

/**
 * Holds the join values; only the nick name can be read back, which Player.join puts in its
 * UserInfo.
 */
public class InitParam {
    private String domain;
    private String number;
    private String joinPwd;
    private String nickName;
    private String k;
    private ServiceType serviceType;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setJoinPwd(String joinPwd) {
        this.joinPwd = joinPwd;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setK(String k) {
        this.k = k;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }
}
