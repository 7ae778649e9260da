package com.soltarix.collect.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra data for an event, put in the action Bundle under "ExData" (putSerializable); the map's
 * entries are sent as the "ExData" JSON object. Fill it through getMap().
 */
public final class AppgameCollectExtraDataMap implements Serializable
{
    private final HashMap<String, Object> map = new HashMap<String, Object>();

    public final Map<String, Object> getMap()
    {
        return map;
    }
}
