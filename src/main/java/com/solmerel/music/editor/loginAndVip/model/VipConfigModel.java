package com.solmerel.music.editor.loginAndVip.model;

import java.util.ArrayList;
import java.util.List;

/** Answer of api/queryVipPriceByKey (and of api/saveContact, which sends no goods). */
public class VipConfigModel {
    private int code;
    private String msg;
    /**
     * Starts empty, so an answer with no goods leaves an empty list. An explicit JSON null still
     * replaces it.
     */
    private List<VipGoodsModel> obj = new ArrayList<>();

    public int getCode() {
        return code;
    }

    public List<VipGoodsModel> getObj() {
        return obj;
    }
}
