/*
 * Keeps one lazily created snapshot of device identifiers, carrier, model and wifi state, filled
 * by refresh from SystemInfo. CollectPayload takes its device ID and model name, and SignedPayload
 * its UUID for the signature salt.
 */
package com.soltarix.collect.model;

import android.content.Context;

import com.soltarix.collect.support.SystemInfo;

/**
 * 设备状态
 *
 */
public final class DeviceState
{
    private String deviceId   = null;
    /**
     * Holds the UUID from SystemInfo.getDeviceUuid, not a hardware serial.
     */
    private String deviceSerial   = null;
    private String carrierName = null;
    private String deviceName = null;
    private boolean wifi = false;
    private static DeviceState INSTANCE = null;
    
    private static Object[] LOCK = {};
    
    /**
     * Double-checked creation: the inner check keeps two racing threads from both constructing.
     */
    public static DeviceState getInstance()
    {
        if(INSTANCE == null)
        {
            synchronized(LOCK)
            {
                if(INSTANCE == null)
                {
                    INSTANCE = new DeviceState();
                }
            }
        }
        return INSTANCE;
    }
    
    private DeviceState(){}
    
    /**
     * Overwrites every field from SystemInfo on each call. The getters return null until
     * refresh has run once.
     */
    public final DeviceState refresh(Context context)
    {
        deviceId = SystemInfo.getDeviceId(context);
        deviceSerial = SystemInfo.getDeviceUuid(context);
        carrierName = SystemInfo.getCarrierName(context);
        deviceName = SystemInfo.getModel();
        // Only a return value of 1, which getWifiState gives for a wifi network, sets the flag.
        if (1 == SystemInfo.getWifiState(context)){
            wifi = true;
        }else{
            wifi = false;
        }
        // Same object as this, returned so calls can chain.
        return INSTANCE;
    }

    public final String getDeviceId()
    {
        return deviceId;
    }

    public final String getDeviceSerial()
    {
        return deviceSerial;
    }

    public final String getCarrierName()
    {
        return carrierName;
    }

    public final String getDeviceName()
    {
        return deviceName;
    }

    public final boolean isWifi()
    {
        return wifi;
    }
}
