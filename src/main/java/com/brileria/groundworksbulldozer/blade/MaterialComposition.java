/*
 * Holds volumes of four granular materials as an immutable value, where every operation returns a
 * new instance or an existing one and never mutates. Materials are matched to fields by registry
 * id, and cobblestone only matches when the registry's COBBLESTONE entry is non-null. take()
 * splits off a proportional share and minus() removes it, so volume can be moved between
 * compositions without losing units.
 */
package com.brileria.groundworksbulldozer.blade;

import com.brileria.groundworks.api.material.GranularMaterial;
import com.brileria.groundworks.api.material.GranularMaterialRegistry;

/**
 * Immutable volumes of dirt/sand/gravel/cobblestone, tracked separately.
 * dominant() reports the material with the largest volume.
 */
public record MaterialComposition(int dirt, int sand, int gravel, int cobblestone) {

    /**
     * Shared zero value, which of() builds on and take() returns for empty requests.
     */
    public static final MaterialComposition EMPTY = new MaterialComposition(0, 0, 0, 0);

    /** Cobblestone defaults to 0. */
    public MaterialComposition(int dirt, int sand, int gravel) {
        this(dirt, sand, gravel, 0);
    }

    /**
     * Every instance passes through here, including plus() and minus() results, so an int sum that
     * wraps to a negative is rejected with an exception.
     */
    public MaterialComposition {
        if (dirt < 0 || sand < 0 || gravel < 0 || cobblestone < 0) {
            throw new IllegalArgumentException("Composition volumes cannot be negative");
        }
    }

    public static MaterialComposition of(GranularMaterial material, int units) {
        return EMPTY.plus(material, units);
    }

    public int total() {
        return dirt + sand + gravel + cobblestone;
    }

    /**
     * Matching is by id, not by reference, so any instance carrying a registry id resolves; null
     * or unmatched materials yield 0.
     */
    public int unitsOf(GranularMaterial material) {
        if (material == null) {
            return 0;
        }
        if (material.id() == GranularMaterialRegistry.DIRT.id()) {
            return dirt;
        }
        if (material.id() == GranularMaterialRegistry.SAND.id()) {
            return sand;
        }
        if (material.id() == GranularMaterialRegistry.GRAVEL.id()) {
            return gravel;
        }
        if (GranularMaterialRegistry.COBBLESTONE != null
                && material.id() == GranularMaterialRegistry.COBBLESTONE.id()) {
            return cobblestone;
        }
        return 0;
    }

    public MaterialComposition plus(MaterialComposition other) {
        return new MaterialComposition(
                dirt + other.dirt,
                sand + other.sand,
                gravel + other.gravel,
                cobblestone + other.cobblestone
        );
    }

    /**
     * Each component is clamped at zero, so subtracting more than is held leaves 0 instead of
     * failing the constructor check.
     */
    public MaterialComposition minus(MaterialComposition other) {
        return new MaterialComposition(
                Math.max(0, dirt - other.dirt),
                Math.max(0, sand - other.sand),
                Math.max(0, gravel - other.gravel),
                Math.max(0, cobblestone - other.cobblestone)
        );
    }

    public MaterialComposition plus(GranularMaterial material, int units) {
        // Zero or negative units, null and EMPTY return this same instance unchanged.
        if (units <= 0 || material == null || material == GranularMaterial.EMPTY) {
            return this;
        }
        if (material.id() == GranularMaterialRegistry.DIRT.id()) {
            return new MaterialComposition(dirt + units, sand, gravel, cobblestone);
        }
        if (material.id() == GranularMaterialRegistry.SAND.id()) {
            return new MaterialComposition(dirt, sand + units, gravel, cobblestone);
        }
        if (material.id() == GranularMaterialRegistry.GRAVEL.id()) {
            return new MaterialComposition(dirt, sand, gravel + units, cobblestone);
        }
        if (GranularMaterialRegistry.COBBLESTONE != null
                && material.id() == GranularMaterialRegistry.COBBLESTONE.id()) {
            return new MaterialComposition(dirt, sand, gravel, cobblestone + units);
        }
        // Any unknown material is counted as dirt so the added volume is kept.
        return new MaterialComposition(dirt + units, sand, gravel, cobblestone);
    }

    /**
     * Returns a pro-rata share of `units` volume across the four components.
     * Leftover units go one at a time to the component with the most volume
     * still untaken, ties favouring dirt, then sand, then gravel.
     */
    public MaterialComposition take(int units) {
        if (units <= 0 || total() == 0) {
            return EMPTY;
        }
        // A request for at least the whole volume returns this instance as is.
        if (units >= total()) {
            return this;
        }
        // Products are computed in long so that volume times units cannot overflow before
        // dividing. For example, with dirt 5, sand 3, others 0 and units 4 (total 8), this gives
        // d=2 and s=1, leaving a remainder of 1.
        int d = (int) ((long) dirt * units / total());
        int s = (int) ((long) sand * units / total());
        int g = (int) ((long) gravel * units / total());
        int c = (int) ((long) cobblestone * units / total());
        // Each floor loses less than one unit, so the remainder is between 0 and 3.
        int remainder = units - d - s - g - c;
        if (remainder > 0) {
            // The remaining untaken amounts never go negative, because the remainder is smaller
            // than their sum. In the example, dr=3 beats sr=2, so d becomes 3 and the result is
            // (3,1,0,0).
            int dr = dirt - d;
            int sr = sand - s;
            int gr = gravel - g;
            int cr = cobblestone - c;
            while (remainder-- > 0) {
                if (dr >= sr && dr >= gr && dr >= cr) {
                    d++;
                    dr--;
                } else if (sr >= gr && sr >= cr) {
                    s++;
                    sr--;
                } else if (gr >= cr) {
                    g++;
                    gr--;
                } else {
                    c++;
                    cr--;
                }
            }
        }
        return new MaterialComposition(d, s, g, c);
    }

    public GranularMaterial dominant() {
        if (total() == 0) {
            return GranularMaterial.EMPTY;
        }
        // Ties are broken in the order dirt, sand, gravel, cobblestone.
        if (dirt >= sand && dirt >= gravel && dirt >= cobblestone) {
            return GranularMaterialRegistry.DIRT;
        }
        if (sand >= gravel && sand >= cobblestone) {
            return GranularMaterialRegistry.SAND;
        }
        if (gravel >= cobblestone) {
            return GranularMaterialRegistry.GRAVEL;
        }
        // If the registry has no COBBLESTONE entry, dirt is reported instead.
        return GranularMaterialRegistry.COBBLESTONE != null
                ? GranularMaterialRegistry.COBBLESTONE
                : GranularMaterialRegistry.DIRT;
    }
}
