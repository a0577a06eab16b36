package com.briberex.kettlemind.stats;

/**
 * One profession of the compare-skills list, as read from profession_info.json.
 */
public class ProfessionModel {

    /**
     * Public and null until set; the class has no setter.
     */
    public String profession_data;

    public ProfessionModel() {
    }
}
