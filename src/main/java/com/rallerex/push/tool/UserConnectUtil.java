/*
 * Stores and reads a connection flag per device token through LitePal rows keyed by deviceToken.
 * save overwrites the first matching row or inserts a new one, getUserConnect reads the flag back,
 * and both ignore empty tokens.
 */
package com.rallerex.push.tool;

import android.text.TextUtils;

import java.util.List;

import org.litepalpush.crud.DataSupport;

public class UserConnectUtil {

  /**
   * Null or empty tokens are skipped, so nothing is stored for them.
   */
  public static void save(String deviceToken,boolean isConnect){
      if(!TextUtils.isEmpty(deviceToken)) {
          // Looking up first means a token that is already saved has its flag overwritten instead
          // of getting a second row.
          UserConnect userConnect = UserConnectUtil.findSaved(deviceToken);
          if(userConnect==null) {
              userConnect = new UserConnect(deviceToken, isConnect);
              userConnect.save();
          }else{
              userConnect.setConnect(isConnect);
              userConnect.save();
          }

      }
  }

  /**
   * Returns the first row whose deviceToken equals the argument, or null when none matches.
   */
  public static UserConnect findSaved(String deviceToken){
      List<UserConnect>list= DataSupport.select("*").where("deviceToken=?",deviceToken).find(UserConnect.class);
      return list.isEmpty()?null:list.get(0);
  }



    /**
     * Returns false for an empty token or for one that was never saved.
     */
    public static boolean getUserConnect(String deviceToken){
        boolean isConnect=false;
        if(!TextUtils.isEmpty(deviceToken)){
            UserConnect userConnect=UserConnectUtil.findSaved(deviceToken);
            if(userConnect!=null){
                isConnect=userConnect.isConnect();
            }

        }

        return isConnect;
    }

}
