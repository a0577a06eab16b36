package com.briberex.kettlemind.stats;

/**
 * One age group of the compare-skills list, as read from age_info.json.
 */
public class AgeModel {

    /**
     * Row text in AgeListviewAdapter; null until set, which shows as an empty row.
     */
    public String age_data;

    public AgeModel() {
    }
}
