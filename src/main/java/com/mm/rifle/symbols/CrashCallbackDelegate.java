/*
 * Wraps another CrashCallback so that each crash start is recorded through
 * RiflePreferences.recordCrashStart and then forwarded. A null delegate only skips the forwarding.
 */
package com.mm.rifle.symbols;

import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashType;
import com.mm.rifle.RiflePreferences;

public class CrashCallbackDelegate extends CrashCallback {
    public CrashCallback delegate;

    public CrashCallbackDelegate(CrashCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCrashStart(CrashType type, String tag) {
        super.onCrashStart(type, tag);

        RiflePreferences.recordCrashStart();

        if (delegate != null) {
            delegate.onCrashStart(type, tag);
        }
    }

}
