/*
 * Fills an avatar ImageView and name TextViews for one chat peer, a contact or a group, identified
 * by a jid. Setting the jid through setJid or setBareJID runs attachPeerInfo. It finds the peer's
 * UserInfo2 in UserInfoCache, or builds one from the cached group for group jids, and hands it to
 * doRefreshVCard, which sets the names and the avatar. Child views are looked up lazily by
 * resource id through overridable getters, so subclasses can point at other views. While attached
 * to a window the view is registered with the session handle, and its @Subscribe methods redraw
 * the name or the whole card when a vCard or group event carries the same jid.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.AppState;
import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.GroupEvents;
import unnamed.GroupInfo;
import unnamed.ImageLoader;
import unnamed.DisplayOptions;
import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.UserSession2;
import unnamed.VCardEvents;

/**
 * Layout that shows a peer's avatar and name.
 */
public class PeerInfoLayout extends RelativeLayout {

    /**
     * Placeholder images, used both as the avatar when no photo URL is known and as the
     * ImageLoader loading and failure images; the choice depends on peerIsGroup, the group's
     * category and the system notification jid.
     */
    public static final int GROUPCHAT_DRAWABLE = ResourceIds.DrawableRes.ic_group;

    public static final int CLASSGROUP_DRAWABLE = ResourceIds.DrawableRes.ic_groupchat_holo;

    public static final int CONTACT_DRAWABLE_USED = ResourceIds.DrawableRes.ic_contact_used;

    public static final int CONTACT_SYSTEM = ResourceIds.DrawableRes.icon_system;

    ImageView avatar;

    TextView name;

    TextView nameInGroupChat;

    /**
     * Peer being shown; protected so subclasses can match it against events, and empty or null
     * makes attachPeerInfo clear the views.
     */
    protected String jid;

    private boolean peerIsGroup;
    /**
     * Fallback name used after the session nickname when filling the name views.
     */
    private String groupChatName;

    private Context context;

    /**
     * True between attach and detach, so onDetachedFromWindow unregisters only a view that was
     * registered.
     */
    private boolean isRegisiter;

    public PeerInfoLayout(Context context){
        super(context);

        init(context);
    }

    public PeerInfoLayout(Context context, AttributeSet attrs){
        super(context, attrs);

        init(context);
    }

