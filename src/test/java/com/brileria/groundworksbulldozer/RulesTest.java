/*
 * Checks the pure rules beneath the jobs, each called directly with chosen numbers: how far the
 * tracks lift over a lip, when the grade datum is kept, how grading ramps and how deep a downhill
 * bite goes, how a load is split and summed, where spoil lands, which flags form a survey site and
 * how an auto-grade plan is laid out. Only the spoil test builds a world, reaching terrain through
 * GroundworksBulldozerAdapter.
 */
package com.brileria.groundworksbulldozer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brileria.groundworks.api.material.GranularMaterial;
import com.brileria.groundworks.api.material.GranularMaterialRegistry;
import com.brileria.groundworksbulldozer.automation.AutoGradePlan;
import com.brileria.groundworksbulldozer.automation.SurveySite;
import com.brileria.groundworksbulldozer.automation.SurveySite.FlagMark;
import com.brileria.groundworksbulldozer.automation.WorkRectangle;
import com.brileria.groundworksbulldozer.blade.MaterialComposition;
import com.brileria.groundworksbulldozer.blade.SpoilPad;
import com.brileria.groundworksbulldozer.integration.groundworks.GroundworksBulldozerAdapter;
import com.brileria.groundworksbulldozer.vehicle.DownhillBite;
import com.brileria.groundworksbulldozer.vehicle.GradeDatum;
import com.brileria.groundworksbulldozer.vehicle.GradePass;
import com.brileria.groundworksbulldozer.vehicle.TrackLipClearance;

import example.GroundworksExample;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: climbing, grading, load sharing, spoil, flags and plans. */
class RulesTest {

    @Test
    void trackLipClimbsUpToOneBlockOnly() {
        // A half-block lip asks for a 0.55 rise, a little more than the lip; a 0.98 lip is capped
        // at 1.0.
        assertEquals(0.55, TrackLipClearance.riseToClear(64.0, 64.5), 1e-9);
        assertEquals(1.0, TrackLipClearance.riseToClear(64.0, 64.98), 1e-9, "capped at one block");
        // 1.5 blocks counts as a wall and a 0.01 rise as nothing, and both give 0; a NaN ground
        // height also gives 0.
        assertEquals(0.0, TrackLipClearance.riseToClear(64.0, 65.5), "a wall is not a lip");
        assertEquals(0.0, TrackLipClearance.riseToClear(64.0, 64.01), "negligible rise");
        assertEquals(0.0, TrackLipClearance.riseToClear(Double.NaN, 64.5));
        // Passes only with the lower height first; the same pair swapped is refused.
        assertTrue(TrackLipClearance.isDriveableCut(63.0, 64.0));
        assertTrue(!TrackLipClearance.isDriveableCut(64.0, 63.0), "swapped heights");
    }

    @Test
    void gradeDatumIsKeptUntilStaleRaisedOrUndercut() {
        // The second argument is the vehicle and the third the ground in the messages; with a
        // blade at -0.5 and the vehicle 0.5 up, the datum 64.0 is kept.
        assertEquals(64.0, GradeDatum.hold(64.0, 64.5, 64.0, -0.5F), 1e-9);
        // Each case below returns a new height: a vehicle up at 65.1, a raised blade, a vehicle or
        // ground below the slot.
        assertEquals(65.1, GradeDatum.hold(64.0, 65.1, 64.0, -0.5F), 1e-9, "vehicle rose too far");
        assertEquals(64.5, GradeDatum.hold(64.0, 64.5, 64.0, 0.5F), 1e-9, "blade raised");
        assertEquals(63.2, GradeDatum.hold(64.0, 63.2, 64.0, -0.5F), 1e-9, "vehicle below the slot");
        assertEquals(63.5, GradeDatum.hold(64.0, 63.5, 62.7, -0.5F), 1e-9, "ground below the slot");
        // Near the datum the edge is the datum plus the blade height, 64.0 - 0.5; far below it,
        // the vehicle's 62.5 - 0.5 is used.
        assertEquals(63.5, GradeDatum.edgeY(64.0, 64.4, -0.5F), 1e-9);
        assertEquals(62.0, GradeDatum.edgeY(64.0, 62.5, -0.5F), 1e-9, "far below the datum uses the vehicle");
    }

