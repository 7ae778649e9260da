/*
 * Bridges calls from Unity scripts to the PeldeLia login and payment SDK and to the AppLog
 * event-reporting library. onCreate stores this activity in _instance, initialises both libraries
 * and registers the SDK listener. Each static entry point then uses _instance to move its SDK or
 * GameReportHelper call onto the UI thread, so none may be called before onCreate has run. Results
 * come back through the listener and are forwarded to the Unity object named in NameOfGameObject
 * with UnitySendMessage. Activity results are offered to the SDK first, and onDestroy shuts the
 * SDK down before the Unity player.
 */
package com.aldetec.gamemoon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.PeldeLiaSDKCallbackListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class GameActivity extends UnityPlayerActivity
{

    /**
     * UnitySendMessage finds its target by name, so these strings must match a GameObject and its
     * method names in the Unity scene, or messages are not delivered.
     */
    static final String NameOfGameObject="PeldeLiaSDK";
    static final String NameOfOnLoginSucceed="OnLoginSucceed";
    static final String NameOfOnPayResult="OnPayResult";
    static final String NameOfOnLogout="OnLogout";
    static final String NameOfOnGetUserInfo="OnGetUserInfo";

    /**
     * Assigned in onCreate and read by every static method; nothing clears it, so it refers to the
     * most recently created activity.
     */
    private static GameActivity _instance;

    public static void login()
    {
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PeldeLiaSDK.getInstance().GLLogin();
            }
        });
    }
    public static void logout()
    {
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PeldeLiaSDK.getInstance().GLLogout();
            }
        });
    }
    /**
     * The extra SDK data is a map with the keys trade_id and server_id; tradeID is boxed to a Long
     * when it is put in the map.
     */
    public static void pay(final String purchaseID,final long tradeID,final String serverID){
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String,Object> input= new HashMap<String,Object>();
                input.put("trade_id",tradeID);
                input.put("server_id",serverID);
                PeldeLiaSDK.getInstance().GLPay(_instance,purchaseID,input,true);
            }
        });
    }
    public static void getuserinfo(){
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PeldeLiaSDK.getInstance().GLUserInfo();
            }
        });
    }
    //头条
    public static void eventregister() {
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the SDK calls, the GameReportHelper reports need no SDK callback; each
                // only fires the event on the UI thread.
                GameReportHelper.onEventRegister("eventregister",true);
            }
        });
    }
    public static void eventlogin() {
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The login event is reported with an empty string as its first argument, whatever
                // the caller did.
                GameReportHelper.onEventLogin("",true);
            }
        });
    }
    public static void eventlevelup(final int thelevel) {
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameReportHelper.onEventUpdateLevel(thelevel);
            }
        });
    }
    public static void eventpurchase(final String type, final String identifyid,final String srcid,final int costvalue) {
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only type, identifyid, srcid and costvalue come from Unity; the count 1,
                // "empty", the "¥" symbol and true are fixed for every purchase event.
                GameReportHelper.onEventPurchase(type,identifyid, srcid, 1, "empty", "¥",true, costvalue);
            }
        });
    }
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("OverrideActivity", "onCreate called!");
        // Stored before GLInit so that static calls from Unity and SDK callbacks can already reach
        // this activity.
        _instance = this;
        // Callback codes: 1 is login, 2 is pay result, 3 is logout and 9 is user info. Any other
        // code is dropped, and result reaches Unity unchanged.
        PeldeLiaSDK.getInstance().GLInit(this, new PeldeLiaSDKCallbackListener() {
            @Override
            public void callback(int code, String result) {
                // The message to Unity is sent directly from the thread that invoked the callback,
                // after the empty UI-thread task is posted.
                if(code==1){//登录结果返回
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                    //调用unity中回调函数OnLoginSucceed，完成登录流程
                    UnityPlayer.UnitySendMessage(NameOfGameObject,NameOfOnLoginSucceed,result);
                }else if(code==3){
                    UnityPlayer.UnitySendMessage(NameOfGameObject,NameOfOnLogout,result);
                }else if(code==2){
                    UnityPlayer.UnitySendMessage(NameOfGameObject,NameOfOnPayResult,result);
                }else if(code==9){
                    UnityPlayer.UnitySendMessage(NameOfGameObject,NameOfOnGetUserInfo,result);
                }
            }
        });
        // Float button settings are applied after GLInit, on the initialised SDK instance.
        PeldeLiaSDK.getInstance().GLIsFloatButton(true);
        PeldeLiaSDK.getInstance().GLSetFloatButtonStyle("peldelia_float_black");
        //头条
        final InitConfig config = new InitConfig("177978", "toutiao01");
        config.setUriConfig(0);
        config.setEnablePlay(true);
        AppLog.setEnableLog(false);
        AppLog.init(this, config);
    }

    /**
     * onStart, onResume and onPause only delegate to the Unity activity and add nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the SDK consumed the result, so the Unity activity sees only the
        // results the SDK did not claim.
        if(!PeldeLiaSDK.getInstance().handleActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onDestroy() {
        // The SDK is released while the activity is still valid, before the Unity player is
        // destroyed by super.
        PeldeLiaSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
