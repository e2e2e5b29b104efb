/*
 * Holds date pattern strings passed to DatesHelper. HHmmDOTS and HHmmCOLON hold the same pattern,
 * as do YMD8 and yyyyMMdd, so either name in a pair gives identical output.
 */
package com.brilavio.captaintortue.misc;

public class DateFormat {
    public static final String HHmmDOTS = "HH:mm";
    public static final String HHmm = "HHmm";
    public static final String HHmmCOLON = "HH:mm";
    public static final String YMD8 = "yyyyMMdd";
    public static final String EEEMMMddyyyy = "EEE MMM dd yyyy";
    public static final String ddMMyyHHmmSLASHES = "dd/MM/yy, HH:mm";
    public static final String ddMMyySLASHES = "dd/MM/yy";
    public static final String yyyyMMddHHmmssSEP = "yyyy-MM-dd HH:mm:ss";
    public static final String yyyyMMddHHmm = "yyyyMMddHHmm";
    public static final String yyyyMMddHHmmss = "yyyyMMddHHmmss";
    public static final String yyyyMMdd = "yyyyMMdd";
}
