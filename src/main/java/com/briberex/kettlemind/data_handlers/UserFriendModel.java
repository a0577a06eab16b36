/*
 * A plain holder for one opponent's uid, Facebook uid, name, photo URL and bot flag; fbuid has no
 * setter, so code outside the class can only read it, and it is filled only by code that sets
 * fields directly.
 */
package com.briberex.kettlemind.data_handlers;

/**
 * A multiplayer opponent: a friend (uid, Facebook uid, name, photo) or a bot.
 */
public class UserFriendModel {

    private String uid;
    private String fbuid;
    private String name;
    private String photoUrl;
    private boolean bot;

    public UserFriendModel() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public boolean isBot() {
        return bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }

    public String getFbuid() {
        return fbuid;
    }
}
