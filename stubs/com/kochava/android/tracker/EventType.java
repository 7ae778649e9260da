// Stand-in for the attribution SDK's EventType (the SDK is not part of this build): the standard event kinds used.
package com.kochava.android.tracker;

public enum EventType {
    Purchase
}
