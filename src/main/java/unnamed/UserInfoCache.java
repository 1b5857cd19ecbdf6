/*
 * Resolves display data for user and group ids. User entries are served from a 200-entry LruCache,
 * and background loads are queued on a shared 30-thread pool on a miss. Lookups return null on a
 * miss instead of waiting, and the fetch callback stores results in the singleton's cache so a
 * later call finds them. Group ids, recognised by a fixed suffix, bypass the cache and read the
 * network's cached groups. Names resolve through contact nicknames, cached user info, fixed labels
 * for two system ids, and finally an account derived from the jid.
 */
package unnamed;

import android.text.TextUtils;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UserInfoCache {
    /**
     * volatile makes the fully built instance visible to other threads in the double-checked
     * locking below.
     */
    private static volatile UserInfoCache instance;
    /**
     * Static, so every instance and every lookup shares the same 30 threads.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(30);
    // LRU缓存（限制最大容量，自动淘汰旧数据）
    public final LruCache<String, UserInfo2> userCache = new LruCache<>(200);
    // 防重复请求
    private final Map<String, WeakReference<Future<?>>> pendingRequests = new WeakHashMap<>();
    // 获取单例实例的方法
    public static UserInfoCache getInstance() {
        if (instance == null) {
            synchronized (UserInfoCache.class) {
                if (instance == null) {
                    instance = new UserInfoCache();
                }
            }
        }
        return instance;
    }

    public UserInfoCache() {
        // The preload runs only when ChatDatabase's helpers already exist at construction time.
        preloadCache();
    }

    /**
     * 优先从缓存获取，未命中则触发异步加载（不阻塞主线程）
     */
    public UserInfo2 getUserInfo(String jid) {
        // A null or empty jid returns null without queuing any load.
        if (TextUtils.isEmpty(jid)) return null;
        // Group ids get a new UserInfo2 built from the cached group on each call. On a miss, a
        // group load is queued and null is returned, with no de-duplication of repeated loads.
        if (jid.endsWith("#muc@chatapp.example")){
            GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(jid);
            if(groupInfo != null){
                UserInfo2 userInfo = new UserInfo2();
                userInfo.jid = jid;
                userInfo.name=groupInfo.name;
                userInfo.photoUrl=groupInfo.detail.getGroup().getBigAvatar();
                return userInfo;
            }else{
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ClientSession.rootNode.friendManager.loadGroupInfo(jid);
                    }
                });
            }
            return null;
        }
        UserInfo2 user = userCache.get(jid);
        // A miss returns null now; the result of the async fetch only appears in later calls.
        if (user == null) {
            fetchUserInfoAsync(jid); // 异步加载
        }
        return user;
    }
    /**
     * 获取显示名称，优先取通讯录中的昵称
     */
    public String getDisplayName(String jid) {
        //优先取通讯录中的昵称
        String name=getContactNickname(jid);
        // getContactNickname returns "" both for no match and for a null nickname, and either case
        // falls back to cached user info. A contact whose nickname is "" falls back too.
        if(name.equals("")){
            UserInfo2 user = getUserInfo(jid);
            if (user == null)
                name=null;
            else
                name=user.name;
        }
        return name;
    }

    /**
     * 异步获取用户信息
     */
    public void fetchUserInfoAsync(String jid) {
        // The callback writes into getInstance()'s cache, not into this object's, so results
        // always land in the singleton.
        UserInfoFetcher.UserCallback callback = new UserInfoFetcher.UserCallback() {
            @Override
            public void onResult(UserInfo2 userInfo) {
                if (userInfo != null && userInfo.jid != null ) {
                    //存入缓存
                    getInstance().userCache.put(userInfo.jid, userInfo);
                }
            }
        };
        // 避免重复请求（检查弱引用）
        if (!TextUtils.isEmpty(jid)) {
          // The lookup and the submit share one lock, so concurrent calls for the same jid submit
          // one task. The put also runs under that lock, so the task's remove waits until the
          // entry exists, even when the task finishes first.
          synchronized (pendingRequests) {
            WeakReference<Future<?>> existingFuture = pendingRequests.get(jid);
            if (existingFuture == null) {
                Future<?> future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ClientSession.rootNode.messageManager.fetchUserInfo(jid, callback);
                        } finally {
                            synchronized (pendingRequests) {
                                pendingRequests.remove(jid); // 移除引用
                            }
                        }
                    }
                });
                pendingRequests.put(jid, new WeakReference<>(future));
            }
          }
        }
    }

    /**
     * Groups resolve to the cached group name, or a fixed group label when it is empty. Users try
     * the display name, then fixed labels for two system ids, then ContactUtils.jidToAccount.
     */
    public String resolveName(String jid, boolean isGroup) {
        String name=null;
        if(isGroup){
            //获取群名
            name = "";
            GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(jid);
            if (groupInfo != null) {
                name = groupInfo.name;
            }
            if (TextUtils.isEmpty(name)) {
                name = "群组";
            }
        }else{
            //获取名称
            name = getDisplayName(jid);
            if (TextUtils.isEmpty(name)) {
                // jid must be non-null on this path, because equals is called on it.
                if (jid.equals("system.group@chatapp.example")) {
                    name = "群助手";
                } else if (jid.equals("system.notification@chatapp.example")) {
                    name = "系统消息";
                } else {
                    name = ContactUtils.jidToAccount(jid);
                }
            }
        }
        return name;
    }

    /**
     * 预加载用户数据到缓存
     */
    private void preloadCache() {
        if (ChatDatabase.userDao != null) {
            // The preload asks for 200 vCards, matching the cache's capacity, and skips null
            // entries and entries without a jid.
            List<UserInfo2> vCards = ChatDatabase.userDao.queryVCards(200);
            if (vCards != null && vCards.size() > 0) {
                for (UserInfo2 vcSlice : vCards) {
                    if (vcSlice != null && vcSlice.jid != null) {
                        userCache.put(vcSlice.jid, vcSlice);
                    }
                }
            }
        }
    }

    /**
     * 判断两个用户的账号类型是否一致
     * 逻辑：
     * 1. 获取两个用户的账号类型
     * 2. 如果任一账号类型为 8，则返回 false
     * 3. 如果两个账号类型均不为空且一致，则返回 true
     *
     * @param user1 第一个用户信息
     * @param user2 第二个用户信息
     * @return 是否同类型账户
     */
    public boolean isSameAccountType(UserInfo2 user1, UserInfo2 user2) {
        if (user1 == null || user2 == null) return false;
        try {
            // 获取两个用户的账号类型
            String type1 = user1.accountType;
            String type2 = user2.accountType;
            // 检查是否为空
            if (TextUtils.isEmpty(type1) || TextUtils.isEmpty(type2)) {
                return false;
            }
            // 如果任一账号类型为 "8"，则返回 false
            if (type1.equals("8") || type2.equals("8")) {
                return false;
            }
            // 如果两个账号类型一致，则返回 true
            return type1.equals(type2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scans the contact list from ClientSession's config and returns the first jid match's
     * nickname. It never returns null: both no match and a null nickname give "". Each contact's
     * jid must be non-null.
     */
    public String getContactNickname(String lastMessageUserName) {
        // 若jid存在于本地通讯录中，取本地通讯录
        ContactList contactList = ClientSession.rootNode.getConfig();
        for (UserSession2 contact : contactList.contacts) {
            if (contact.userBuilder.getJid().equals(lastMessageUserName)) {
                if (contact.userBuilder.getNickname() == null)
                    return "";
                else
                    return contact.userBuilder.getNickname();
            }
        }
        return "";
    }
}
