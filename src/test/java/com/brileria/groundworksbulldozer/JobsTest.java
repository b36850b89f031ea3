/*
 * Runs whole jobs through the same entry points the game uses. The mod and client start once; each
 * test then builds a fresh example world and player, issues /bulldozer commands through the
 * dispatcher, sets the player's movement inputs or a virtual SDL gamepad, and advances the world
 * by ticks. run turns a syntax error into a single "SYNTAX: " line and otherwise returns the
 * messages the command sent, so a refused command shows up as a reply starting "FAIL: ". Most
 * checks reach the machine through ridden(), so a spawn or remount changes which bulldozer the
 * later commands act on.
 */
package com.brileria.groundworksbulldozer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brileria.groundworksbulldozer.automation.AutoDrive;
import com.brileria.groundworksbulldozer.automation.AutoGradePlan;
import com.brileria.groundworksbulldozer.automation.WorkRectangle;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;
import com.brileria.groundworksbulldozer.entity.HeavyBulldozerEntity;
import com.brileria.groundworksbulldozer.entity.SurveyFlagEntity;
import com.brileria.groundworksbulldozer.fleet.BulldozerFleetManager;
import com.brileria.groundworksbulldozer.fleet.FleetRole;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import com.brileria.groundworksbulldozer.client.input.GamepadController;
import com.brileria.groundworksbulldozer.client.model.HeavyBulldozerModel;
import com.brileria.groundworksbulldozer.client.render.HeavyBulldozerRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import example.GroundworksExample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLJoystick;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test a job, started the way the game starts it: the mod's start class, the dispatcher, the ticks. */
class JobsTest {
    /**
     * Rebuilt by world() before every test, so no blocks, entities or ridden vehicle carry over
     * between tests.
     */
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeAll
    static void start() {
        GroundworksBulldozerMod.init();
        com.brileria.groundworksbulldozer.client.GroundworksBulldozerClient.init();
    }

    @BeforeEach
    void world() {
        // Fleet state is reached statically rather than through the level, so it would outlive the
        // fresh world; clearing it first keeps a master from an earlier test from answering
        // "/bulldozer slave" here.
        BulldozerFleetManager.clearAll();
        level = new ServerLevel();
        // The tests rely on this world's layout: a step the dozer climbs to y 65 ahead of the
        // start, an oak tree whose log stands at (0, 66, -12), and dirt at y 63 under the cut
        // site.
        GroundworksExample.buildWorld(level);
        player = new ServerPlayer(level);
        // Block centre on the ground at y 64; the gamepad test measures travel from this (0.5,
        // 0.5) point.
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        // The client's player is the same object, so client-side code run by the tests acts for
        // the player who rides the dozers.
        net.minecraft.client.Minecraft.getInstance().player = player;
    }

    /**
     * A fresh source per call, so the returned list holds only this command's replies; a
     * CommandSyntaxException (unknown word, argument out of range) becomes a single "SYNTAX: "
     * line instead of failing the test.
     */
    private List<String> run(String command) {
        CommandSourceStack source = CommandSourceStack.of(player);
        try {
            Commands.dispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            return List.of("SYNTAX: " + e.getMessage());
        }
        return source.messages();
    }

    /**
     * Null when the player rides nothing; the cast throws if the vehicle is not a bulldozer.
     */
    private GroundworksBulldozerEntity ridden() {
        return (GroundworksBulldozerEntity) player.getVehicle();
    }

    private List<GroundworksBulldozerEntity> dozers() {
        // Only bulldozers inside x and z -100..100 and y 0..200 are counted, which covers
        // everything these tests spawn.
        return level.getEntitiesOfClass(GroundworksBulldozerEntity.class, new AABB(-100, 0, -100, 100, 200, 100));
    }

    @Test
    void spawnBoardsStandardAndHeavy() {
        // Spawning also seats the player, which is why ridden() returns the new machine right
        // away.
        assertTrue(run("/bulldozer spawn").get(0).contains("Spawned"));
        assertEquals(GroundworksBulldozerMod.BULLDOZER, ridden().getType());
        run("/bulldozer spawn heavy");
        assertTrue(ridden() instanceof HeavyBulldozerEntity);
        // The player moved onto the heavy machine, yet the first one stays in the world.
        assertEquals(2, dozers().size());
    }

