package com.soltarix.collect.constant;

/**
 * The actions the collect SDK reports. getActionString() is the "method" field of the sent
 * JSON and is part of the signed string.
 */
public enum AppgameCollectAction
{
    LAUNCH("launch"),
    INSTALL("install"),
    REGISTER("register"),
    LOGIN("login"),
    LOGOUT("logout"),
    LEVEL_UP("level_up"),
    MARK("mark"),
    PAY("pay"),
    COIN("coin"),
    ITEM("item"),
    DUNGEON("dungeon"),
    TASK("task"),
    EVENT("event"),
    REPORT("report");

    private final String actionString;

    AppgameCollectAction(String actionString)
    {
        this.actionString = actionString;
    }

    public final String getActionString()
    {
        return actionString;
    }
}