    @Test
    void gradePassRampsGentlyAndDownhillBiteIsCapped() {
        // A -0.5 blade stretches the 3.0 ramp to 5.0, and a zero blade leaves it at 3.0.
        assertEquals(5.0, GradePass.gentleRampLength(3.0, 1.4, -0.5F), 1e-9);
        assertEquals(3.0, GradePass.gentleRampLength(3.0, 1.4, 0.0F), 1e-9);
        assertEquals(0.5, GradePass.bladeProgress(1.0, 1.0, 4.0), 1e-9);
        // The blended elevation comes out 0.125 below the 64.0 start at progress 0.5.
        assertEquals(63.875, GradePass.elevation(64.0, GradePass.remainingHeight(-0.5F, 0.5), 0.5), 1e-6);
        assertEquals(0.342, DownhillBite.poseDepth(20.0F, 2.0, -0.3F, -0.6F), 1e-3);
        // A 40 degree pose is capped at MAX_UNDER_BODY; 3 degrees is too flat and gives no extra
        // depth.
        assertEquals(DownhillBite.MAX_UNDER_BODY, DownhillBite.poseDepth(40.0F, 2.0, -0.6F, -0.6F), 1e-9);
        assertEquals(0.0, DownhillBite.poseDepth(3.0F, 2.0, -0.6F, -0.6F), "too flat to bite");
        assertEquals(0.0, DownhillBite.extraDepth(20.0F, 2.0, -0.3F, -0.6F, 64.0, 62.0), "not seated");
        assertEquals(0.4, DownhillBite.edgeDrop(63.5, 64.0, 20.0F, 2.0, -0.6F), 1e-3);
        // A chassis 0.2 above the ground stays at 64.0 because the blade slot holds it; 0.1 above,
        // it drops to 63.9.
        assertEquals(64.0, DownhillBite.heldChassis(64.0, 63.8), 1e-9, "a blade slot holds the chassis");
        assertEquals(63.9, DownhillBite.heldChassis(64.0, 63.9), 1e-9);
    }

    @Test
    void materialShareKeepsEveryUnit() {
        // Eight units in all; take(4) gives (3, 1) and leaves (2, 2), so no unit is lost or
        // doubled in the split.
        MaterialComposition load = new MaterialComposition(5, 3, 0);
        MaterialComposition share = load.take(4);
        assertEquals(new MaterialComposition(3, 1, 0, 0), share);
        assertEquals(new MaterialComposition(2, 2, 0, 0), load.minus(share));
        // Asking for more than the load holds returns the very same instance, and asking for 0
        // returns EMPTY.
        assertSame(load, load.take(100));
        assertEquals(MaterialComposition.EMPTY, load.take(0));
        // Subtracting a larger load clamps each count at zero instead of going negative.
        assertEquals(new MaterialComposition(0, 0, 0, 0), share.minus(load), "clamped at zero");
        // An unregistered material is counted as dirt, and equal dirt and sand counts make dirt
        // the dominant one.
        assertEquals(7, MaterialComposition.EMPTY.plus(new GranularMaterial(9, "clay"), 7).dirt(), "unknown counts as dirt");
        assertEquals(GranularMaterialRegistry.DIRT, new MaterialComposition(2, 2, 0, 0).dominant(), "ties favour dirt");
        assertEquals(GranularMaterial.EMPTY, MaterialComposition.EMPTY.dominant());
        // Adding to a count already at Integer.MAX_VALUE throws rather than wrapping around.
        assertThrows(IllegalArgumentException.class, () -> new MaterialComposition(Integer.MAX_VALUE, 0, 0).plus(load));
    }

