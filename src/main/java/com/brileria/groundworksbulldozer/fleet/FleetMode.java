/*
 * Slave replay modes with display labels; byId maps an ordinal back, falling back to DIRECT for
 * out-of-range ids.
 */
package com.brileria.groundworksbulldozer.fleet;

public enum FleetMode {
    DIRECT("1:1 DIRECT"),
    MIRROR("MIRROR");

    private final String displayName;

    FleetMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static FleetMode byId(int id) {
        FleetMode[] vals = values();
        if (id < 0 || id >= vals.length) return DIRECT;
        return vals[id];
    }
}
