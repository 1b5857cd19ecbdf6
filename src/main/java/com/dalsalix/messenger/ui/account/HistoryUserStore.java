/*
 * Loads a list of account entries from the "history_users" preferences file when constructed and
 * exposes it for reading. getLastUser returns the final stored entry. The list field is static, so
 * each construction replaces the list seen through every instance.
 */
package com.dalsalix.messenger.ui.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountEntry;
import unnamed.ContactUtils;

public class HistoryUserStore {
    private Context context;
    private SharedPreferences prefs;
    private static List<AccountEntry> users = null;

    public HistoryUserStore(Context context){
        this.context = context;
        this.prefs = context.getSharedPreferences("history_users", Context.MODE_PRIVATE);
        this.users = new ArrayList<>();

        String json = prefs.getString("history_users", "");
        if(!ContactUtils.isEmpty(json)){
            try{
                JSONArray jarr = new JSONArray(json);
                for(int i=0; i<jarr.length(); i++){
                    JSONObject jobj = jarr.getJSONObject(i);
                    AccountEntry a = AccountEntry.fromJson(jobj);
                    users.add(a);
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    public void clearUsers(){
        // This empties the whole preferences file but not the in-memory list, so getUsers keeps
        // returning the loaded entries until a new instance is built.
        prefs.edit().clear().commit();
    }

    public List<AccountEntry> getUsers(){
        return this.users;
    }

    public AccountEntry getLastUser(){
        // Null when the list is empty, otherwise the last element in stored order.
        return this.users.size() > 0 ? users.get(users.size() - 1) : null;
    }

}
