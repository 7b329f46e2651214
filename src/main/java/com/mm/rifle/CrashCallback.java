package com.mm.rifle;

/**
 * Extended by apps that want to hear of a crash as it starts; does nothing by default.
 */
public class CrashCallback {
    /**
     * Gets the crashing thread's name as tag, before any earlier default handler runs.
     */
    public void onCrashStart(CrashType type, String tag) {
    }
}
