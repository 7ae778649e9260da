/*
 * Reports game analytics events through the AppgameCollectSDK. Init must run first, since it
 * stores the activity and SDK instance that every later call uses. Each Notify method packs its
 * arguments as strings under fixed keys into a Bundle and passes it to collect. collect posts the
 * SDK call to the UI thread and prints any AppgameException instead of rethrowing it. SetUserName
 * stores the account name that the register, login and logout events add to their data.
 */
package com.velnetor.statistics;

import android.app.Activity;
import android.os.Bundle;

import com.soltarix.collect.constant.AppgameCollectAction;
import com.soltarix.collect.exception.AppgameException;
import com.soltarix.collect.model.AppgameCollectSDKConfig;
import com.soltarix.collect.sdk.AppgameCollectSDK;

/**
 * 统计类，负责采集统计信息并通过统计SDK上报（在UI线程中提交）。<br>
 * 
 */
public final class Collect {
	// ------------------------------------------------------------
	// 外部数据
	// ------------------------------------------------------------
	static Activity _activity;
	/**
     * 我方的统计SDK对象
     */
    static AppgameCollectSDK _sdk;
    // ------------------------------------------------------------
    // 私有变量，保存一些全局参数
    // ------------------------------------------------------------
    static String _userName;
    //
    // 初始化
    //
    public static void Init( Activity activity ,String platformName ){
    	// The activity is kept for the rest of the process and is used both to post work to the UI
    	// thread and as the context of every collectData call.
    	_activity = activity;
    	// 获取SDK对象
        _sdk = AppgameCollectSDK.getInstance( );
        // 初始化我方的统计
        AppgameCollectSDKConfig config = new AppgameCollectSDKConfig();
        config.setPlatformName(platformName);
        // The SDK is initialised with only the platform name set on its config.
        _sdk.initSDK( activity, config );
    }
    //
    // 设置用户名
    //
    public static void SetUserName( String userName ) {
    	// Read when a Bundle is built, so each event carries the name stored at the moment it is
    	// reported; it stays null until this is called.
    	_userName = userName;
    }
    //
    // 通知采集一组统计数据
    //
    static void collect( final AppgameCollectAction action, final Bundle param ) {
    	// The Bundle is built on the caller's thread but submitted later on the UI thread, so the
    	// caller returns before the data is sent and never sees an AppgameException.
    	_activity.runOnUiThread( new Runnable() { @Override public void run() {
			try {
				_sdk.collectData( _activity, action, param );
			} catch (AppgameException e) {
				e.printStackTrace();
			}
		}});
	}
    //
    // 通知游戏初始化完毕
    //
    public static void NotifyLaunch() {
		// Launch and install events carry an empty Bundle, so only the action type is reported.
		Bundle param = new Bundle();
		Collect.collect( AppgameCollectAction.LAUNCH, param );
	 }
    //
    // 通知安装完毕
    //
    public static void NotifyInstall() {
		Bundle param = new Bundle();
		Collect.collect( AppgameCollectAction.INSTALL, param );
	 }
    //
    // 通知注册了新用户（游戏角色)
    //
    // server：服务器号
    // uid: 用户ID
    //
    public static void NotifyRegisterUser( String server, String uid ) {
		Bundle param = new Bundle();
		// Register, login and logout use the same three keys, so they differ only in the action
		// passed to collect.
		param.putString( "account", _userName );
		param.putString( "uid", uid );
		param.putString( "server", server );
		Collect.collect( AppgameCollectAction.REGISTER, param );
	}
    //
    // 通知玩家登入
    //
    public static void NotifyGamerLogin( String server, String uid ) {
		Bundle param = new Bundle();
		param.putString( "account", _userName );
		param.putString( "uid", uid );
		param.putString( "server", server );
		Collect.collect( AppgameCollectAction.LOGIN, param );
	}
    //
    // 通知游戏登出
    //
    public static void NotifyGamerLogout( String server, String uid ) {
		Bundle param = new Bundle();
		param.putString( "account", _userName );
		param.putString( "uid", uid );
		param.putString( "server", server );
		Collect.collect( AppgameCollectAction.LOGOUT, param );
	}
    //
    // 通知玩家通过充值获得游戏点
    //
    public static void NotifyPaySucceed( String orderId, String reason, String point, String currencyAmount ){
    	// All four values are passed through as strings, with no check of their format.
    	Bundle param = new Bundle();
    	param.putString( "order_id", orderId );
    	param.putString( "reason", reason );
    	param.putString( "point", point );
    	param.putString( "currency_amount", currencyAmount );
    	Collect.collect(AppgameCollectAction.PAY, param);
    }
    //
    // 通知游戏角色升级
    //
    public static void NotifyGamerLevelup( String level ) {
    	Bundle param = new Bundle();
        param.putString("ulevel", level);
        Collect.collect(AppgameCollectAction.LEVEL_UP, param);
    }
    //
    // 通知游戏角色更改昵称
    //
    public static void NotifyGamerNickName( String nickName ) {
    	Bundle param = new Bundle();
        // A nickname change is sent as a MARK action, with tag1 fixed to "nickname" and tag2
        // holding the new name.
        param.putString("action", "1");
        param.putString("tag1", "nickname");
        param.putString("tag2", nickName);
        Collect.collect(AppgameCollectAction.MARK, param);
    }
    //
    // 通知一项货品发生了增减
    //
    public static void NotifyCoinChanged( boolean charge, String reason, String point, String coinType, String coinCount, String coinBalance ) {
    	// 生成数据
    	Bundle param = new Bundle();
    	// charge true becomes "1" and false becomes "0"; the item event below uses the same
    	// encoding.
    	param.putString( "action", charge ? "1" : "0" );
    	param.putString( "reason", reason );
    	param.putString( "point", point );
    	param.putString( "coin_type", coinType );
    	param.putString( "coin_count", coinCount );
    	param.putString( "coin_balance", coinBalance );
        Collect.collect(AppgameCollectAction.COIN, param);
    }
    //
    // 通知一项物品发生了增减
    //
    public static void NotifyItemChanged( boolean charge, String reason, String point, String itemType, String itemId, String itemCount, String itemBalance ) {
    	// 生成数据
    	Bundle param = new Bundle();
    	param.putString( "action", charge ? "1" : "0" );
    	param.putString( "reason", reason );
    	param.putString( "point", point );
    	param.putString( "item_type", itemType );
    	param.putString( "item_id", itemId );
    	param.putString( "item_count", itemCount );
    	param.putString( "item_balance", itemBalance );
        Collect.collect(AppgameCollectAction.ITEM, param);
    }
    //
    // 通知有关副本的统计
    //
    public static void NotifyDungeon(
    		String dungeonType, String dungeonId,
    		boolean isAuto, boolean isMaiden, boolean isSweep, boolean isResult,
    		String duration, String exData
    ) {
    	Bundle param = new Bundle();
        param.putString("dungeon_type", dungeonType );
        param.putString("dungeon_id", dungeonId );
        // Each flag is sent as "1" or "0"; reason is always "-" and exData goes under the key
        // "ExData".
        param.putString("auto", isAuto ? "1" : "0");
        param.putString("maiden", isMaiden ? "1" : "0");
        param.putString("sweep", isSweep ? "1" : "0");
        param.putString("result", isResult ? "1" : "0");
        param.putString("reason", "-");
        param.putString("duration", duration);
        param.putString("ExData", exData);
        Collect.collect(AppgameCollectAction.DUNGEON, param);
    }
    //
    // 通知有关任务状态的统计
    //
    public static void NotifyTaskStatusChanged(  String taskType, String taskId, boolean start, boolean finish, String duration ) {
    	Bundle param = new Bundle();
        param.putString("task_type", taskType );
        param.putString("task_id", taskId );
        // start takes priority: start=true gives "0" whatever finish is, start=false with
        // finish=true gives "1", and both false give "2".
        param.putString("action", start ? "0" : finish ? "1" : "2" );
        param.putString("reason", "-");
        param.putString("duration", duration);
        Collect.collect(AppgameCollectAction.TASK, param);
    }
}
