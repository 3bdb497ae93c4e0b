package com.solmerel.music.editor.loginAndVip.model;

/** Posted when the logged-in user changes. */
public class UserEvent {
}
