/*
 * Read-only holder of one product's name, current price and original price, all kept as strings
 * and exposed only through getters.
 */
package com.solmerel.music.editor.loginAndVip.model;

public class VipGoodsModel {
    private String productName;
    private String productPrice;
    private String productOriginalPrice;

    public String getProductName() {
        return productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getProductOriginalPrice() {
        return productOriginalPrice;
    }
}
