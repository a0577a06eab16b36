package com.briberex.kettlemind.workout;

/**
 * One skill section of the game catalog (loaded by GameDataManager with Gson). Field names are the
 * JSON keys. games_list holds the ids of the section's games; OrderManager reorders it.
 * theme_noaction is the name of the section's NoActionBar style (ThemeUtils reads its colours).
 */
public class SectionsModel {
    public int skill_id;
    public String title;
    public String theme_noaction;
    /**
     * When the JSON lacks this key it is null; the adapter then shows an empty row.
     */
    public int[] games_list;
}