    @Test
    void spoilOverflowsOneCellUpAndNeverTopsASpire() {
        ServerLevel level = new ServerLevel();
        GroundworksExample.buildWorld(level);
        GroundworksBulldozerAdapter terrain = GroundworksBulldozerAdapter.of(level);
        Set<BlockPos> affected = new HashSet<>();
        // 1200 sand asked for at ground level; 1024 land in the grounded cell and the one above,
        // and the rest is not placed.
        int placed = SpoilPad.depositCapped(terrain, new BlockPos(5, 63, 5), GranularMaterialRegistry.SAND, 1200, affected);
        assertEquals(1024, placed, "the grounded cell and the one above, no further");
        assertEquals(Set.of(new BlockPos(5, 64, 5), new BlockPos(5, 65, 5)), affected);
        // Four dirt blocks stacked from y 64 to 67 form a spire, which takes no spoil at all.
        for (int y = 64; y <= 67; y++) level.setBlockAndUpdate(new BlockPos(8, y, 8), Blocks.DIRT.defaultBlockState());
        assertTrue(SpoilPad.isSpire(terrain, new BlockPos(8, 64, 8)));
        assertEquals(0, SpoilPad.depositCapped(terrain, new BlockPos(8, 64, 8), GranularMaterialRegistry.DIRT, 100, null));
        // EMPTY material places nothing.
        assertEquals(0, SpoilPad.depositCapped(terrain, new BlockPos(2, 63, 2), GranularMaterial.EMPTY, 100, null));
        // Spread across the x and z directions, all 3000 units find room.
        assertEquals(3000, SpoilPad.spread(terrain, new net.minecraft.world.phys.Vec3(-5.0, 64.0, -5.0),
                new net.minecraft.world.phys.Vec3(1, 0, 0), new net.minecraft.world.phys.Vec3(0, 0, 1), GranularMaterialRegistry.DIRT, 3000));
    }

    @Test
    void surveySiteNeedsFourOfEachColourInRange() {
        List<FlagMark> flags = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Red flags at the corners of a 6 by 6 square at the origin; the flags marked true sit
            // 20 further along z and form the dump.
            flags.add(new FlagMark(i % 2 * 6, i / 2 * 6, false));
            flags.add(new FlagMark(i % 2 * 6, 20 + i / 2 * 6, true));
        }
        SurveySite.Pair pair = SurveySite.select(0, 0, flags);
        assertNotNull(pair.cut());
        // The dump's corners at z 20 and 26 give a span of 6 and a centre of 23.
        assertEquals(6.0, pair.dump().spanZ(), 1e-9);
        assertEquals(23.0, pair.dump().centerZ(), 1e-9);
        // A flag 200 blocks away is ignored, so the red count stays 4.
        flags.add(new FlagMark(200, 200, false));
        assertEquals(4, SurveySite.select(0, 0, flags).redCount(), "a far flag does not count");
        // A fifth red flag in range leaves no cut site, while both counts are still reported.
        flags.add(new FlagMark(1, 1, false));
        SurveySite.Pair five = SurveySite.select(0, 0, flags);
        assertNull(five.cut());
        assertEquals(5, five.redCount());
        assertEquals(4, five.greenCount());
    }

    @Test
    void autoGradePlanDeepensEachLiftAndRefusesBadSites() {
        WorkRectangle cut = WorkRectangle.fromFlagCenters(new double[] {8, 14}, new double[] {4, 10});
        WorkRectangle dump = WorkRectangle.fromFlagCenters(new double[] {8, 14}, new double[] {-20, -14});
        // Two lifts over rectangles 6 wide; the 3.2 and 2.6 also go into lanes.
        AutoGradePlan plan = AutoGradePlan.plan(cut, dump, 2, 3.2, 2.6);
        assertEquals(2, plan.lifts);
        assertEquals(AutoGradePlan.Phase.APPROACH, plan.legs.get(0).phase());
        // Only the first leg approaches, and the last leg is a dump because no return follows the
        // final pass.
        assertEquals(1, plan.legs.stream().filter(l -> l.phase() == AutoGradePlan.Phase.APPROACH).count());
        assertEquals(AutoGradePlan.Phase.DUMP, plan.legs.get(plan.legs.size() - 1).phase(), "no return after the last pass");
        // Even with the leading approach and no final return, there are four legs per lane per
        // lift.
        assertEquals(4 * plan.lanes * plan.lifts, plan.legs.size());
        // The first lift cuts with the blade at -0.2.
        assertEquals(-0.2F, plan.legs.stream().filter(l -> l.lift() == 1).findFirst().get().bladeHeight(), 1e-6);
        // A request for 40 is capped at MAX_CUT.
        assertEquals(AutoGradePlan.MAX_CUT, AutoGradePlan.cutBlade(40), 1e-6);
        // A dump on top of the cut is refused as too close, and zero lifts are refused too.
        assertThrows(IllegalArgumentException.class, () -> AutoGradePlan.plan(cut, cut, 1, 3.2, 2.6), "sites too close");
        assertThrows(IllegalArgumentException.class, () -> AutoGradePlan.plan(cut, dump, 0, 3.2, 2.6));
    }
}
