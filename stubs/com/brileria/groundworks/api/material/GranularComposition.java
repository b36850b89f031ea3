// Stand-in for the Groundworks terrain API: units per material id, with a seeded visual sampler.
package com.brileria.groundworks.api.material;

import java.util.Arrays;

public final class GranularComposition {
    private int[] counts = new int[0];

    public void add(int materialId, int units) {
        if (materialId >= counts.length) counts = Arrays.copyOf(counts, materialId + 1);
        counts[materialId] += units;
    }

    public boolean isEmpty() {
        return Arrays.stream(counts).allMatch(c -> c <= 0);
    }

    /** Units indexed by material id. */
    public int[] toArray() {
        return counts.clone();
    }

    /** Material id drawn at a sample point, weighted by units; the same arguments give the same id; 0 if empty. */
    public int sampleVisualMaterial(long seed, int x, int y, int z) {
        long total = Arrays.stream(counts).filter(c -> c > 0).asLongStream().sum();
        if (total == 0) return 0;
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779F9L);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h ^= h >>> 29;
        long pick = Math.floorMod(h, total);
        for (int id = 0; id < counts.length; id++) {
            if (counts[id] <= 0) continue;
            if (pick < counts[id]) return id;
            pick -= counts[id];
        }
        return 0;
    }
}
