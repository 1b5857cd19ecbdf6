/*
 * Keeps an ordered in-memory list of previously used accounts, most recent first, and mirrors it
 * as a JSON array in the "history_rpc_users" preferences file. The constructor loads the array
 * once. addUser and updateUser move an account to the front and save, while removeUser saves only
 * when asked. saveUsers writes copies with the password encrypted and given a marker prefix,
 * leaving the in-memory objects as they were. getInstance lazily builds one shared instance, and
 * peekInstance returns it, or null, without creating one.
 */
package com.dalsalix.messenger.ui.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo2;
import unnamed.CryptoUtils2;

public class HistoryRpcUserStore {
    private static HistoryRpcUserStore instance = null;
    private Context context;
    private SharedPreferences prefs;
    private ArrayList<AccountInfo2> users = new ArrayList<>();

    public HistoryRpcUserStore(Context context){
        this.context = context;
        this.prefs = context.getSharedPreferences("history_rpc_users", Context.MODE_PRIVATE);
        users.clear();

        String json = prefs.getString("history_rpc_users", "");
        if(!TextUtils.isEmpty(json)){
            try{
                JSONArray jarr = new JSONArray(json);
                for(int i=0; i<jarr.length(); i++){
                    JSONObject jobj = jarr.getJSONObject(i);
                    AccountInfo2 a = new AccountInfo2();
                    a.fromJson(jobj);
                    users.add(a);
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    public static HistoryRpcUserStore getInstance(Context context) {
        if(instance == null){
            instance = new HistoryRpcUserStore(context);
        }
        return instance;
    }

    public static HistoryRpcUserStore peekInstance(){
        return instance;
    }

    public void addUser(AccountInfo2 user){
        // Removing the same jid first keeps one entry per jid, and the new account lands at index
        // 0, which getLatestUser returns.
        removeUserById(user.jid);
        users.add(0, user);
        saveUsers();
    }

    private void removeUserById(String userId){
        if(!TextUtils.isEmpty(userId)){
            for(AccountInfo2 i: users){
                if(userId.equals(i.jid)){
                    // The loop breaks right after removing, since continuing to iterate a list
                    // modified this way would throw ConcurrentModificationException.
                    this.users.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * With immed false the removal stays in memory only and reaches storage with the next save
     * made by another call.
     */
    public void removeUser(AccountInfo2 user, boolean immed){
        if(this.users != null && user != null){
            for(AccountInfo2 i: users){
                if(i.jid.equals(user.jid)){
                    this.users.remove(i);
                    break;
                }
            }
        }
        if(immed){
            saveUsers();
        }
    }

    public ArrayList<AccountInfo2> getUsers(){
        // This is the live list, not a copy, so changes made by callers alter what saveUsers
        // writes next.
        return this.users;
    }

    private void saveUsers(){
        JSONArray jarr = new JSONArray();
        for(AccountInfo2 a: this.users){
            AccountInfo2 b = new AccountInfo2();
            b.jid = a.jid;
            b.account = a.account;
            b.username = a.username;
            // Only the password is transformed, for example "abc" is stored as the marker followed
            // by its hex cipher text.
            b.password = "###&&*&&#*#" + CryptoUtils2.aesEncryptHex("ENCRYPTION_KEY_PLACEHOLDER", a.password) ;
            b.imageUrl = a.imageUrl;
            b.imageLocal = a.imageLocal;
            jarr.put(b.toJson());
        }
        prefs.edit().putString("history_rpc_users", jarr.toString()).commit();
    }

    public AccountInfo2 getLatestUser(){
        return this.users.size() > 0 ? users.get(0) : null;
    }

    /**
     * The matching entry is copied, and only a non-empty image URL or username overwrites the
     * copy's fields. The copy then replaces the original at the front and is saved. An unknown or
     * empty jid changes nothing.
     */
    public void updateUser(String userId, String imgUrl, String username){
        if(!TextUtils.isEmpty(userId)){
            AccountInfo2 usr = null;
            for(AccountInfo2 i: this.users){
                if(userId.equals(i.jid)){
                    usr = new AccountInfo2(i);
                    break;
                }
            }
            if(usr != null){
                if(!TextUtils.isEmpty(imgUrl)){
                    usr.imageUrl = imgUrl;
                }
                if(!TextUtils.isEmpty(username)){
                    usr.username = username;
                }
                removeUserById(userId);
                this.users.add(0, usr);
                saveUsers();
            }
        }
    }

}
