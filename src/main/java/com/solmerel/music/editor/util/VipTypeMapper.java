package com.solmerel.music.editor.util;

public class VipTypeMapper {
    /** The backend's VIP type for a product name: 永久会员 3, 年度会员 2, 月度会员 1. */
    public static String getServerVipType(String productName) {
        switch (productName) {
            case "永久会员":
                return "3";
            case "年度会员":
                return "2";
            case "月度会员":
                return "1";
            default:
                // Any other name gives "0"; a null name throws, as a switch on a String does.
                return "0";
        }
    }
}
