package unnamed;

public class ProfileLoader {

    public AppComponents dataHolder = null;

    /**
     * dataHolder must be assigned before this call, or it fails on the first access.
     */
    public void loadProfile(final ProfileCallback callback) {
        UserInfoFetcher.UserCallback userCallback = new UserInfoFetcher.UserCallback() {
            @Override
            public void onResult(UserInfo2 u) {
                // A null result leaves the current user and the cache untouched.
                if (u != null) {
                    // The card's fields go onto the current user's record.
                    dataHolder.currentUser.userBuilder.setNickname(u.nickname).setPhotoUrl(u.photoUrl)
                            .setThumbUrl(u.thumbUrl).setEmail(u.email).setMobile(u.phone);
                    // and the card, with its name, is the one the cache hands out for the user.
                    UserInfoCache.getInstance().userCache.put(u.jid, u);
                }
            }
        };
        // The lookup is keyed by the current user's jid from the builder.
        dataHolder.messageManager.fetchUserInfo(dataHolder.currentUser.userBuilder.getJid(), userCallback);
    }

    public interface ProfileCallback {
    }


}
