package com.briberex.kettlemind.workout;

/**
 * One game of the catalog (assets game catalog JSON, loaded by GameDataManager with Gson). Field
 * names are the JSON keys. plays_left is not part of the catalog: OrderManager fills it from the
 * play credits the user earned (VideoCountDataManager).
 */
public class GamesModel {
    public int game_id;
    public int skill_id;
    public String game_title;
    public String game_icon;
    public boolean is_locked;
    /**
     * Missing from the catalog JSON, so it stays 0 until OrderManager sets it.
     */
    public int plays_left;
}
