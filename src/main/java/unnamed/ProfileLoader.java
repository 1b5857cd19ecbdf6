package unnamed;

public class ProfileLoader {

    public AppComponents dataHolder = null;

    public void loadProfile(final ProfileCallback callback) {
        UserInfoFetcher.UserCallback userCallback = new UserInfoFetcher.UserCallback() {
            @Override
            public void onResult(UserInfo2 u) {
                if (u != null) {
                    ClientSession.LoginSession.session.userInfo = u.info;
                }
            }
        };
        ClientSession.LoginSession.userInfoFetcher.fetchUserInfo(dataHolder.currentUser.profile.getJid(), userCallback);
    }

    public interface ProfileCallback {
    }


}
