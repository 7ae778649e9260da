/*
 * Collects one analytics event into fields and turns it into a JSON string. The constructor copies
 * device, app and channel values and a timestamp in whole seconds. fillFromBundle then adds
 * account data, first from PrefStore and then, per action, string values read from a Bundle.
 * buildJson writes the common keys, the account keys and the action's own keys. buildJson reads
 * only what the two earlier steps set, so the calls must run in that order, and unset fields stay
 * null and are left out of the JSON.
 */
package com.soltarix.collect.model;

import android.content.Context;
import android.os.Bundle;

import com.soltarix.collect.constant.AppgameCollectAction;
import com.soltarix.collect.support.PrefStore;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送的数据
 */
public class CollectPayload implements Serializable {

    /** sdk配置信息 */
    private String appKey = null;
    private String appVersion = null;
    private String channel = null;
    private String os = null;
    private String osVersion = null;
    private String device = null;
    private String serial = null;
    private String idfa = null;
    private String adverts = null;
    private String carrier = null;
    private String network = null;
    private String sdkVersion = null;
    private String timestamp = null;
    /**
     * Never assigned in this class, so buildJson's put of null leaves "signature" out;
     * SignedPayload.toSignedJson adds it to the finished JSON.
     */
    private String signature = null;
    /**
     * Set only through setExData and written as the nested "ExData" object; when null the key is
     * left out.
     */
    private JSONObject exData = null;

    /** account info */
    private String server = null;
    private String account = null;
    private String uid = null;

    /** action */
    private String actionName = null;
    private String ulevel = null;
    private boolean debug = false;

    /** action data */
    //MARK
    private String action = null;
    private String tag1 = null;
    private String tag2 = null;

    //PAY
    private String orderId = null;
    private String reason = null;
    private String point = null;
    /**
     * No code here changes these three, so every PAY record carries "CNY" as currency_type and "-"
     * as payment_agent and payment_method.
     */
    private String currencyType = "CNY";
    private String paymentAgent = "-";
    private String paymentMethod = "-";
    private String currency_amount = null;

    //COIN
    private String coin_type = null;
    private String coin_count = null;
    private String coin_balance = null;

    //ITEM
    private String item_id = null;
    private String item_type = null;
    private String item_count = null;
    private String item_balance = null;

    //DUNGEON
    private String dungeon_type = null;
    private String dungeon_id = null;
    private String auto = null;
    private String maiden = null;
    private String sweep = null;
    private String result = null;
    private String duration = null;

    //TASK
    private String task_type = null;
    private String task_id = null;

    //EVENT
    private String event_type = null;
    private String event_id = null;

    //REPORT
    private String summary = null;
    private String message = null;

    /**
     * Fields are copied as written here, not by matching names. appKey takes DeviceState's device
     * ID and adverts its device name. appVersion takes the app's version name from DeviceInfo, and
     * serial DeviceInfo's device ID. debug stays false: no debug switch is configured.
     */
    public CollectPayload(DeviceInfo deviceInfo, DeviceState deviceState, AppgameCollectAction action, AppgameCollectSDKConfig config)
    {
        // sdk config
        this.appKey = deviceState.getDeviceId();
        this.appVersion = deviceInfo.getAppVersion();
        this.channel = config.getPlatformName();
        this.os = deviceInfo.getPlatform();
        this.osVersion = deviceInfo.getOsVersion();
        this.device = deviceInfo.getDeviceLabel();
        this.serial = deviceInfo.getDeviceId();
        this.adverts = deviceState.getDeviceName();
        this.carrier = deviceInfo.getCarrier();
        this.network = deviceInfo.getNetwork();
        // Goes out as "sdkver" and is one of the inputs to the signature that SignedPayload
        // computes.
        this.sdkVersion = "2.0.1";
        // Whole seconds since the epoch; the integer division drops the milliseconds, e.g.
        // 1700000000999 ms becomes "1700000000". SignedPayload later parses this string back to a
        // long for the signature.
        this.timestamp = String.valueOf(System.currentTimeMillis()/1000);
        this.actionName = action.getActionString();
        this.debug = false;
    }

