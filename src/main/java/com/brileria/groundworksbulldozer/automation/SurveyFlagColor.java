/*
 * Maps numeric ids to the two survey flag colours, defaulting to red.
 */
package com.brileria.groundworksbulldozer.automation;

/** Survey flag colours; any id other than GREEN's maps to RED. */
public enum SurveyFlagColor {
    RED, GREEN;

    public static SurveyFlagColor byId(int id) {
        return id == GREEN.ordinal() ? GREEN : RED;
    }
}
