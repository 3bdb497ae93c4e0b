/*
 * Holds customerQq, which stays empty until initInfo sets a fixed value.
 */
package com.solmerel.music.editor.data;

public class AppInfo {
    public static String customerQq = "";

    public static void initInfo() {
        customerQq = "800012345";
    }
}