    public final void setExData(JSONObject exData){
        this.exData = exData;
    }

    public final void fillFromBundle(Context context, AppgameCollectAction action,  Bundle bundle)
    {
        // Must run before the static getters, since it sets the SharedPreferences they read;
        // without it the first read would dereference a null store.
        PrefStore.getInstance(context);
        // Stored values are the defaults for every action and read as "" when nothing was saved;
        // REGISTER and LOGIN replace them with the Bundle's values.
        this.server = PrefStore.getServerId();
        this.account = PrefStore.getAccount();
        this.uid = PrefStore.getUid();
        switch(action)
        {
	    case LAUNCH:
	    {
	        break;
	    }
	    case INSTALL:
	    {
	        break;
	    }
        // Bundle.getString returns null for a missing key or a non-String value, so an absent
        // "uid" leaves uid null here. saveAccount then stores the same three values, so later
        // events of other actions pick them up from PrefStore.
        case REGISTER:
        case LOGIN:
        {
        	account = bundle.getString("account");
            server = bundle.getString("server");
            uid = bundle.getString("uid");
        	saveAccount(bundle);
        	break;
        }
        // LOGOUT leaves the stored account untouched, so its record still carries the last saved
        // server, account and uid.
        case LOGOUT:
            break;
        case LEVEL_UP:
        {
        	 ulevel = bundle.getString("ulevel");
        	 break;
        }
        case MARK:
        {
        	// The method parameter named action hides this field, so the field must be written
        	// through this.
        	this.action = bundle.getString("action");
        	tag1 = bundle.getString("tag1");
        	tag2 = bundle.getString("tag2");
        	break;
        }
        // Only four keys are read; the currency type and payment fields keep their defaults.
        case PAY:
        {
        	orderId = bundle.getString("order_id");
        	reason = bundle.getString("reason");
        	point = bundle.getString("point");
        	currency_amount = bundle.getString("currency_amount");
        	break;
        }
        case COIN:
        {
        	this.action = bundle.getString("action");
        	reason = bundle.getString("reason");
        	point = bundle.getString("point");
        	coin_type = bundle.getString("coin_type");
        	coin_count = bundle.getString("coin_count");
        	coin_balance = bundle.getString("coin_balance");
        	break;
        }
        case ITEM:
        {
        	reason = bundle.getString("reason");
        	point = bundle.getString("point");
        	this.action = bundle.getString("action");
        	item_type = bundle.getString("item_type");
        	item_id = bundle.getString("item_id");
        	item_count = bundle.getString("item_count");
        	item_balance = bundle.getString("item_balance");
        	break;
        }
	    // Every value is read as a String, so a flag such as "auto" or a number such as "duration"
	    // put into the Bundle as a boolean or int arrives as null.
	    case DUNGEON:
	    {
	        dungeon_type = bundle.getString("dungeon_type");
	        dungeon_id = bundle.getString("dungeon_id");
	        auto = bundle.getString("auto");
	        maiden = bundle.getString("maiden");
	        sweep = bundle.getString("sweep");
	        result = bundle.getString("result");
	        reason = bundle.getString("reason");
	        duration = bundle.getString("duration");
	        break;
	    }
        case TASK:
        {
        	task_type = bundle.getString("task_type");
        	task_id = bundle.getString("task_id");
            this.action = bundle.getString("action");
            reason = bundle.getString("reason");
            duration = bundle.getString("duration");
            break;
        }
        case EVENT:
        {
        	event_type = bundle.getString("event_type");
        	event_id = bundle.getString("event_id");
        	this.action = bundle.getString("action");
        	duration = bundle.getString("duration");
        	break;
        }
	    case REPORT:
	    {
	        summary = bundle.getString("summary");
	        message = bundle.getString("message");
	        break;
	    }
        // Any other action gets only the stored account values read above.
        default:
            break;
        }
    }

    /**
     * Persists the three values through PrefStore, whose setters commit each one as soon as it is
     * set.
     */
    private void saveAccount(Bundle bundle)
    {
        account = bundle.getString("account");
        server = bundle.getString("server");
        uid = bundle.getString("uid");
        PrefStore.setAccount(account);
        PrefStore.setUid(uid);
        PrefStore.setServerId(server);
    }

