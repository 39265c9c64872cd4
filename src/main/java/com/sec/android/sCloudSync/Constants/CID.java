/*
 * Opaque identifier strings named after data kinds such as calendar, contacts, browser and memo
 * entries; CONTACT and GROUPS hold the same value.
 */
package com.sec.android.sCloudSync.Constants;

/**
 * <p> This File contains The constant CID. </p>
 */

public interface CID {

    String CALENDAR = "8kLTKS0V1y";
    String CONTACT = "KEqLhXhtEP";
    String GROUPS = "KEqLhXhtEP";
    String BROWSER = "4OuNBe4y9z";
    String SBROWSER = "P56GWW8N4r";
    String SMEMO = "X08g96bD1C";
    String TMEMO = "LzftMiEuh2";
    String SNOTE = "a1QGNqwu27";
    String SNOTE3 = "PM3HWwUYhP";
    String SBROWSERSAVEDPAGES = "QUVql3tKM8";
}
