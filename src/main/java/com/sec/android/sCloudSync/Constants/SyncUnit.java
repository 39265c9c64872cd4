/*
 * Names each sync unit and gives it a two-letter key. Both kinds of value are fixed strings, since
 * interface fields are implicitly static and final.
 */
package com.sec.android.sCloudSync.Constants;

public interface SyncUnit {
    public static String SMEMO = "SMEMO";
    public static String TMEMO = "TMEMO";
    public static String TMEMO2 = "TMEMO2";
    public static String SNOTE = "SNOTE";
    public static String SNOTE3 = "S-NOTE3";
    public static String CONTACT = "CONTACT";
    public static String SBROWSER_TAB = "SBROWSER_TAB";
    public static String SBROWSER_SAVEDPAGES = "SBROWSER_SAVEDPAGES";
    public static String BROWSER = "BROWSER";
    public static String GROUPS = "GROUPS";
    public static String CALENDAR = "CALENDAR";

    /**
     * The keys are two characters long. No key constant is named after SBROWSER_SAVEDPAGES or
     * CALENDAR, while SBROWSER_SCRAP_KEY and the two planner keys have no matching unit name.
     */
    public static String SMEMO_KEY = "SM";
    public static String TMEMO_KEY = "TM";
    public static String TMEMO2_KEY = "T2";
    public static String SNOTE_KEY ="SN";
    public static String SNOTE3_KEY = "N3";
    public static String CONTACT_KEY = "CT";
    public static String SBROWSER_TAB_KEY = "ST";
    public static String SBROWSER_SCRAP_KEY = "SS";
    public static String BROWSER_KEY = "BR";
    public static String GROUPS_KEY = "GR";

    public static final String SPLANNER_TASK_KEY="PT";
    public static final String SPLANNER_EVENT_KEY="PE";

}