    /**
     * The action passed here, not the one given to the constructor, decides the "method" key and
     * which keys are written; SignedPayload passes the same action to both. Android's
     * JSONObject.put removes a key when the value is null, so unset fields simply don't appear.
     */
    public final String buildJson(AppgameCollectAction action)
    {
        JSONObject jsonobj = new JSONObject();

        try {
            //通用渠道SDK数据
            jsonobj.put("method",action.getActionString());
            jsonobj.put("appkey",appKey);
            jsonobj.put("appver",appVersion);
            jsonobj.put("channel",channel);
            jsonobj.put("os",os);
            jsonobj.put("osver",osVersion);
            jsonobj.put("device",device);
            jsonobj.put("serial",serial);
            jsonobj.put("adverts",adverts);
            jsonobj.put("carrier",carrier);
            // Network type is written under the key "netword", spelled exactly as here.
            jsonobj.put("netword",network);
            jsonobj.put("sdkver",sdkVersion);
            jsonobj.put("timestamp",timestamp);
            jsonobj.put("signature", signature);
            jsonobj.put("ExData",exData);
            if(debug){
                jsonobj.put("debug", true);
            }

            //填充账号数据
            if (!AppgameCollectAction.REPORT.equals(action)
            		&&!AppgameCollectAction.LAUNCH.equals(action)
            		&&!AppgameCollectAction.INSTALL.equals(action)) {
            	jsonobj.put("server",server);
            	jsonobj.put("account",account);
            	jsonobj.put("uid",uid);
            }

            //各事件的数据
            switch (action){
                case LEVEL_UP:
                    jsonobj.put("ulevel",ulevel);
                    break;
                case MARK:
                    jsonobj.put("action",this.action);
                    jsonobj.put("tag1",tag1);
                    jsonobj.put("tag2",tag2);
                    break;
                case PAY:
                    jsonobj.put("order_id",orderId);
                    jsonobj.put("reason",reason);
                    jsonobj.put("point",point);
                    jsonobj.put("currency_amount",currency_amount);
                    jsonobj.put("currency_type", currencyType);
                    jsonobj.put("payment_agent", paymentAgent);
                    jsonobj.put("payment_method", paymentMethod);
                    break;
                case COIN:
                    jsonobj.put("action",this.action);
                    jsonobj.put("reason",reason);
                    jsonobj.put("point",point);
                    jsonobj.put("coin_type",coin_type);
                    jsonobj.put("coin_count",coin_count);
                    jsonobj.put("coin_balance",coin_balance);
                    break;
                case ITEM:
                    jsonobj.put("action",this.action);
                    jsonobj.put("reason",reason);
                    jsonobj.put("point",point);
                    jsonobj.put("item_type",item_type);
                    jsonobj.put("item_id",item_id);
                    jsonobj.put("item_count",item_count);
                    jsonobj.put("item_balance",item_balance);
                    break;
                case DUNGEON:
                    jsonobj.put("dungeon_type",dungeon_type);
                    jsonobj.put("dungeon_id",dungeon_id);
                    jsonobj.put("auto",auto);
                    jsonobj.put("maiden",maiden);
                    jsonobj.put("sweep",sweep);
                    jsonobj.put("result",result);
                    jsonobj.put("reason",reason);
                    jsonobj.put("duration",duration);
                    break;
                case TASK:
                    jsonobj.put("task_type",task_type);
                    jsonobj.put("task_id",task_id);
                    jsonobj.put("action",this.action);
                    jsonobj.put("reason",reason);
                    jsonobj.put("duration",duration);
                    break;
                case EVENT:
                    jsonobj.put("event_type",event_type);
                    jsonobj.put("event_id",event_id);
                    jsonobj.put("action",this.action);
                    jsonobj.put("duration",duration);
                    break;
                case REPORT:
                    jsonobj.put("summary",summary);
                    jsonobj.put("message",message);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // The whole record is given up as "", which SignedPayload.toSignedJson also turns into
            // "".
            return "";
        }

        return jsonobj.toString();
    }
}
