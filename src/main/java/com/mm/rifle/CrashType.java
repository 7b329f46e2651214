/*
 * Kinds of crash reported to CrashCallback; only Java crashes exist.
 */
package com.mm.rifle;

public enum CrashType {
    JAVA
}
