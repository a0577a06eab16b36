/*
 * Builds four static lookup maps once, in the static initializer that runs when the class is first
 * used. Two of them turn a skill id into a style resource, one turns a game id into its icon
 * drawable, and one turns a skill id into a small stats icon. Callers read them with get. An id
 * that was never put returns null, which throws if it is unboxed into an int.
 */
package com.briberex.kettlemind.constants;

import com.briberex.kettlemind.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup tables keyed by skill id (0 = the app default, 1..7 = the catalog's skills) or game id.
 * The style names match the theme names in the game catalog (assets/games_catalog.json), which
 * ThemeUtils resolves by name at runtime.
 */
public class Constants {

    /** Skill id -> NoActionBar style of the skill. */
    public static final Map<Integer, Integer> skillNoActionBarTheme = new HashMap<>();
    /** Skill id -> style with an action bar (GamePerformanceActivity uses getSupportActionBar). */
    public static final Map<Integer, Integer> skillActionBarTheme = new HashMap<>();
    /** Game id -> icon drawable. */
    public static final Map<Integer, Integer> gamesIcons = new HashMap<>();
    /** Skill id -> small graph icon of the stats rows. */
    public static final Map<Integer, Integer> statsGraphSmall = new HashMap<>();

    static {
        // Keys 0..7 here match the keys of skillActionBarTheme and statsGraphSmall, so a skill id
        // that resolves in one of these maps resolves in the other two.
        skillNoActionBarTheme.put(0, R.style.Theme_Default_NoActionBar);
        skillNoActionBarTheme.put(1, R.style.Theme_Flexibility_NoActionBar);
        skillNoActionBarTheme.put(2, R.style.Theme_Focus_NoActionBar);
        skillNoActionBarTheme.put(3, R.style.Theme_Language_NoActionBar);
        skillNoActionBarTheme.put(4, R.style.Theme_Logic_NoActionBar);
        skillNoActionBarTheme.put(5, R.style.Theme_Problem_NoActionBar);
        skillNoActionBarTheme.put(6, R.style.Theme_Memory_NoActionBar);
        skillNoActionBarTheme.put(7, R.style.Theme_Visual_NoActionBar);
        // The eight skills appear in the same order as above, so each skill has a matching pair of
        // styles. For example, skill 4 gives Theme_Logic_NoActionBar above and
        // Theme_Logic_ActionBar here.
        skillActionBarTheme.put(0, R.style.Theme_Default_ActionBar);
        skillActionBarTheme.put(1, R.style.Theme_Flexibility_ActionBar);
        skillActionBarTheme.put(2, R.style.Theme_Focus_ActionBar);
        skillActionBarTheme.put(3, R.style.Theme_Language_ActionBar);
        skillActionBarTheme.put(4, R.style.Theme_Logic_ActionBar);
        skillActionBarTheme.put(5, R.style.Theme_Problem_ActionBar);
        skillActionBarTheme.put(6, R.style.Theme_Memory_ActionBar);
        skillActionBarTheme.put(7, R.style.Theme_Visual_ActionBar);
        // The keys follow a two-digit pattern, with tens 1..7 and units 1..3, making 21 entries.
        // An id outside that pattern, such as 14 or 0, has no icon and get returns null.
        gamesIcons.put(11, R.drawable.ic_game11_color);
        gamesIcons.put(12, R.drawable.ic_game12_color);
        gamesIcons.put(13, R.drawable.ic_game13_color);
        gamesIcons.put(21, R.drawable.ic_game21_color);
        gamesIcons.put(22, R.drawable.ic_game22_color);
        gamesIcons.put(23, R.drawable.ic_game23_color);
        gamesIcons.put(31, R.drawable.ic_game31_color);
        gamesIcons.put(32, R.drawable.ic_game32_color);
        gamesIcons.put(33, R.drawable.ic_game33_color);
        gamesIcons.put(41, R.drawable.ic_game41_color);
        gamesIcons.put(42, R.drawable.ic_game42_color);
        gamesIcons.put(43, R.drawable.ic_game43_color);
        gamesIcons.put(51, R.drawable.ic_game51_color);
        gamesIcons.put(52, R.drawable.ic_game52_color);
        gamesIcons.put(53, R.drawable.ic_game53_color);
        gamesIcons.put(61, R.drawable.ic_game61_color);
        gamesIcons.put(62, R.drawable.ic_game62_color);
        gamesIcons.put(63, R.drawable.ic_game63_color);
        gamesIcons.put(71, R.drawable.ic_game71_color);
        gamesIcons.put(72, R.drawable.ic_game72_color);
        gamesIcons.put(73, R.drawable.ic_game73_color);
        // Unlike gamesIcons, this map has an entry for id 0 (the app default), so the default
        // skill also gets a graph icon.
        statsGraphSmall.put(0, R.drawable.ic_stats_skill0);
        statsGraphSmall.put(1, R.drawable.ic_stats_skill1);
        statsGraphSmall.put(2, R.drawable.ic_stats_skill2);
        statsGraphSmall.put(3, R.drawable.ic_stats_skill3);
        statsGraphSmall.put(4, R.drawable.ic_stats_skill4);
        statsGraphSmall.put(5, R.drawable.ic_stats_skill5);
        statsGraphSmall.put(6, R.drawable.ic_stats_skill6);
        statsGraphSmall.put(7, R.drawable.ic_stats_skill7);
    }
}
