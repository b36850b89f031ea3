/*
 * Turns a cut rectangle and a dump rectangle into an ordered list of waypoint legs for an
 * automated grading run. plan derives a unit push axis from the cut centre toward the dump centre
 * and a perpendicular lateral axis, then splits the cut's lateral extent into lanes. laneGeom
 * computes each lane's approach, cut-end, spread and dump points once. The plan then repeats every
 * lane for each lift with a deeper blade from cutBlade, so the legs are meant to be driven in list
 * order.
 */
package com.brileria.groundworksbulldozer.automation;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans a fixed-depth cut: every lane is cut and carried to spoil, then the
 * next lift repeats the lanes one bite deeper.
 */
public final class AutoGradePlan {
    public static final int MAX_LAYERS = 32;

    /**
     * Blade heights for cut and haul legs come from cutBlade and are negative; TRAVEL_BLADE
     * (positive) is used only on approach and return legs.
     */
    public static final float CUT_BLADE = -0.10F;
    public static final float MAX_CUT = -3.20F;
    public static final float TRAVEL_BLADE = 0.70F;
    public static final double BITE_METERS = 0.10;
    public static final double LANE_FACTOR = 0.85;
    public static final double DUMP_REVERSE = 2.6;
    public static final double APPROACH_MARGIN = 1.5;

    /** Number of lifts for the requested layer count. */
    public static int liftsFor(int layers) {
        if (layers < 1) {
            throw new IllegalArgumentException("layers must be at least 1");
        }
        // One lift per requested layer; for example, layers = 3 gives lifts 0, 1 and 2.
        return layers;
    }

    /** One bite deeper per lift, capped at MAX_CUT. */
    public static float cutBlade(int lift) {
        // Lift 0 gives -0.10 and lift 4 gives -0.50. From lift 31 on, the result is clamped to
        // MAX_CUT, so lift 40 (-4.10) becomes -3.20.
        float want = (float) (-BITE_METERS * (lift + 1));
        return Math.max(want, MAX_CUT);
    }

    public enum Travel { FORWARD, REVERSE }
    public enum Phase { APPROACH, CUT, HAUL, DUMP, RETURN }

    public record Leg(double x, double z, Travel travel, float bladeHeight,
            Phase phase, int lane, int lift) {
    }

    public final List<Leg> legs;
    public final int lanes;
    public final int lifts;
    /**
     * Unit vector of the push axis, pointing from the cut centre toward the dump centre.
     */
    public final double pushX;
    public final double pushZ;
    /**
     * Lateral offset of each lane centre from the cut centre, in lane order.
     */
    public final double[] laneOffset;

    private AutoGradePlan(List<Leg> legs, int lanes, int lifts, double pushX, double pushZ,
            double[] laneOffset) {
        this.legs = List.copyOf(legs);
        this.lanes = lanes;
        this.lifts = lifts;
        this.pushX = pushX;
        this.pushZ = pushZ;
        this.laneOffset = laneOffset;
    }

    public static AutoGradePlan plan(WorkRectangle cut, WorkRectangle dump, int layers,
            double bladeWidth, double bladeLead) {
        if (bladeWidth < 1.0) {
            throw new IllegalArgumentException("blade width");
        }
        double cx = cut.centerX();
        double cz = cut.centerZ();
        double dx = dump.centerX() - cx;
        double dz = dump.centerZ() - cz;
        // Distance between the two centres; dividing by it normalises the push axis, so later t
        // values from clip are distances in blocks.
        double length = Math.hypot(dx, dz);
        if (length < 4.0) {
            throw new IllegalArgumentException("Cut and spoil sites must be at least 4 blocks apart");
        }
        // Push axis runs from the cut centre toward the dump centre; the
        // lateral axis is perpendicular to it.
        double px = dx / length;
        double pz = dz / length;
        double lx = -pz;
        double lz = px;
        // Lanes are spread across the cut's lateral extent.
        double[] span = lateralSpan(cut, cx, cz, lx, lz);
        double[] laneOffset = laneOffsets(span[0], span[1], bladeWidth);
        int lanes = laneOffset.length;
        int lifts = liftsFor(layers);

        LaneGeom[] geom = new LaneGeom[lanes];
        for (int lane = 0; lane < lanes; lane++) {
            geom[lane] = laneGeom(cut, dump, cx, cz, px, pz, lx, lz,
                    laneOffset[lane], bladeLead, lane, lanes);
        }
        List<Leg> legs = new ArrayList<>();
        for (int lift = 0; lift < lifts; lift++) {
            for (int lane = 0; lane < lanes; lane++) {
                LaneGeom g = geom[lane];
                // Only the very first pass gets an APPROACH leg; every later pass starts where the
                // previous pass's RETURN leg ended.
                if (lane == 0 && lift == 0) {
                    legs.add(new Leg(g.approachX, g.approachZ, Travel.FORWARD,
                            TRAVEL_BLADE, Phase.APPROACH, lane, lift));
                }
                legs.add(new Leg(g.cutX, g.cutZ, Travel.FORWARD, cutBlade(lift),
                        Phase.CUT, lane, lift));
                // The haul and the reversing dump leg keep the blade at the same depth as the cut.
                float carryBlade = cutBlade(lift);
                legs.add(new Leg(g.spreadX, g.spreadZ, Travel.FORWARD,
                        carryBlade, Phase.HAUL, lane, lift));
                legs.add(new Leg(g.dumpX, g.dumpZ, Travel.REVERSE,
                        carryBlade, Phase.DUMP, lane, lift));
                // Reverse to the next lane's approach, except after the final pass.
                boolean last = lift == lifts - 1 && lane == lanes - 1;
                if (!last) {
                    // After the last lane of a lift, the machine returns to lane 0's approach to
                    // start the next, deeper lift.
                    LaneGeom next = lane + 1 < lanes ? geom[lane + 1] : geom[0];
                    legs.add(new Leg(next.approachX, next.approachZ, Travel.REVERSE,
                            TRAVEL_BLADE, Phase.RETURN, lane, lift));
                }
            }
        }
        return new AutoGradePlan(legs, lanes, lifts, px, pz, laneOffset);
    }