    public PeerInfoLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context){
        this.context = context;
    }

    /**
     * Stores the peer and redraws at once, the same as setBareJID.
     */
    public void setJid(String jid, boolean peerIsGroup){
        this.jid = jid;
        this.peerIsGroup = peerIsGroup;
        attachPeerInfo();

    }

    public void attachPeerInfo(){
        UserInfo2 user = null;

        // With no jid both views are cleared; getAvatar throws if the layout has no avatar child,
        // while the name view is optional.
        if (TextUtils.isEmpty(jid)) {
            getAvatar().setImageDrawable(null);
            if (getName() != null) {
                getName().setText("");
            }
            return;
        }

        // Two fixed service jids get a built-in icon and label, and refresh becomes false so
        // doRefreshVCard leaves them alone; a later matching vCard event refreshes with true and
        // can replace them.
        Boolean refresh = true;
        if(jid.equals("edu#pay@chatapp.example")){
            getAvatar().setImageResource(ResourceIds.DrawableRes.pay_assistant);
            if (getName() != null) {
                getName().setText("教育收费小助手");
            }
            refresh = false;
        }else if (jid.equals("authority#message@chatapp.example")){
            getAvatar().setImageResource(ResourceIds.DrawableRes.authority_message);
            if (getName() != null) {
                getName().setText("权威发布");
            }
            refresh = false;
        }

        // A jid counts as a group only when "#muc" occurs after its first character: index -1 or 0
        // takes the user-cache path, index 3 takes the group path. This test does not look at
        // peerIsGroup.
        if (jid.indexOf("#muc") <= 0)
            user = UserInfoCache.getInstance().getUserInfo(this.jid);
        else {
            // Group chats: build the user info from the group info and cache it
            GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(jid);
            // If the group is not cached, user stays null, and doRefreshVCard falls back to
            // resolveName and a placeholder avatar.
            if (groupInfo != null) {
                user = new UserInfo2();
                user.jid = this.jid;
                user.category = groupInfo.detail.getGroup().getCategory();
                user.name = groupInfo.name;
                user.photoUrl = groupInfo.detail.getGroup().getBigAvatar();
                UserInfoCache.getInstance().userCache.put(jid, user);
            }
        }

        doRefreshVCard(user, refresh);
    }

    /**
     * Does nothing when refresh is false. With no user, the name comes from resolveName and the
     * avatar is a placeholder. With a user, both name views are filled, and a non-empty photoUrl
     * is loaded by ImageLoader with placeholder images for loading and failure.
     */
    protected void doRefreshVCard(UserInfo2 user, Boolean refresh){
        if(refresh){
            if(user==null){
                if (getName() != null) {
                    getName().setText(UserInfoCache.getInstance().resolveName(this.jid, peerIsGroup));
                }
                doSetAvatar(user);
            }else{
                doSetVCardName(user);
                doSetNameInGroupChat(user);
                if (getAvatar() != null) {
                    if (TextUtils.isEmpty(user.photoUrl)) {
                        doSetAvatar(user);
                    } else {
                        DisplayOptions options = getImePicOptions(user);
                        ImageLoader.getInstance().displayImage(user.photoUrl, this.getAvatar(), options);
                    }
                }
            }
        }
    }

    /**
     * Builds ImageLoader options whose loading and failure image is the same placeholder
     * doSetAvatar would pick, so the avatar looks the same whether the photo is pending, failed or
     * absent.
     */
    private DisplayOptions getImePicOptions(UserInfo2 user) {
        DisplayOptions.Builder builder =   new DisplayOptions.Builder();
        if (peerIsGroup) {
            // Category 2 selects the class-group image; any other value, or no user, gives the
            // generic group image.
            if(user!=null &&  user.category == 2) {
                builder.showImageOnLoading(CLASSGROUP_DRAWABLE);
                builder.showImageOnFail(CLASSGROUP_DRAWABLE);
            }else {
                builder.showImageOnLoading(GROUPCHAT_DRAWABLE);
                builder.showImageOnFail(GROUPCHAT_DRAWABLE);
            }

        } else {
            if(!TextUtils.isEmpty(jid) && jid.equals("system.notification@chatapp.example")){
                builder.showImageOnLoading(CONTACT_SYSTEM);
                builder.showImageOnFail(CONTACT_SYSTEM);
            }else {
                builder.showImageOnLoading(CONTACT_DRAWABLE_USED);
                builder.showImageOnFail(CONTACT_DRAWABLE_USED);
            }
        }
        return builder.build();
    }

    private void doSetAvatar(UserInfo2 user){
        if (peerIsGroup) {
            if(user!=null &&  user.category == 2) {
                getAvatar().setImageResource(CLASSGROUP_DRAWABLE);
            }else {
                getAvatar().setImageResource(GROUPCHAT_DRAWABLE);
            }
        } else {
            if(!TextUtils.isEmpty(jid) && jid.equals("system.notification@chatapp.example")){
                getAvatar().setImageResource(CONTACT_SYSTEM);
            }else{
                getAvatar().setImageResource(CONTACT_DRAWABLE_USED);
            }
        }
    }

    /**
     * Fills the optional group-chat name view by priority: session nickname, then groupChatName,
     * then user.name, then ContactUtils.jidToAccount of the jid. For example, with no nickname and
     * groupChatName set, groupChatName wins even when user.name is non-empty.
     */
    private void doSetNameInGroupChat(UserInfo2 user){
        if(user != null && getNameInGroupChat() != null){
            String nickname = getNickname(jid);
            if(!TextUtils.isEmpty(nickname)) {
                getNameInGroupChat().setText(nickname);
            } else if (!TextUtils.isEmpty(groupChatName)){
                getNameInGroupChat().setText(groupChatName);
            }else if (!TextUtils.isEmpty(user.name)){
                getNameInGroupChat().setText(user.name);
            } else {
                getNameInGroupChat().setText(ContactUtils.jidToAccount(this.jid));
            }
        }
    }

    /**
     * For contacts this follows the same priority as doSetNameInGroupChat; for groups the name
     * always comes from resolveName, ignoring nickname, groupChatName and user.name.
     */
    private void doSetVCardName(UserInfo2 user){
        if(user!=null && getName() != null){
            if(!peerIsGroup){
                String nickname = getNickname(jid);
                if(!TextUtils.isEmpty(nickname)) {
                    getName().setText(nickname);
                }else if (!TextUtils.isEmpty(groupChatName)){
                    getName().setText(groupChatName);
                }else if (!TextUtils.isEmpty(user.name)){
                    getName().setText(user.name);
                } else {
                    getName().setText(ContactUtils.jidToAccount(this.jid));
                }
            }else {
                getName().setText(UserInfoCache.getInstance().resolveName(this.jid, peerIsGroup));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppState.getSessionHandle().register(this);
        isRegisiter = true;
    }

    /**
     * Exceptions from unregister are printed and swallowed so super.onDetachedFromWindow still
     * runs.
     */
    @Override
    protected void onDetachedFromWindow() {
        try {
            if(isRegisiter) {
                AppState.getSessionHandle().unregister(this);
                isRegisiter = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void setBareJID(String bareJid, boolean isGroup){
        jid = bareJid;
        this.peerIsGroup = isGroup;
        attachPeerInfo();
    }

    /**
     * Only stores the value; call it before setJid or setBareJID, or it shows only on the next
     * refresh.
     */
    public void setGroupChatName(String name){
        this.groupChatName = name;
    }

    /**
     * Full refresh when a vCard event carries a user with this view's jid; events with no user or
     * another jid are ignored.
     */
    @Subscribe
    public void vCardUpdated(VCardEvents.UserEvent event){
        UserInfo2 user = event.user;
        if (user == null || jid == null || !jid.equals(user.jid))
            return;
        doRefreshVCard(user, true);
    }

    /**
     * Looks up the avatar child once and caches it; throws IllegalStateException when it is
     * absent, so every avatar write requires that child.
     */
    @SuppressWarnings("deprecation")
    public ImageView getAvatar(){
        if (avatar == null){
            avatar = (ImageView)findViewById(ResourceIds.IdRes.avatar);
        }
        if (avatar == null){
            throw new IllegalStateException("Must have an ImageView with id avatar");
        }
        return avatar;
    }

    /**
     * Cached lookup like getAvatar, but it may return null, which is why callers check it before
     * setting text.
     */
    public TextView getName(){
        if (name == null){
            name = (TextView)findViewById(ResourceIds.IdRes.name);
        }
        return name;
    }
    /**
     * Optional third view; any exception from the lookup is swallowed and null returned, and
     * doSetNameInGroupChat then skips it.
     */
    TextView getNameInGroupChat(){
        try{
            if(nameInGroupChat == null) {
                nameInGroupChat = (TextView) findViewById(ResourceIds.IdRes.name_in_groupchat);
            }
        }catch (Exception e){

        }
        return nameInGroupChat;
    }

    /**
     * Takes the same event type as vCardUpdated with the same jid filter, but updates only the
     * main name view.
     */
    @Subscribe
    public void ShowVCardEvent(VCardEvents.UserEvent event){

        if (event.user!=null) {
            UserInfo2 user = event.user;
            if(this.jid!=null && this.jid.equals(user.jid)){
                doSetVCardName(user);
            }
        }
    }

    /**
     * A group info event for this jid re-resolves the shown name through resolveName; the avatar
     * and the group-chat name are left as they are.
     */
    @Subscribe
    public void onUpdateTitleGroupName(GroupEvents.GroupInfoEvent event){

        if(this.jid != null &&this.jid.equals(event.groupJid) && getName() != null){
            getName().setText(UserInfoCache.getInstance().resolveName(this.jid, peerIsGroup));
        }
    }

    /**
     * Returns the nickname of the logged-in session with the given jid, or an empty string.
     */
    public String getNickname(String jid) {
        // Scans the configured sessions in order and returns the first jid match's nickname,
        // mapping a null nickname to an empty string; no match also gives an empty string, which
        // the name methods treat as absent.
        String nickName = "";
        for(UserSession2 s:ClientSession.rootNode.getConfig().contacts){
            if(s.userBuilder.getJid().equals(jid)){
                nickName = (s.userBuilder.getNickname() == null)?"":s.userBuilder.getNickname();
                return nickName;
            }
        }
        return nickName;
    }
}
