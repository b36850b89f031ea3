/*
 * Fleet roles; byId maps an ordinal back, returning NONE for out-of-range ids.
 */
package com.brileria.groundworksbulldozer.fleet;

public enum FleetRole {
    NONE,
    MASTER,
    SLAVE;

    public static FleetRole byId(int id) {
        FleetRole[] vals = values();
        if (id < 0 || id >= vals.length) return NONE;
        return vals[id];
    }
}
