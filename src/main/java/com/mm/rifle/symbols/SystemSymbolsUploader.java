/*
 * Finds which libraries in a fixed list of system paths still need their symbols uploaded, and
 * remembers the ones that are done. schedule posts an UploadScheduleTask to the main looper after
 * 5000 ms, at most once per instance. From there, UploadTask calls loadSymbols, has the server
 * check the results, then passes the outcome to reconcileSymbols and saveUploadedPreference. Paths
 * already in the stored uploaded set, or missing on this device, are never passed to the native
 * getUUID.
 */
package com.mm.rifle.symbols;

import android.os.Handler;
import android.os.Looper;

import com.mm.rifle.Logger;
import com.mm.rifle.RiflePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemSymbolsUploader {
    /**
     * The list covers both the /system locations and the /apex runtime locations. Entries that do
     * not exist on the device are dropped when paths are gathered.
     */
    public static final String[] systemLibPaths = new String[]{
            "/system/lib/libc.so",
            "/system/lib/libc++.so",
            "/system/lib/libart.so",
            "/system/vendor/lib/egl/libGLESv2_adreno.so",

            "/apex/com.android.runtime/lib/bionic/libc.so",
            "/apex/com.android.runtime/lib/libc++.so",
            "/apex/com.android.runtime/lib/libart.so"
    };

    public static final String LIBRARY = "rifle";
    /**
     * The flag is static, so System.loadLibrary runs once per process once it succeeds. After a
     * failure the flag stays false, and the next call tries again.
     */
    public static boolean libraryLoaded;

    public boolean scheduled;

    public static SystemSymbolsUploader getInstance() {
        return SystemSymbolsUploaderHolder.get();
    }

    public void schedule() {
        if (scheduled) {
            return;
        }
        scheduled = true;

        new Handler(Looper.getMainLooper()).postDelayed(new UploadScheduleTask(this), 5000);
    }

    /**
     * checkedSymbols holds the symbols the server still wants. An empty array marks all symbols
     * uploaded, and an equal length marks none, judged by count alone. Otherwise, for symbols A,
     * B, C with B checked, A and C are saved as uploaded.
     */
    public final void reconcileSymbols(Symbols[] symbols, Symbols[] checkedSymbols) {
        if (symbols == null || checkedSymbols == null) return;

        if (checkedSymbols.length == 0) {
            saveUploadedPreference(symbols);
        } else if (checkedSymbols.length == symbols.length) {
            return;
        }

        // symbols missing from the check result are already uploaded
        List<Symbols> uploadedSymbols = new ArrayList<>();
        for (Symbols symbol : symbols) {
            boolean needsUpload = false;
            for (Symbols checkedSymbol : checkedSymbols) {
                // Symbols are matched by UUID only. A symbol whose UUID is null never matches, so
                // it counts as uploaded.
                if (sameUuid(symbol.getUuid(), checkedSymbol.getUuid())) {
                    needsUpload = true;
                    break;
                }
            }
            if (!needsUpload) uploadedSymbols.add(symbol);
        }

        if (uploadedSymbols.isEmpty()) {
            return;
        }

        saveUploadedPreference(uploadedSymbols.toArray(new Symbols[0]));
    }

    public final boolean sameUuid(String uuid1, String uuid2) {
        return uuid1 != null && uuid1.equals(uuid2);
    }

    public final Symbols[] loadSymbols() {
        // Throws UnsatisfiedLinkError where the native library can't be loaded.
        if (!libraryLoaded) {
            System.loadLibrary(LIBRARY);
            libraryLoaded = true;
        }
        String[] trimmedSystemLibPaths = getPendingLibPaths();
        Symbols[] symbols = getUUID(trimmedSystemLibPaths);
        if (symbols == null) {
            return null;
        }

        for (Symbols symbol : symbols) {
            // Keeps the text after the last slash, so /system/lib/libc.so gives libc.so.
            symbol.setSimpleLibName(symbol.getLibName()
                    .substring(symbol.getLibName().lastIndexOf("/") + 1));
            symbol.setType(Symbols.TYPE_SYSTEM);
        }
        return symbols;
    }

    public final native Symbols[] getUUID(String... systemLibPaths);

    public final String[] getPendingLibPaths() {
        Set<String> uploadedSet = RiflePreferences.getUploadedSystemLibs();
        List<String> systemLibPathList = new ArrayList<>();
        for (String systemLibPath : systemLibPaths) {
            if (uploadedSet == null || !uploadedSet.contains(systemLibPath)) {
                systemLibPathList.add(systemLibPath);
            }
        }
        // Walking backwards keeps the indexes of entries not yet visited valid as entries are
        // removed.
        for (int ix = systemLibPathList.size() - 1; ix >= 0; ix--) {
            String libPath = systemLibPathList.get(ix);
            if (!new File(libPath).exists()) {
                Logger.debug("system lib: %s do not exits", libPath);
                systemLibPathList.remove(ix);
            }
        }

        return systemLibPathList.toArray(new String[]{});
    }

    public final void saveUploadedPreference(Symbols[] uploadedSymbols) {
        if (uploadedSymbols == null || uploadedSymbols.length == 0) {
            return;
        }

        // getPendingLibPaths compares the stored libName values with the systemLibPaths entries.
        // Preferences are written only when at least one new name was added.
        Set<String> uploadedSet = RiflePreferences.getUploadedSystemLibs();
        if (uploadedSet == null) {
            uploadedSet = new HashSet<>();
        }

        boolean changed = false;
        for (Symbols symbol : uploadedSymbols) {
            boolean added = uploadedSet.add(symbol.getLibName());
            if (added) {
                Logger.debug("updateLocalPreference: %s", symbol.getLibName());
            }
            changed |= added;
        }

        if (changed) {
            RiflePreferences.saveUploadedSystemLibs(uploadedSet);
        }
    }

    public static class SystemSymbolsUploaderHolder {
        public static final SystemSymbolsUploader INSTANCE = new SystemSymbolsUploader();

        public static SystemSymbolsUploader get() {
            return INSTANCE;
        }
    }
}
