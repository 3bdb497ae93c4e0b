/*
 * A single process-wide instance keeps the current user in memory and mirrors it as Gson JSON
 * under the key "user" in private preferences named "UserManager". Until loadUser runs, curUser
 * stays null even when the preferences hold a user. saveUser and logout change memory first, then
 * write in the background through apply.
 */
package com.solmerel.music.editor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.solmerel.music.editor.App;
import com.solmerel.music.editor.loginAndVip.model.User;

/** The logged-in user, kept in preferences across launches. */
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();
    private User curUser;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("UserManager", Context.MODE_PRIVATE);
    }

    public void loadUser() {
        String json = prefs().getString("user", null);
        // With no stored JSON the user becomes null, so isLoggedIn and isVip both read false.
        curUser = json == null ? null : new Gson().fromJson(json, User.class);
    }

    public void saveUser(User user) {
        curUser = user;
        prefs().edit().putString("user", new Gson().toJson(user)).apply();
    }

    public void logout() {
        curUser = null;
        prefs().edit().remove("user").apply();
    }

    public User getCurUser() {
        return curUser;
    }

    public boolean isLoggedIn() {
        return curUser != null;
    }

    public boolean isVip() {
        return curUser != null && curUser.getIsVip() == 1;
    }
}