    @Test
    void bladeSetsHeightRefusesRangeAndMissingDozer() {
        // With no ridden bulldozer the command parses but is refused in a reply, not as a syntax
        // error.
        assertTrue(run("/bulldozer blade 0.5").get(0).startsWith("FAIL: "));
        run("/bulldozer spawn");
        run("/bulldozer blade 0.5");
        assertEquals(0.5F, ridden().getBladeHeight(), 1e-6);
        // 3 lies outside the argument's range, so the dispatcher rejects it before the command
        // runs and the height stays 0.5.
        assertTrue(run("/bulldozer blade 3").get(0).startsWith("SYNTAX: "));
        assertEquals(0.5F, ridden().getBladeHeight(), 1e-6);
    }

    @Test
    void infoReportsAndClearEmpties() {
        run("/bulldozer spawn");
        // Starting from zero means any load seen afterwards came from this test's cut.
        ridden().setCarriedUnits(0);
        assertTrue(run("/bulldozer info").get(0).contains("Blade Height"));
        driveCutting(ridden());
        assertTrue(ridden().getCarriedUnits() > 0);
        run("/bulldozer clear");
        assertEquals(0, ridden().getCarriedUnits());
    }

    /** Lowers the blade and drives forward with the keys. */
    private void driveCutting(GroundworksBulldozerEntity dozer) {
        // A negative height puts the blade below the tracks so it digs; zza 1.0 is the forward
        // key, and it is reset afterwards so later ticks do not keep driving.
        dozer.setBladeHeight(-0.3F);
        player.zza = 1.0F;
        GroundworksExample.tick(level, 40);
        player.zza = 0.0F;
    }

    @Test
    void drivingByKeysMovesAndClimbsTheStep() {
        run("/bulldozer spawn");
        GroundworksBulldozerEntity dozer = ridden();
        // Five idle ticks let the machine settle before its starting z is taken.
        GroundworksExample.tick(level, 5);
        double z = dozer.getZ();
        player.zza = 1.0F;
        // Stops once the dozer reaches z 14.5 or after 200 ticks, whichever comes first.
        for (int i = 0; i < 200 && dozer.getZ() < 14.5; i++) GroundworksExample.tick(level, 1);
        assertTrue(dozer.getZ() > z + 5, "drove forward");
        // Resting at exactly 65.0 means it ended up on top of the one-block step rather than stuck
        // against it.
        assertEquals(65.0, dozer.getY(), 1e-6, "climbed onto the step");
        assertTrue(dozer.isEngineRunning());
        assertFalse(level.sounds().isEmpty());
        assertFalse(level.particles().isEmpty());
    }

