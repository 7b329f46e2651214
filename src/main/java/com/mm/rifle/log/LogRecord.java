/*
 * Holds a name, a value and a timestamp, set in the constructor and read through getters. The
 * fields are public, so they can also be written directly.
 */
package com.mm.rifle.log;

public class LogRecord {
    public String name;
    public String value;
    public long timestamp;

    public LogRecord(String name, String value, long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
