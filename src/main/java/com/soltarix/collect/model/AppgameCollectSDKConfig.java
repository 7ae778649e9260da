package com.soltarix.collect.model;

/**
 * 统计SDK配置; the platform name is sent as the "channel" field.
 */
public final class AppgameCollectSDKConfig
{
    private String platformName = null;

    public final String getPlatformName()
    {
        return platformName;
    }

    public final void setPlatformName(String platformName)
    {
        this.platformName = platformName;
    }
}
