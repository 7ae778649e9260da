/*
 * Builds an event record's JSON once at construction and signs it on request. The constructor runs
 * the CollectPayload steps in order: base fields, ExData from the Bundle, fillFromBundle, then
 * buildJson, whose string is cached. toSignedJson parses that string, adds an MD5 hex "signature"
 * over fixed keys and the device UUID, and returns the result.
 */
package com.soltarix.collect.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.soltarix.collect.constant.AppgameCollectAction;
import com.soltarix.collect.support.SdkLog;
import com.soltarix.collect.support.SignUtil;

import java.io.Serializable;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送的数据
 *
 */
public final class SignedPayload extends CollectPayload implements Serializable
{
    private String json = null;
    /**
     * Kept so toSignedJson can read the UUID used in the signature salt.
     */
    private DeviceState deviceState = null;
    
    public SignedPayload(Context context, AppgameCollectAction action, Bundle actionData,DeviceInfo deviceInfo, DeviceState deviceState, AppgameCollectSDKConfig config)
    {
        super(deviceInfo,deviceState,action,config);
        this.deviceState = deviceState;
        AppgameCollectExtraDataMap exdata = null;
        try{
            // A missing key gives null, which casts fine and leaves ExData unset; a value of
            // another type throws ClassCastException and goes to the catch.
            exdata = (AppgameCollectExtraDataMap)actionData.get("ExData");
        }catch (Exception e){
            // 旧版本以字符串传入 ExData
            String exdataStr = actionData.getString("ExData");
            exdata = null;
            // If the value was not a String, exdataStr is null and put drops the key, so ExData
            // becomes an empty object.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("old_version",exdataStr);
            } catch (JSONException e1) {
            }
            super.setExData(jsonObject);
        }

        if(null != exdata && null!= exdata.getMap())
        {
            JSONObject jsonObject = new JSONObject(exdata.getMap());
            super.setExData(jsonObject);
        }
        // Must come before buildJson, which reads the fields this sets.
        super.fillFromBundle(context, action, actionData);
        this.json = super.buildJson(action);
    }

    public final String toSignedJson()
    {
        // Empty when buildJson failed, and that failure passes through as "".
        if(TextUtils.isEmpty(json))
        {
            return "";
        }
        else
        {
            try
            {
                JSONObject jsonobj = new JSONObject(json);
                // The digest input joins the values in this fixed order, with "-" for a missing
                // key and 0 for a missing timestamp; buildJson never writes idfa, so it is always
                // "-". The timestamp string is parsed to a long, and the salt is "@" plus the
                // device UUID plus "-analytics-game-hbase". SignUtil.buildSignature builds the
                // same string, so a change of order must be made in both.
                jsonobj.put("signature", SignUtil.toHex(MessageDigest.getInstance("MD5").digest((
                		(jsonobj.opt("appkey") != null ? jsonobj.getString("appkey") : "-")
                		+(jsonobj.opt("appver") != null ? jsonobj.getString("appver") : "-")
                		+(jsonobj.opt("channel") != null ? jsonobj.getString("channel") : "-")
                		+(jsonobj.opt("os") != null ? jsonobj.getString("os").toLowerCase() : "-")
                		+(jsonobj.opt("osver") != null ? jsonobj.getString("osver") : "-")
                		+(jsonobj.opt("idfa") != null ? jsonobj.getString("idfa") : "-")
                		+(jsonobj.opt("device") != null ? jsonobj.getString("device") : "-")
                		+(jsonobj.opt("serial") != null ? jsonobj.getString("serial") : "-")
                		+(jsonobj.opt("server") != null ? jsonobj.getString("server") : "-")
                		+(jsonobj.opt("account") != null ? jsonobj.getString("account") : "-")
                		+(jsonobj.opt("uid") != null ? jsonobj.getString("uid") : "-")
                		+(jsonobj.opt("method") != null ? jsonobj.getString("method") : "-")
                		+(jsonobj.opt("sdkver") != null ? jsonobj.getString("sdkver") : "-")
                		+(jsonobj.opt("timestamp") != null ? jsonobj.getLong("timestamp") : 0)
                		+String.format("@%s-analytics-game-hbase",deviceState.getDeviceSerial())).
                		getBytes())));
                // Logs the whole signed JSON, account fields included, while SdkLog is enabled.
                SdkLog.logDebug("--------------------------buildSubData--------------------------");
                SdkLog.logDebug(jsonobj.toString());

                return jsonobj.toString();
            }
            catch (Exception e)
            {
                return "";
            }
        }
    }
}
