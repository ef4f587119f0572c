/*
 * Keeps pushed messages in a local sys_pushmsg table and ties the current user to the push
 * service. register stores the caller's data and registers the user and group with PushManager. It
 * then fetches the user's cached messages; each record is parsed and written through saveMsg,
 * which skips a row already stored for the same msgId and toUser. One eager instance holds the
 * last registration data, which unregister later updates. initDB must have created the table
 * before saveMsg or queryMessageById run.
 */
package com.symetor.ecpmobile.ecp.pushmsg;

import android.content.Context;

import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.db.DBHelper;
import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.CommHelper;
import com.rallerex.android.push.api.PushManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class HPushUtil {
    /**
     * Created at class load, so getInstance never returns null.
     */
    private static HPushUtil instance = new HPushUtil();

    private HPushUtil(){

    }
    public static HPushUtil getInstance(){
        return instance;
    }

    public void initDB(){
        // msgId is the primary key. createTime is filled with the local date and time on insert,
        // because saveMsg never supplies it.
        String sql = "create table if not exists sys_pushmsg(msgId varchar(128) primary key,title text,desc text,detail text,metaData text,showFlag varchar(12),toUser varchar(256),fromUser varchar(256), addtion0 text,addtion1 text,addtion2 text,createTime TIMESTAMP default (datetime('now','localtime') ))";
        // Each method here opens and closes the database around its own statements, so no
        // connection stays open between calls.
        DBHelper.getInstance().openDB();
        DBHelper.getInstance().execSql(sql,new String[]{});
        DBHelper.getInstance().closeDB();
    }
    public void saveMsg(Context context,org.json.JSONObject obj){
        DBHelper helper = DBHelper.getInstance();
        // When no shared helper exists yet, one is created with database name ecp and version 1
        // before use.
        if(helper == null){
            DBHelper.createInstance(context,"ecp",1);
            helper = DBHelper.getInstance();
        }
        String sql = "select * from sys_pushmsg where msgId = ? and toUser = ?";

        helper.openDB();
        // This is the duplicate check. If a row already has the same msgId and toUser, nothing is
        // inserted. For example, fetching the same cached records twice still leaves one row per
        // message.
        JSONArray array = DBHelper.getInstance().execQuerySQL(sql,new String[]{obj.optString("msgId"),obj.optString("toUser")});
        if(array == null || array.length() == 0){
            sql = "insert into sys_pushmsg(msgId,title,desc,detail,metaData,showFlag,toUser,fromUser) values (?,?,?,?,?,?,?,?) ";
            // The insert is sent through the query method. The eight placeholders follow the
            // column order, and any key missing from obj becomes an empty string through
            // optString.
            helper.execQuerySQL(sql,new String[]{obj.optString("msgId"),obj.optString("title"),obj.optString("desc"),obj.optString("detail"),obj.optString("metaData"),obj.optString("showFlag"),obj.optString("toUser"),obj.optString("fromUser")});
        }
        helper.closeDB();
    }
    /**
     * Last non-null data passed to register; stays null until register is called.
     */
    private JSONObject registerData = null;
    public JSONObject getRegisterData(){
        return  registerData;
    }

    public void register(Context context, JSONObject data){
        if(data != null){
            registerData = data;
            // An empty userCode skips user registration, but group registration and the cache
            // fetch still run with that id.
            String userId = data.optString("userCode");
            if(!CommHelper.checkNull(userId)
                    &&PermissionUtil.hasPermission(context,new String[]{"android.permission.READ_PHONE_STATE"})){
                // The user is registered only when the phone-state permission is granted.
                PushManager.getInstance(context).registUser(userId);
            }
            String groups = data.getString("groups");

            if(!CommHelper.checkNull(groups)){
                // The whole groups string becomes a single list entry and is not split.
                List<String> gl = new ArrayList<String>();
                gl.add(groups);
                PushManager.getInstance(context).registGroup(userId,gl);
            }
            // Pulls the messages the push service has cached for this user into the local table.
            getPushMessage(context,userId);
        }
    }

    /**
     * The table is filled inside the callback rather than by this method itself, so rows appear
     * only once PushManager reports success.
     */
    public void getPushMessage(final Context context,String userId){
        PushManager.getInstance(context).getCacheInfo(userId, new PushManager.CacheInfoCallBack() {
            @Override
            public void onSuccess(int i, org.json.JSONObject jsonObject) {
                org.json.JSONArray records = jsonObject.optJSONArray("records");
                if (records != null && records.length() != 0) {
                    for (int j = 0; j < records.length(); j++) {
                        org.json.JSONObject record = records.optJSONObject(j);
                        try {
                            // Each record's MSG field holds JSON text. Its data object is saved
                            // with the record's numeric ID put in as msgId, so ID 42 is stored as
                            // msgId 42. A record that fails to parse is logged and skipped, and
                            // the loop goes on.
                            org.json.JSONObject msg = new org.json.JSONObject(record.optString("MSG"));
                            org.json.JSONObject msgJson = msg.optJSONObject("data");
                            msgJson.put("msgId",record.optInt("ID"));
                            saveMsg(context,msgJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onFailure(int i, org.json.JSONObject jsonObject) {

            }
        });
    }
    /**
     * Works only after register has stored data. It copies data's eventID into the stored
     * registration data, then unregisters data's userCode when that value is not empty.
     */
    public void unregister(Context context,JSONObject data){
        if(registerData!=null){
            registerData.put("eventID",data.optString("eventID"));
            String userId = data.optString("userCode");
            if(!CommHelper.checkNull(userId)) {
                PushManager.getInstance(context).unregistUser(userId);
            }
        }
    }

    /**
     * Returns every row with this msgId whatever its toUser, in the array form produced by the
     * helper's query.
     */
    public JSONArray queryMessageById(String msgId){
        String sql = "select * from sys_pushmsg where msgId = ?";
        DBHelper.getInstance().openDB();
        JSONArray array = DBHelper.getInstance().execQuerySQL(sql,new String[]{msgId});
        DBHelper.getInstance().closeDB();
        return array;
    }
}
