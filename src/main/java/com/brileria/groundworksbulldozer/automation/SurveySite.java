/*
 * Chooses the cut and dump rectangles from survey flags near an origin. select filters red and
 * green flags separately by distance, and it builds rectangles only when exactly four of each
 * colour are in range. Otherwise it returns null rectangles with both counts, so the caller can
 * report how many flags were found.
 */
package com.brileria.groundworksbulldozer.automation;

import java.util.ArrayList;
import java.util.List;

/** Picks the cut and dump sites from exactly four red and four green flags within SEARCH_RADIUS. */
public final class SurveySite {
    public static final double SEARCH_RADIUS = 96.0;

    public record FlagMark(double x, double z, boolean green) {}

    public record Pair(WorkRectangle cut, WorkRectangle dump, int redCount, int greenCount) {}

    private SurveySite() {}

    public static Pair select(double originX, double originZ, List<FlagMark> flags) {
        List<FlagMark> red = nearby(originX, originZ, flags, false);
        List<FlagMark> green = nearby(originX, originZ, flags, true);
        if (red.size() != 4 || green.size() != 4) {
            // Any count other than four, such as three or five red flags in range, yields no
            // rectangles.
            return new Pair(null, null, red.size(), green.size());
        }
        // Corner coordinates are passed as parallel x and z arrays in the input list's order.
        WorkRectangle cut = WorkRectangle.fromFlagCenters(xs(red), zs(red));
        WorkRectangle dump = WorkRectangle.fromFlagCenters(xs(green), zs(green));
        return new Pair(cut, dump, 4, 4);
    }

    private static List<FlagMark> nearby(
            double originX, double originZ, List<FlagMark> flags, boolean green) {
        List<FlagMark> found = new ArrayList<>();
        for (FlagMark flag : flags) {
            if (flag.green != green) {
                continue;
            }
            double dx = flag.x - originX;
            double dz = flag.z - originZ;
            // Compares squared distances to skip a square root; flags exactly 96 blocks away count
            // as nearby.
            if (dx * dx + dz * dz <= SEARCH_RADIUS * SEARCH_RADIUS) {
                found.add(flag);
            }
        }
        return found;
    }

    private static double[] xs(List<FlagMark> flags) {
        double[] values = new double[flags.size()];
        for (int i = 0; i < flags.size(); i++) {
            values[i] = flags.get(i).x;
        }
        return values;
    }

    private static double[] zs(List<FlagMark> flags) {
        double[] values = new double[flags.size()];
        for (int i = 0; i < flags.size(); i++) {
            values[i] = flags.get(i).z;
        }
        return values;
    }
}
