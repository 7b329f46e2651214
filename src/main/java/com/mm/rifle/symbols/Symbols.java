/*
 * Describes one native library for symbol upload. It holds a UUID, the library name, the file name
 * taken from that name, and whether it is an app or system library.
 */
package com.mm.rifle.symbols;

public class Symbols {
    public static final int TYPE_APP = 1;
    public static final int TYPE_SYSTEM = 2;

    public String uuid;
    public String libName;
    public String simpleLibName;
    public int type;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getSimpleLibName() {
        return simpleLibName;
    }

    public void setSimpleLibName(String simpleLibName) {
        this.simpleLibName = simpleLibName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The output leaves out type, so upload log lines show only the uuid and the two names.
     */
    @Override
    public String toString() {
        return "Symbols{" +
                "uuid='" + uuid + '\'' +
                ", libName='" + libName + '\'' +
                ", simpleLibName='" + simpleLibName + '\'' +
                '}';
    }
}
