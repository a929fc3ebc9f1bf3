/*
 * A process-wide static slot for a URL, null until it is assigned.
 */
package com.telvotec.nationale.core.basecore;

public class PrivacyPolicyHolder {
    public static String url;
}