    /**
     * Lane centre offsets across the lateral span, spaced at most
     * bladeWidth * LANE_FACTOR apart with the outer lanes half a blade in
     * from the edges.  A span barely wider than the blade gets one centred
     * lane.
     */
    private static double[] laneOffsets(double minS, double maxS, double bladeWidth) {
        double span = maxS - minS;
        double spacing = Math.max(1.0, bladeWidth * LANE_FACTOR);
        if (span <= bladeWidth * 1.05) {
            return new double[] {(minS + maxS) * 0.5};
        }
        // Example: with a span of 10 (minS = -5) and a blade width of 3, spacing is 2.55, usable
        // is 7 and gaps = ceil(2.745) = 3. That gives 4 lanes at -3.5, -1.17, 1.17 and 3.5, which
        // are 2.33 apart.
        double usable = span - bladeWidth;
        // At least one gap, so a span just over 1.05 blades still gets two lanes, at each edge.
        int gaps = Math.max(1, (int) Math.ceil(usable / spacing));
        int lanes = gaps + 1;
        double[] offsets = new double[lanes];
        for (int i = 0; i < lanes; i++) {
            offsets[i] = minS + bladeWidth * 0.5 + usable * ((double) i / gaps);
        }
        return offsets;
    }

    private static double[] lateralSpan(WorkRectangle rect, double cx, double cz,
            double lx, double lz) {
        double minS = Double.POSITIVE_INFINITY;
        double maxS = Double.NEGATIVE_INFINITY;
        double[] xs = {rect.minX, rect.maxX, rect.minX, rect.maxX};
        double[] zs = {rect.minZ, rect.minZ, rect.maxZ, rect.maxZ};
        for (int i = 0; i < 4; i++) {
            // Projects each corner onto the lateral unit vector relative to the centre; the min
            // and max over the four corners bound the rectangle across the push axis.
            double s = (xs[i] - cx) * lx + (zs[i] - cz) * lz;
            minS = Math.min(minS, s);
            maxS = Math.max(maxS, s);
        }
        return new double[] {minS, maxS};
    }