    @Test
    void drivingByTheVirtualGamepad() {
        run("/bulldozer spawn");
        GroundworksBulldozerEntity dozer = ridden();
        long pad = GroundworksExample.attachVirtualGamepad();
        // In SDL's convention negative Y on the left stick is pushed forward, so MIN_VALUE is full
        // throttle and MAX_VALUE on X is full right.
        SDLJoystick.SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY, Short.MIN_VALUE);
        SDLJoystick.SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTX, Short.MAX_VALUE);
        GroundworksExample.tick(level, 20);
        // Unplugged before the checks, so the last part sees the machine with no input at all.
        detach(pad);
        assertTrue(Math.hypot(dozer.getX() - 0.5, dozer.getZ() - 0.5) > 1.0, "stick forward drives");
        assertTrue(dozer.getYRot() != 0.0F, "stick sideways steers");
        // Ten ticks with no pad are enough for the tracks to brake to a stop.
        GroundworksExample.tick(level, 10);
        assertEquals(0.0F, dozer.getTrackLeftSpeed(), 1e-3, "unplugged pad stops the bulldozer");
    }

    @Test
    void gamepadAxesHaveADeadzoneAndACurve() {
        long pad = GroundworksExample.attachVirtualGamepad();
        // Raw values are fractions of full scale: 0.1 on X, 0.56 on Y and 0.12 on the trigger; the
        // trigger is scaled by 32768 rather than 32767.
        SDLJoystick.SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTX, (short) (0.1 * 32767));
        SDLJoystick.SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY, (short) (0.56 * 32767));
        SDLJoystick.SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_RIGHT_TRIGGER, (short) (0.12 * 32768));
        assertTrue(GamepadController.poll());
        // The expected outputs show the shaping: 0.1 reads as 0, 0.56 comes out as 0.375 and a
        // 0.12 trigger as about 0.5.
        assertEquals(0.0F, GamepadController.getAxis(SDLGamepad.SDL_GAMEPAD_AXIS_LEFTX), "inside the deadzone");
        assertEquals(0.375F, GamepadController.getAxis(SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY), 1e-3);
        assertEquals(0.5F, GamepadController.getTrigger(SDLGamepad.SDL_GAMEPAD_AXIS_RIGHT_TRIGGER), 1e-2);
        assertEquals(0.0F, GamepadController.getTrigger(SDLGamepad.SDL_GAMEPAD_AXIS_LEFT_TRIGGER), "at rest");
        detach(pad);
        // poll reports false once no pad is attached, and the axes then read zero.
        assertFalse(GamepadController.poll(), "unplugged");
        assertEquals(0.0F, GamepadController.getAxis(SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY));
    }

    /**
     * The joystick id is read while the handle is still open, because the virtual device is
     * detached by id after the handle is closed.
     */
    private static void detach(long pad) {
        int id = SDLJoystick.SDL_GetJoystickID(pad);
        SDLJoystick.SDL_CloseJoystick(pad);
        SDLJoystick.SDL_DetachVirtualJoystick(id);
    }

    @Test
    void surveyFlagsPlantRefuseCollectAndSave() {
        // Two flags in the stack; the first use plants one and leaves one, and the second use on
        // the same spot is refused.
        ItemStack red = new ItemStack(GroundworksBulldozerMod.SURVEY_FLAG_RED, 2);
        BlockPos ground = new BlockPos(3, 63, 3);
        UseOnContext use = new UseOnContext(level, player, InteractionHand.MAIN_HAND, red, ground, Direction.UP);
        assertNotEquals(InteractionResult.FAIL, red.getItem().useOn(use));
        assertEquals(1, red.getCount());
        assertEquals(InteractionResult.FAIL, red.getItem().useOn(use));
        // The planted flag is looked up in a small box around the block it was planted on.
        SurveyFlagEntity flag = level.getEntitiesOfClass(SurveyFlagEntity.class, new AABB(2, 63, 2, 5, 67, 5)).get(0);
        Map<String, Object> saved = new HashMap<>();
        // Saves into a plain map and loads into a freshly created entity, so the comparison covers
        // only what the save writes.
        flag.saveWithoutId(new ValueOutput(saved));
        SurveyFlagEntity loaded = GroundworksBulldozerMod.SURVEY_FLAG.create(level, EntitySpawnReason.COMMAND);
        loaded.load(new ValueInput(saved));
        assertEquals(flag.isGreen(), loaded.isGreen());
        assertEquals(flag.position().toString(), loaded.position().toString());
        // Sneaking while interacting picks the flag up: it is removed and leaves exactly one drop.
        player.setShiftKeyDown(true);
        flag.interact(player, InteractionHand.MAIN_HAND, flag.position());
        assertTrue(flag.isRemoved());
        assertEquals(1, level.drops().size());
    }

    @Test
    void bulldozerSavesAndLoads() {
        run("/bulldozer spawn");
        GroundworksBulldozerEntity dozer = ridden();
        run("/bulldozer blade 0.8");
        // Makes the dozer a master, so the save is checked to keep its fleet role as well as its
        // blade height and UUID.
        run("/bulldozer master");
        Map<String, Object> saved = new HashMap<>();
        dozer.saveWithoutId(new ValueOutput(saved));
        GroundworksBulldozerEntity loaded = GroundworksBulldozerMod.BULLDOZER.create(level, EntitySpawnReason.COMMAND);
        loaded.load(new ValueInput(saved));
        assertEquals(0.8F, loaded.getBladeHeight(), 1e-6);
        assertEquals(FleetRole.MASTER, loaded.getFleetRole());
        assertEquals(dozer.getUUID(), loaded.getUUID());
    }

    /**
     * lastReply is the reply to the last command given to the slave, or empty when none was given.
     */
    private record Fleet(GroundworksBulldozerEntity master, GroundworksBulldozerEntity slave, List<String> lastReply) {}

    /** A master and a second bulldozer beside it, given the commands while ridden; the player then rides the master. */
    private Fleet fleet(String... slaveCommands) {
        run("/bulldozer spawn");
        GroundworksBulldozerEntity master = ridden();
        run("/bulldozer master");
        player.stopRiding();
        run("/bulldozer spawn");
        GroundworksBulldozerEntity slave = ridden();
        // Eight blocks to the side so the two machines do not run into each other.
        slave.snapTo(master.getX() + 8, master.getY(), master.getZ(), 0.0F, 0.0F);
        List<String> reply = List.of();
        for (String command : slaveCommands) reply = run(command);
        player.stopRiding();
        player.startRiding(master);
        return new Fleet(master, slave, reply);
    }

    @Test
    void fleetSlaveRepeatsMasterAfterDelayMirrored() {
        // With the argument 1, the slave still shows zero track speed after 10 ticks but has
        // turned after 40.
        Fleet fleet = fleet("/bulldozer slave mirror 1");
        GroundworksBulldozerEntity master = fleet.master(), slave = fleet.slave();
        assertTrue(fleet.lastReply().get(0).contains("SLAVE"));
        player.zza = 1.0F;
        // Steering to one side; the master's yaw grows, and the mirrored slave's must shrink.
        player.xxa = -1.0F;
        GroundworksExample.tick(level, 10);
        assertEquals(0.0F, slave.getTrackLeftSpeed(), 1e-6, "still buffering");
        GroundworksExample.tick(level, 30);
        assertTrue(slave.getYRot() < 0 && master.getYRot() > 0, "slave turns the other way");
        assertTrue(run("/bulldozer fleet").get(0).contains("Master"));
        run("/bulldozer fleet clear");
        // Clearing the fleet leaves no active master.
        assertTrue(BulldozerFleetManager.getActiveMasters().isEmpty());
    }

    @Test
    void modeAndDelayChangeTheReplayAndUnlinkEndsIt() {
        // Commands run on the slave in order; only the reply to the last one, "auto 1", is kept,
        // and it is refused because the machine is a slave.
        Fleet fleet = fleet("/bulldozer slave mirror 2", "/bulldozer mode direct", "/bulldozer delay 0", "/bulldozer auto 1");
        GroundworksBulldozerEntity master = fleet.master(), slave = fleet.slave();
        assertTrue(fleet.lastReply().get(0).contains("SLAVE"), "a slave cannot auto-grade");
        player.zza = 1.0F;
        player.xxa = -1.0F;
        GroundworksExample.tick(level, 5);
        // In direct mode with no delay the slave turns the same way as the master within five
        // ticks.
        assertTrue(slave.getYRot() > 0 && master.getYRot() > 0, "turns the same way with no delay");
        player.stopRiding();
        // unlink acts on the ridden machine, so the player has to ride the slave first.
        player.startRiding(slave);
        run("/bulldozer unlink");
        assertEquals(FleetRole.NONE, slave.getFleetRole());
    }

    @Test
    void commandsRefuseBadInputAndMissingBulldozerOrRole() {
        // The unknown word fails to parse, while info and remove parse but are refused because
        // nothing is ridden.
        assertTrue(run("/bulldozer nonsense").get(0).startsWith("SYNTAX: "));
        assertTrue(run("/bulldozer info").get(0).startsWith("FAIL: "));
        assertTrue(run("/bulldozer remove").get(0).startsWith("FAIL: "));
        run("/bulldozer spawn");
        // The world holds no master because world() cleared the fleet and this dozer was never
        // promoted.
        assertTrue(run("/bulldozer slave").get(0).contains("No active Master"));
        assertTrue(run("/bulldozer delay 2").get(0).contains("not a SLAVE"));
        // 301 and 33 lie past the argument ranges and fail to parse; 2 parses but is refused since
        // the dozer has no slave role.
        assertTrue(run("/bulldozer delay 301").get(0).startsWith("SYNTAX: "));
        assertTrue(run("/bulldozer auto 33").get(0).startsWith("SYNTAX: "));
    }

    @Test
    void removeAndRescue() {
        run("/bulldozer spawn");
        run("/bulldozer spawn heavy");
        run("/bulldozer spawn");
        // Only the ridden machine, the last spawned, is removed; the tick lets the removal take
        // effect before counting.
        run("/bulldozer remove");
        GroundworksExample.tick(level, 1);
        assertEquals(2, dozers().size(), "the ridden one removed");
        player.startRiding(dozers().get(0));
        // rescue leaves the player riding nothing.
        run("/bulldozer rescue");
        assertNull(player.getVehicle());
        run("/bulldozer remove all");
        GroundworksExample.tick(level, 1);
        assertTrue(dozers().isEmpty());
    }

    @Test
    void autoGradeNeedsFlagsRunsUntilDoneAndStops() {
        run("/bulldozer spawn");
        // Refused while no flags mark the sites.
        assertTrue(run("/bulldozer auto 1").get(0).startsWith("FAIL: "));
        // Red flags at x 8 and 14, z 4 and 10 mark the cut; green ones at z -20 and -14 mark the
        // dump, both rectangles 6 blocks square.
        for (int x : new int[] {8, 14}) {
            for (int z : new int[] {4, 10}) plant(GroundworksBulldozerMod.SURVEY_FLAG_RED, x, z);
            for (int z : new int[] {-20, -14}) plant(GroundworksBulldozerMod.SURVEY_FLAG_GREEN, x, z);
        }
        List<String> started = run("/bulldozer auto 1");
        assertFalse(started.get(0).startsWith("FAIL: "), started.toString());
        // Runs until the machine reports it is done, with 3000 ticks as the limit.
        for (int i = 0; i < 3000 && ridden().isAutoWorking(); i++) GroundworksExample.tick(level, 1);
        assertFalse(ridden().isAutoWorking(), "plan done");
        assertTrue(ridden().getZ() < -8, "ended at the fill site");
        // (11, 63, 7) lies in the middle of the cut rectangle, so it turning to air shows the
        // ground there was lowered.
        assertTrue(level.getBlockState(new BlockPos(11, 63, 7)).isAir(), "cut site lowered");
        run("/bulldozer auto 1");
        GroundworksExample.tick(level, 20);
        run("/bulldozer auto stop");
        assertFalse(ridden().isAutoWorking());
        // Stopping again, with nothing running, is refused.
        assertTrue(run("/bulldozer auto stop").get(0).startsWith("FAIL: "));

        // The same two rectangles as the flags above, with one lift and the values 3.2 and 2.6
        // that RulesTest also uses.
        AutoGradePlan plan = AutoGradePlan.plan(WorkRectangle.fromFlagCenters(new double[] {8, 14}, new double[] {4, 10}),
                WorkRectangle.fromFlagCenters(new double[] {8, 14}, new double[] {-20, -14}), 1, 3.2, 2.6);
        AutoGradePlan.Leg approach = plan.legs.get(0), cut = plan.legs.get(1);
        AutoDrive drive = new AutoDrive(plan);
        // Faces along the line from the approach point to the start of the cut.
        float yaw = AutoDrive.yawToward(cut.x() - approach.x(), cut.z() - approach.z());
        float lift = 0.0F;
        // Position and yaw never change across the 60 ticks, so the cut makes no headway and the
        // returned lift settles at the recovery speed.
        for (int i = 0; i < 60; i++) lift = drive.tick(approach.x(), approach.z(), yaw, cut.bladeHeight(), 0, 1000).bladeLift();
        assertEquals(AutoDrive.RECOVERY_LIFT_SPEED, lift, "a stalled cut keeps raising its blade");
    }

    /**
     * A fresh one-flag stack each time, planted on the top face of the block at y 63.
     */
    private void plant(net.minecraft.world.item.Item flag, int x, int z) {
        ItemStack stack = new ItemStack(flag, 1);
        stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, new BlockPos(x, 63, z), Direction.UP));
    }

    @Test
    void bladeCutsCarriesAndSpreads() {
        run("/bulldozer spawn");
        GroundworksBulldozerEntity dozer = ridden();
        driveCutting(dozer);
        int carried = dozer.getCarriedUnits();
        assertTrue(carried > 0, "cut and carried");
        // Raising the blade above the ground and driving on lets the carried load drop out as
        // spoil.
        dozer.setBladeHeight(0.8F);
        player.zza = 1.0F;
        GroundworksExample.tick(level, 30);
        assertTrue(dozer.getCarriedUnits() < carried, "spread as spoil");
    }

    @Test
    void treeStrainsThenFallsAndItsLogsArePushed() {
        run("/bulldozer spawn");
        GroundworksBulldozerEntity dozer = ridden();
        // With yaw 180 the tracks' forward vector (-sin yaw, cos yaw) is (0, -1), so the dozer
        // heads toward negative z and the tree.
        dozer.snapTo(0.5, 64.0, -3.0, 180.0F, 0.0F);
        player.zza = 1.0F;
        // Drives until the tree first shows strain, for at most 100 ticks.
        for (int i = 0; i < 100 && dozer.getTreePushStrain() == 0.0F; i++) GroundworksExample.tick(level, 1);
        // At that first moment the trunk log must still stand, so the push builds up before the
        // tree goes over.
        assertTrue(dozer.isPushing() && level.getBlockState(new BlockPos(0, 66, -12)).is(Blocks.OAK_LOG), "strains first");
        GroundworksExample.tick(level, 20);
        assertFalse(level.getBlockState(new BlockPos(0, 66, -12)).is(Blocks.OAK_LOG), "tree no longer stands");
        // A log lying at y 64 further along negative z shows the tree fell in the push direction.
        assertTrue(level.getBlockState(new BlockPos(0, 64, -15)).is(Blocks.OAK_LOG), "laid along the push");
        GroundworksExample.tick(level, 40);
        boolean pushed = false;
        // Any log between z -24 and -18 counts as pushed on after the fall.
        for (int z = -24; z <= -18; z++) pushed |= level.getBlockState(new BlockPos(0, 64, z)).is(Blocks.OAK_LOG);
        assertTrue(pushed, "a fallen log pushed on");
    }

    @Test
    void heavyRipperBreaksStoneAndWorkLightsFollow() {
        run("/bulldozer spawn heavy");
        HeavyBulldozerEntity dozer = (HeavyBulldozerEntity) ridden();
        // Half throttle; the scan below looks in a box around the start for the light blocks the
        // lamps place ahead of the machine.
        player.zza = 0.5F;
        GroundworksExample.tick(level, 10);
        boolean lit = false;
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 24; z++)
                for (int y = 63; y <= 68; y++)
                    lit |= level.getBlockState(new BlockPos(x, y, z)).is(Blocks.LIGHT);
        assertTrue(lit, "work lights placed");
        // A blade this low engages the ripper, and after 20 ticks its lift must be above 0.35.
        dozer.setBladeHeight(-0.8F);
        GroundworksExample.tick(level, 20);
        assertTrue(dozer.getRipperLift() > 0.35F);
    }

    @Test
    void renderersDrawBothBulldozersAndAFlag() {
        run("/bulldozer spawn");
        run("/bulldozer spawn heavy");
        plant(GroundworksBulldozerMod.SURVEY_FLAG_GREEN, 3, 3);
        GroundworksExample.tick(level, 2);
        StringBuilder all = new StringBuilder();
        // Every entity's render submissions are joined into one string and searched for textures
        // and render types.
        for (Entity e : level.getAllEntities()) all.append(rendered(e));
        String drawn = all.toString();
        assertTrue(drawn.contains("bulldozer.png") && drawn.contains("heavy_bulldozer.png"), drawn);
        assertTrue(drawn.contains("eyes"), "lights drawn while the engine runs");
        assertTrue(drawn.contains("geometry entity_cutout"), "flag drawn");

        HeavyBulldozerModel model = new HeavyBulldozerModel(HeavyBulldozerModel.createBodyLayer().bakeRoot());
        HeavyBulldozerRenderState state = new HeavyBulldozerRenderState();
        List<Vector3f> centres = new ArrayList<>();
        // The same reflector is posed at two spin values; the centres must match, so it turns
        // about its own centre.
        for (float spin : new float[] {0.0F, 1.5F}) {
            state.beaconSpin = spin;
            model.setupAnim(state);
            PoseStack pose = new PoseStack();
            model.beaconReflector().translateAndRotate(pose);
            ModelPart.Cube box = model.beaconReflector().cubes().get(0);
            // Cube bounds are in model pixels; the sum of min and max divided by 32 is their
            // midpoint divided by 16, the box centre in blocks.
            centres.add(pose.last().pose().transformPosition((box.minX + box.maxX) / 32.0F,
                    (box.minY + box.maxY) / 32.0F, (box.minZ + box.maxZ) / 32.0F, new Vector3f()));
        }
        assertTrue(centres.get(0).distance(centres.get(1)) < 1e-4, "the beacon spins in place");
    }

    @Test
    void spoilBandsFollowTheLoad() {
        run("/bulldozer spawn");
        GroundworksBulldozerEntity dozer = ridden();
        // The load band texture appears only while the blade carries material and disappears once
        // clear empties it.
        assertFalse(rendered(dozer).contains("dirt.png"));
        driveCutting(dozer);
        assertTrue(rendered(dozer).contains("dirt.png"));
        run("/bulldozer clear");
        assertFalse(rendered(dozer).contains("dirt.png"));
    }

    /**
     * Renders at partial tick 0.0 into a fresh collector and returns the submissions as text for
     * substring checks.
     */
    private static String rendered(Entity entity) {
        net.minecraft.client.renderer.SubmitNodeCollector collector = new net.minecraft.client.renderer.SubmitNodeCollector();
        net.minecraft.client.renderer.entity.EntityRenderers.render(entity, 0.0F, collector);
        return collector.submissions().toString();
    }
}