    private static LaneGeom laneGeom(WorkRectangle cut, WorkRectangle dump, double cx, double cz,
            double px, double pz, double lx, double lz, double s, double bladeLead, int lane,
            int lanes) {
        // Lane origin: the cut centre shifted sideways by the lane offset s.
        double ox = cx + lx * s;
        double oz = cz + lz * s;
        // Approach starts bladeLead plus APPROACH_MARGIN before the near cut
        // edge; the cut ends at the far edge.
        Clip cutClip = clip(ox, oz, px, pz, cut);
        if (cutClip == null) {
            throw new IllegalArgumentException("A lane misses the cut. Move the flags into a clearer rectangle.");
        }
        // t values run along the push axis from the lane origin; the approach point sits bladeLead
        // + 1.5 blocks before the cut's near edge, t0.
        double approachT = cutClip.t0 - bladeLead - APPROACH_MARGIN;
        double cutT = cutClip.t1;
        double cutX = ox + px * cutT;
        double cutZ = oz + pz * cutT;
        // The dump is clipped from the cut's far end, so t here is the distance past the end of
        // the cut.
        Clip dumpClip = clip(cutX, cutZ, px, pz, dump);
        double spreadX;
        double spreadZ;
        // t1 <= 0 means the dump lies only behind the cut end along this line, so it is treated
        // like a miss.
        if (dumpClip != null && dumpClip.t1 > 0.0) {
            // The lane continues into the dump: spread 45% of the way from
            // where it enters the dump to where it leaves.
            double enter = Math.max(0.0, dumpClip.t0);
            // Example: if the dump spans t0 = 6 to t1 = 16, the spread point is at t = 6 + 10 *
            // 0.45 = 10.5.
            double t = enter + (dumpClip.t1 - enter) * 0.45;
            spreadX = cutX + px * t;
            spreadZ = cutZ + pz * t;
        } else {
            // The lane misses the dump: spread the lanes across the middle
            // half of the dump's lateral extent instead.
            double[] dumpSpan = lateralSpan(dump, dump.centerX(), dump.centerZ(), lx, lz);
            // A single lane uses u = 0.5; with 3 lanes, u is 0, 0.5 and 1, placing spreads at 25%,
            // 50% and 75% of the dump's lateral extent.
            double u = lanes == 1 ? 0.5 : (double) lane / (lanes - 1);
            double dumpS = dumpSpan[0] + (dumpSpan[1] - dumpSpan[0]) * (0.25 + 0.5 * u);
            spreadX = dump.centerX() + lx * dumpS;
            spreadZ = dump.centerZ() + lz * dumpS;
        }
        // Pulls the spread point at least 0.8 blocks inside the dump on each axis.
        double[] spread = inside(dump, spreadX, spreadZ, 0.8);
        // The dump point is 2.6 blocks back along the push axis from the spread point, reached by
        // the REVERSE dump leg.
        double dumpX = spread[0] - px * DUMP_REVERSE;
        double dumpZ = spread[1] - pz * DUMP_REVERSE;
        return new LaneGeom(
                ox + px * approachT, oz + pz * approachT,
                cutX, cutZ,
                spread[0], spread[1],
                dumpX, dumpZ);
    }

    private static double[] inside(WorkRectangle rect, double x, double z, double inset) {
        // Clamps each coordinate into the rectangle shrunk by inset; an axis no wider than twice
        // the inset collapses to the rectangle's centre on that axis.
        double insideX = rect.spanX() <= inset * 2.0 ? rect.centerX()
                : Math.min(rect.maxX - inset, Math.max(rect.minX + inset, x));
        double insideZ = rect.spanZ() <= inset * 2.0 ? rect.centerZ()
                : Math.min(rect.maxZ - inset, Math.max(rect.minZ + inset, z));
        return new double[] {insideX, insideZ};
    }

    static final class Clip {
        /**
         * Starts unbounded so that each slab can only narrow the interval.
         */
        double t0 = Double.NEGATIVE_INFINITY;
        double t1 = Double.POSITIVE_INFINITY;
    }

    private static final class LaneGeom {
        final double approachX;
        final double approachZ;
        final double cutX;
        final double cutZ;
        final double spreadX;
        final double spreadZ;
        final double dumpX;
        final double dumpZ;

        LaneGeom(double approachX, double approachZ, double cutX, double cutZ,
                double spreadX, double spreadZ, double dumpX, double dumpZ) {
            this.approachX = approachX;
            this.approachZ = approachZ;
            this.cutX = cutX;
            this.cutZ = cutZ;
            this.spreadX = spreadX;
            this.spreadZ = spreadZ;
            this.dumpX = dumpX;
            this.dumpZ = dumpZ;
        }
    }

    /**
     * The parametric range [t0, t1] of the line through (ox, oz) along
     * (dx, dz) that lies inside the rectangle, or null when it misses.
     */
    static Clip clip(double ox, double oz, double dx, double dz, WorkRectangle rect) {
        Clip clip = new Clip();
        // Slab intersection, with X first and then Z, both narrowing the same Clip; the result
        // describes an unbounded line, so t0 may be negative.
        if (slab(ox, dx, rect.minX, rect.maxX, clip) && slab(oz, dz, rect.minZ, rect.maxZ, clip)) {
            if (clip.t0 > clip.t1) {
                return null;
            }
            return clip;
        }
        return null;
    }

    private static boolean slab(double origin, double dir, double min, double max, Clip clip) {
        // A direction near zero means the line runs parallel to this slab: it is inside only if
        // the origin lies within [min, max], and the interval is left unchanged.
        if (Math.abs(dir) < 1.0E-8) {
            return origin >= min && origin <= max;
        }
        double inv = 1.0 / dir;
        double ta = (min - origin) * inv;
        double tb = (max - origin) * inv;
        // A negative direction makes the max bound come first along the line, so the two values
        // are ordered before narrowing.
        if (ta > tb) {
            double swap = ta;
            ta = tb;
            tb = swap;
        }
        clip.t0 = Math.max(clip.t0, ta);
        clip.t1 = Math.min(clip.t1, tb);
        return clip.t0 <= clip.t1;
    }
}
