/*
 * Registers the /bulldozer command tree with Brigadier and handles each branch: spawning and
 * boarding machines, blade and carried-material edits, fleet master and slave linking, removal,
 * rider rescue and starting or stopping auto-grading. Most handlers first resolve a target through
 * getTargetBulldozer, which returns the machine the player rides or, failing that, the nearest one
 * in their line of sight within 8 blocks. Fleet handlers keep the role, mode, delay and master
 * fields stored on each entity in step with the registry in BulldozerFleetManager, so the order of
 * entity updates and manager calls matters. The auto branch collects nearby survey flags, picks a
 * site, builds an AutoGradePlan and hands it to the ridden machine. Handlers return 1 on success
 * and 0 on failure, except remove all, which returns the number of machines removed.
 */
package com.brileria.groundworksbulldozer.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.automation.AutoGradePlan;
import com.brileria.groundworksbulldozer.automation.SurveySite;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;
import com.brileria.groundworksbulldozer.entity.HeavyBulldozerEntity;
import com.brileria.groundworksbulldozer.entity.SurveyFlagEntity;
import com.brileria.groundworksbulldozer.fleet.BulldozerFleetManager;
import com.brileria.groundworksbulldozer.fleet.FleetMode;
import com.brileria.groundworksbulldozer.fleet.FleetRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Holds only static command wiring and handlers; register builds the tree once, and each handler
 * reads its target from the command source when it runs.
 */
public final class BulldozerCommand {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private BulldozerCommand() {
    }

    /**
     * Builds the whole tree in one dispatcher.register call. Brigadier checks each numeric
     * argument against the bounds given here, so handlers never see a blade height outside -0.6 to
     * 1.2, a delay outside 0 to 300 seconds, or a layer count outside 1 to
     * AutoGradePlan.MAX_LAYERS. A bare slave runs DIRECT with no delay, the same as slave direct,
     * and a bare fleet behaves like fleet list.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                literal("bulldozer")
                        .then(literal("spawn")
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    // getPlayerOrException makes spawn player-only; a console or
                                    // command block source fails here before any entity is
                                    // created.
                                    ServerPlayer player = source.getPlayerOrException();
                                    // create can return null, in which case nothing is spawned and
                                    // the command returns 0 without sending any message.
                                    GroundworksBulldozerEntity dozer = GroundworksBulldozerMod.BULLDOZER.create(source.getLevel(), EntitySpawnReason.COMMAND);
                                    if (dozer != null) {
                                        // Places the machine at the player's feet facing the
                                        // player's yaw, with pitch forced to zero so it starts
                                        // level.
                                        dozer.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
                                        // The entity is added to the level before the player
                                        // mounts it, so the player boards an entity the level is
                                        // already tracking.
                                        source.getLevel().addFreshEntity(dozer);
                                        player.startRiding(dozer);
                                        // Passing true also broadcasts the message to other
                                        // operators, not only to the sender.
                                        source.sendSuccess(() -> Component.literal("§a[Bulldozer] Spawned and boarded bulldozer."), true);
                                        return 1;
                                    }
                                    return 0;
                                })
                                .then(literal("heavy")
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            ServerPlayer player = source.getPlayerOrException();
                                            // Same steps as the plain spawn branch but with the
                                            // heavy entity type; only the type and the message
                                            // differ.
                                            HeavyBulldozerEntity dozer = GroundworksBulldozerMod.HEAVY_BULLDOZER.create(source.getLevel(), EntitySpawnReason.COMMAND);
                                            if (dozer != null) {
                                                dozer.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
                                                source.getLevel().addFreshEntity(dozer);
                                                player.startRiding(dozer);
                                                source.sendSuccess(() -> Component.literal("§a[Bulldozer] Spawned and boarded heavy triangular crawler bulldozer."), true);
                                                return 1;
                                            }
                                            return 0;
                                        })
                                )
                        )
                        .then(literal("blade")
                                .then(argument("height", FloatArgumentType.floatArg(-0.6F, 1.2F))
                                        .executes(ctx -> {
                                            // Already limited to -0.6..1.2 by the argument parser,
                                            // so no range check is needed here.
                                            float height = FloatArgumentType.getFloat(ctx, "height");
                                            CommandSourceStack source = ctx.getSource();
                                            GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
                                            if (dozer != null) {
                                                dozer.setBladeHeight(height);
                                                // Formatted with the default locale, unlike the
                                                // fleet messages that use Locale.ROOT, so the
                                                // decimal separator here can follow the server's
                                                // locale.
                                                source.sendSuccess(() -> Component.literal(String.format("§a[Bulldozer] Blade height set to %.2f m", height)), false);
                                                return 1;
                                            } else {
                                                source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
                                                return 0;
                                            }
                                        })
                                )
                        )
                        
                        // --- Fleet Master & Slave Commands ---
                        .then(literal("master")
                                .executes(ctx -> executeSetMaster(ctx.getSource()))
                        )
                        .then(literal("slave")
                                .executes(ctx -> executeSetSlave(ctx.getSource(), FleetMode.DIRECT, 0.0f))
                                .then(literal("direct")
                                        .executes(ctx -> executeSetSlave(ctx.getSource(), FleetMode.DIRECT, 0.0f))
                                        .then(argument("delaySeconds", FloatArgumentType.floatArg(0.0f, 300.0f))
                                                .executes(ctx -> executeSetSlave(
                                                        ctx.getSource(), 
                                                        FleetMode.DIRECT, 
                                                        FloatArgumentType.getFloat(ctx, "delaySeconds")
                                                ))
                                        )
                                )
                                .then(literal("mirror")
                                        .executes(ctx -> executeSetSlave(ctx.getSource(), FleetMode.MIRROR, 0.0f))
                                        .then(argument("delaySeconds", FloatArgumentType.floatArg(0.0f, 300.0f))
                                                .executes(ctx -> executeSetSlave(
                                                        ctx.getSource(), 
                                                        FleetMode.MIRROR, 
                                                        FloatArgumentType.getFloat(ctx, "delaySeconds")
                                                ))
                                        )
                                )
                        )
                        .then(literal("mode")
                                .then(literal("direct")
                                        .executes(ctx -> executeSetMode(ctx.getSource(), FleetMode.DIRECT))
                                )
                                .then(literal("mirror")
                                        .executes(ctx -> executeSetMode(ctx.getSource(), FleetMode.MIRROR))
                                )
                        )
                        .then(literal("delay")
                                .then(argument("seconds", FloatArgumentType.floatArg(0.0f, 300.0f))
                                        .executes(ctx -> executeSetDelay(ctx.getSource(), FloatArgumentType.getFloat(ctx, "seconds")))
                                )
                        )
                        .then(literal("unlink")
                                .executes(ctx -> executeUnlink(ctx.getSource()))
                        )
                        .then(literal("fleet")
                                .executes(ctx -> executeFleetInfo(ctx.getSource()))
                                .then(literal("list")
                                        .executes(ctx -> executeFleetInfo(ctx.getSource()))
                                )
                                .then(literal("clear")
                                        .executes(ctx -> executeClearFleets(ctx.getSource()))
                                )
                        )

                        .then(literal("info")
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
                                    if (dozer != null) {
                                        String fleetDetails;
                                        // The fleet line is chosen by role: a master shows how
                                        // many slaves the manager holds for its UUID, a slave
                                        // shows its mode and delay, and any other role prints
                                        // STANDALONE.
                                        if (dozer.getFleetRole() == FleetRole.MASTER) {
                                            fleetDetails = String.format("§6MASTER§r (Slaves: §b%d§r)", BulldozerFleetManager.getSlaveCount(dozer.getUUID()));
                                        } else if (dozer.getFleetRole() == FleetRole.SLAVE) {
                                            String modeStr = dozer.getFleetMode() == FleetMode.MIRROR ? "§dMIRROR§r" : "§b1:1 DIRECT§r";
                                            // The delay is stored in ticks at 20 per second, so 50
                                            // stored ticks prints as 2.5s.
                                            float delaySec = dozer.getFleetDelayTicks() / 20.0f;
                                            fleetDetails = String.format("§bSLAVE§r [%s | Delay: §e%.1fs§r]", modeStr, delaySec);
                                        } else {
                                            fleetDetails = "§7STANDALONE§r";
                                        }

                                        // One success message carries every field; the translation
                                        // of units into cubic metres divides by 512, so 256 units
                                        // shows 0.500 m³ and 512 shows 1.000 m³, and a null
                                        // material prints none.
                                        source.sendSuccess(() -> Component.literal(String.format(
                                                "§e[Bulldozer Info]§r\n" +
                                                "- Fleet Status: %s\n" +
                                                "- Blade Height: §b%.2f m§r\n" +
                                                "- Blade Angle: §b%.1f°§r\n" +
                                                "- Carried Material: §a%s§r (%d units / %.3f m³)\n" +
                                                "- Track Speeds: L=%.3f, R=%.3f\n" +
                                                "- Last Excavated: %d units, Deposited: %d units\n" +
                                                "- Ground Pitch: %.1f°, Roll: %.1f°",
                                                fleetDetails,
                                                dozer.getBladeHeight(),
                                                dozer.getBladeAngle(),
                                                dozer.getCarriedMaterial() != null ? dozer.getCarriedMaterial().name() : "none",
                                                dozer.getCarriedUnits(),
                                                dozer.getCarriedUnits() / 512.0,
                                                dozer.getTrackLeftSpeed(),
                                                dozer.getTrackRightSpeed(),
                                                dozer.getLastExcavatedUnits(),
                                                dozer.getLastDepositedUnits(),
                                                dozer.getVehiclePitch(),
                                                dozer.getVehicleRoll()
                                        )), false);
                                        return 1;
                                    } else {
                                        source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
                                        return 0;
                                    }
                                })
                        )
                        .then(literal("remove")
                                .executes(ctx -> executeRemove(ctx.getSource(), false))
                                .then(literal("all")
                                        .executes(ctx -> executeRemove(ctx.getSource(), true))
                                )
                        )
                        .then(literal("rescue")
                                .executes(ctx -> executeRescue(ctx.getSource()))
                        )
                        .then(literal("clear")
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
                                    if (dozer != null) {
                                        // Only the unit count is zeroed; the carried material
                                        // field is left as it was.
                                        dozer.setCarriedUnits(0);
                                        source.sendSuccess(() -> Component.literal("§a[Bulldozer] Carried material cleared."), false);
                                        return 1;
                                    } else {
                                        source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
                                        return 0;
                                    }
                                })
                        )

                        .then(literal("auto")
                                .then(literal("stop")
                                        .executes(ctx -> executeAutoStop(ctx.getSource()))
                                )
                                .then(argument("layers", IntegerArgumentType.integer(1, AutoGradePlan.MAX_LAYERS))
                                        .executes(ctx -> executeAuto(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "layers")))
                                )
                        )
        );
    }

    /**
     * Makes the target a master and records it as the invoking player's current master, so that
     * player's later slave commands link to it without a search. getTargetBulldozer only resolves
     * for players, so non-player sources fail at the null check.
     */
    private static int executeSetMaster(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        if (dozer == null) {
            source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
            return 0;
        }
        // A slave is removed from its old master's registry first, so it is no longer counted
        // under that master once it leads its own fleet.
        if (dozer.getFleetRole() == FleetRole.SLAVE) {
            BulldozerFleetManager.unregisterSlave(dozer);
        }

        dozer.setFleetRole(FleetRole.MASTER);
        // A master follows no one, so any stored master link is cleared before the machine is
        // registered.
        dozer.setMasterUuid(null);
        BulldozerFleetManager.registerMaster(dozer);
        if (player != null) {
            // Replaces any earlier master for this player; only the latest designation is
            // remembered.
            BulldozerFleetManager.setPlayerMaster(player.getUUID(), dozer.getUUID());
        }

        source.sendSuccess(() -> Component.literal("§6[Bulldozer Fleet] §aBulldozer designated as §eMASTER§a!\n§7Board other bulldozers and run §b/bulldozer slave [direct|mirror] [delaySeconds]§7 to link them."), true);
        return 1;
    }

    /**
     * Links the target as a slave to a master found in two steps: the invoking player's remembered
     * master, or else the nearest master within 96 blocks of the slave. Role, mode, delay and
     * master are written to the entity before it is registered with the manager.
     */
    private static int executeSetSlave(CommandSourceStack source, FleetMode mode, float delaySeconds) {
        ServerPlayer player = source.getPlayer();
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        if (dozer == null) {
            source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
            return 0;
        }

        UUID masterUuid = null;
        if (player != null) {
            masterUuid = BulldozerFleetManager.getPlayerMaster(player.getUUID());
        }
        // The search runs when the player has no remembered master, or when the remembered UUID
        // cannot be found as an entity in the slave's ServerLevel, for example after that master
        // was removed or is in a different level.
        if ((masterUuid == null || (dozer.level() instanceof ServerLevel sl && sl.getEntity(masterUuid) == null)) && dozer.level() instanceof ServerLevel sl) {
            GroundworksBulldozerEntity nearestMaster = BulldozerFleetManager.findNearestMaster(sl, dozer.position(), 96.0);
            // The targeted machine itself is skipped as a candidate, and a master found this way
            // also becomes the player's remembered master for later commands.
            if (nearestMaster != null && !nearestMaster.getUUID().equals(dozer.getUUID())) {
                masterUuid = nearestMaster.getUUID();
                if (player != null) {
                    BulldozerFleetManager.setPlayerMaster(player.getUUID(), masterUuid);
                }
            }
        }

        if (masterUuid == null) {
            source.sendFailure(Component.literal("§cNo active Master bulldozer found! Ride your first bulldozer and run §e/bulldozer master§c."));
            return 0;
        }

        // The remembered master can be the targeted machine, for example when a player runs master
        // and then slave while still riding the same machine; this check rejects that link.
        if (masterUuid.equals(dozer.getUUID())) {
            source.sendFailure(Component.literal("§cCannot set a Master bulldozer as its own slave."));
            return 0;
        }

        // Seconds become ticks at 20 per second with rounding, so 2.5 s gives 50 ticks, 0.03 s
        // gives 1 tick and the 300 s maximum gives 6000 ticks.
        int delayTicks = Math.round(delaySeconds * 20.0f);
        dozer.setFleetRole(FleetRole.SLAVE);
        dozer.setFleetMode(mode);
        dozer.setFleetDelayTicks(delayTicks);
        dozer.setMasterUuid(masterUuid);
        // Resets the link tick to -1; executeSetDelay writes the same value whenever the delay
        // changes.
        dozer.setSlaveLinkMasterTick(-1L);

        // Registration comes last, once role, mode, delay and master are already set on the
        // entity.
        BulldozerFleetManager.registerSlave(masterUuid, dozer);

        String modeStr = mode == FleetMode.MIRROR ? "§dMIRROR" : "§b1:1 DIRECT";
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale; a zero
        // delay is reported as instant instead of as 0 ticks.
        String delayStr = delaySeconds > 0.0f ? String.format(Locale.ROOT, "%.1fs (%d ticks)", delaySeconds, delayTicks) : "0.0s (Instant)";
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "§6[Bulldozer Fleet] §aLinked as §eSLAVE§a to Master!\n" +
                "§7- Mode: %s§r\n" +
                "§7- Delay: §e%s§r\n" +
                "§7- Status: §6%s§r\n" +
                "§7Drive the Master bulldozer; this machine will mimic all operations.",
                modeStr, delayStr, delaySeconds > 0.0f ? "Buffering (" + String.format(Locale.ROOT, "%.1fs", delaySeconds) + ")" : "Active (Instant)"
        )), true);
        return 1;
    }

    /**
     * Changes only the mode of an existing slave; its delay, master link, link tick and
     * registration stay as they were.
     */
    private static int executeSetMode(CommandSourceStack source, FleetMode mode) {
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        if (dozer == null) {
            source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
            return 0;
        }

        // Mode can only be changed on a slave; masters and standalone machines get a failure that
        // points to the slave command.
        if (dozer.getFleetRole() != FleetRole.SLAVE) {
            source.sendFailure(Component.literal("§cThis bulldozer is not a SLAVE. Run §b/bulldozer slave§c first."));
            return 0;
        }

        dozer.setFleetMode(mode);
        String modeStr = mode == FleetMode.MIRROR ? "§dMIRROR" : "§b1:1 DIRECT";
        source.sendSuccess(() -> Component.literal("§6[Bulldozer Fleet] §aSlave mode updated to " + modeStr), false);
        return 1;
    }

    private static int executeSetDelay(CommandSourceStack source, float delaySeconds) {
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        if (dozer == null) {
            source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
            return 0;
        }

        if (dozer.getFleetRole() != FleetRole.SLAVE) {
            source.sendFailure(Component.literal("§cThis bulldozer is not a SLAVE. Run §b/bulldozer slave§c first."));
            return 0;
        }

        // Same rounding as executeSetSlave, so 1.25 s becomes 25 ticks.
        int delayTicks = Math.round(delaySeconds * 20.0f);
        dozer.setFleetDelayTicks(delayTicks);
        // The link tick is reset together with the new delay, matching what executeSetSlave does
        // when it first links a slave.
        dozer.setSlaveLinkMasterTick(-1L);

        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, 
                "§6[Bulldozer Fleet] §aSlave delay set to §e%.1fs §a(%d ticks).", 
                delaySeconds, delayTicks
        )), false);
        return 1;
    }

    /**
     * Returns a machine of either fleet role to standalone: it is first removed from the manager
     * according to its old role, then its fleet fields are reset on the entity.
     */
    private static int executeUnlink(CommandSourceStack source) {
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        if (dozer == null) {
            source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
            return 0;
        }

        FleetRole oldRole = dozer.getFleetRole();
        // A standalone machine has nothing to unlink, so this counts as a failure.
        if (oldRole == FleetRole.NONE) {
            source.sendFailure(Component.literal("§eThis bulldozer is not part of any fleet."));
            return 0;
        }

        if (oldRole == FleetRole.MASTER) {
            // Masters are unregistered by UUID and slaves by entity, matching the two manager
            // calls used when they were registered.
            BulldozerFleetManager.unregisterMaster(dozer.getUUID());
        } else if (oldRole == FleetRole.SLAVE) {
            BulldozerFleetManager.unregisterSlave(dozer);
        }

        // Role, master link, delay and buffering ticks are reset; the fleet mode is left
        // unchanged, and a later slave command always sets it again.
        dozer.setFleetRole(FleetRole.NONE);
        dozer.setMasterUuid(null);
        dozer.setFleetDelayTicks(0);
        dozer.setFleetBufferingTicks(0);

        source.sendSuccess(() -> Component.literal("§6[Bulldozer Fleet] §aBulldozer unlinked from fleet. Manual control restored."), true);
        return 1;
    }

    /**
     * Shows details of the targeted machine when it belongs to a fleet; when nothing is targeted,
     * or the target is standalone, it falls through to a summary of every master the manager
     * holds.
     */
    private static int executeFleetInfo(CommandSourceStack source) {
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        if (dozer != null && dozer.getFleetRole() != FleetRole.NONE) {
            if (dozer.getFleetRole() == FleetRole.MASTER) {
                // The slave count is read from the manager, not from the entity.
                int slaveCount = BulldozerFleetManager.getSlaveCount(dozer.getUUID());
                source.sendSuccess(() -> Component.literal(String.format(
                        "§6=== [Bulldozer Fleet: MASTER] ===§r\n" +
                        "- Machine: §e%s§r\n" +
                        "- Master UUID: §7%s§r\n" +
                        "- Connected Slaves: §b%d§r\n" +
                        "- Location: §f[X: %.1f, Y: %.1f, Z: %.1f]§r\n" +
                        "§7Slaves will mimic this machine's throttle, steering, and blade.",
                        dozer.getVehicleName(), dozer.getUUID(), slaveCount,
                        dozer.getX(), dozer.getY(), dozer.getZ()
                )), false);
                return 1;
            } else if (dozer.getFleetRole() == FleetRole.SLAVE) {
                String modeStr = dozer.getFleetMode() == FleetMode.MIRROR ? "§dMIRROR§r" : "§b1:1 DIRECT§r";
                // Delay and remaining buffer time are converted from ticks at 20 per second, so
                // 100 buffering ticks prints 5.0s remaining; zero or fewer ticks shows Active
                // instead.
                float delaySec = dozer.getFleetDelayTicks() / 20.0f;
                int bufTicks = dozer.getFleetBufferingTicks();
                String statusStr = bufTicks > 0 ?
                        String.format(Locale.ROOT, "§6Buffering (%.1fs remaining)§r", bufTicks / 20.0f) :
                        "§aActive (Replaying)§r";

                // A slave with no stored master UUID prints None in the Master UUID line.
                source.sendSuccess(() -> Component.literal(String.format(
                        "§6=== [Bulldozer Fleet: SLAVE] ===§r\n" +
                        "- Machine: §e%s§r\n" +
                        "- Mode: %s\n" +
                        "- Delay: §e%.1fs§r (%d ticks)\n" +
                        "- Status: %s\n" +
                        "- Master UUID: §7%s§r\n" +
                        "- Location: §f[X: %.1f, Y: %.1f, Z: %.1f]§r",
                        dozer.getVehicleName(), modeStr, delaySec, dozer.getFleetDelayTicks(), statusStr,
                        dozer.getMasterUuid() != null ? dozer.getMasterUuid().toString() : "None",
                        dozer.getX(), dozer.getY(), dozer.getZ()
                )), false);
                return 1;
            }
        }

        // An empty map still returns 1, with a notice explaining how to create a master.
        Map<UUID, BulldozerFleetManager.MasterRecord> masters = BulldozerFleetManager.getActiveMasters();
        if (masters.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§6=== [Bulldozer Fleet Network] ===§r\n§eNo active bulldozer fleets in this world.\n§7Board a bulldozer and run §b/bulldozer master§7 to create a fleet master."), false);
            return 1;
        }

        StringBuilder sb = new StringBuilder("§6=== [Bulldozer Fleet Network] ===§r\n");
        sb.append(String.format(Locale.ROOT, "§eActive Master Fleets: %d§r\n", masters.size()));
        // Each master is listed by the first 8 characters of its UUID, its slave count and the
        // manager's current tick for that master.
        for (BulldozerFleetManager.MasterRecord rec : masters.values()) {
            sb.append(String.format(Locale.ROOT, "§6• Master §7%s§r (Slaves: §b%d§r, Current Tick: §7%d§r)\n", 
                    rec.getMasterUuid().toString().substring(0, 8) + "...", rec.getSlaveCount(), rec.getCurrentMasterTick()));
        }
        // trim drops the newline left after the last master line.
        source.sendSuccess(() -> Component.literal(sb.toString().trim()), false);
        return 1;
    }

    /**
     * Clears the manager's registry in one call; no entity's stored fleet fields are changed here.
     */
    private static int executeClearFleets(CommandSourceStack source) {
        BulldozerFleetManager.clearAll();
        source.sendSuccess(() -> Component.literal("§a[Bulldozer Fleet] All fleet associations cleared."), true);
        return 1;
    }

    /**
     * With all, removes every GroundworksBulldozerEntity in the source's level and clears the
     * fleet registry; otherwise it removes only the targeted machine.
     */
    private static int executeRemove(CommandSourceStack source, boolean all) {
        if (all) {
            ServerLevel level = source.getLevel();
            int count = 0;
            List<Entity> entities = new ArrayList<>();
            // Entities are copied into a list first, so discarding them does not alter the
            // collection while it is being walked.
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity instanceof GroundworksBulldozerEntity dozer) {
                    // Riders are ejected before discard so they are left standing in the world and
                    // not riding a removed entity.
                    dozer.ejectPassengers();
                    dozer.discard();
                    count++;
                }
            }
            // Fleet state is cleared even when no machines were found.
            BulldozerFleetManager.clearAll();
            int removedCount = count;
            source.sendSuccess(() -> Component.literal(String.format("§a[Bulldozer] Removed %d bulldozer(s) and cleared fleet state.", removedCount)), true);
            // Returns the number removed, so a level without machines gives a result of 0 even
            // though a success message was sent.
            return count;
        } else {
            // Single removal makes no fleet manager call, unlike the all branch.
            GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
            if (dozer != null) {
                dozer.ejectPassengers();
                dozer.discard();
                source.sendSuccess(() -> Component.literal("§a[Bulldozer] Bulldozer removed."), true);
                return 1;
            } else {
                source.sendFailure(Component.literal("§cMust be driving or looking at a bulldozer."));
                return 0;
            }
        }
    }

    /**
     * Works only for a player source; any other source returns 0 without a message.
     */
    private static int executeRescue(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            // Any vehicle is left, not only bulldozers, and the lift uses the position after
            // dismounting: at y = -70 in a level whose minimum is -64 the target is max(-68.5,
            // -59) = -59, while at y = 80 it is 81.5.
            Entity vehicle = player.getVehicle();
            if (vehicle != null) {
                player.stopRiding();
            }
            // Lift the player 1.5 blocks, but at least 5 blocks above the world's minimum height
            player.teleportTo(player.getX(), Math.max(player.getY() + 1.5, player.level().getMinY() + 5.0), player.getZ());
            source.sendSuccess(() -> Component.literal("§a[Bulldozer] Rescued and dismounted player."), true);
            return 1;
        }
        return 0;
    }

    /**
     * Fails with the same message whether no machine is targeted or the targeted one is not
     * auto-grading.
     */
    private static int executeAutoStop(CommandSourceStack source) {
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        if (dozer == null || !dozer.isAutoWorking()) {
            source.sendFailure(Component.translatable("command.pw_groundworks_bulldozer.auto_not_running"));
            return 0;
        }
        dozer.stopAutoGrade();
        source.sendSuccess(() -> Component.translatable("command.pw_groundworks_bulldozer.auto_stopped"), true);
        return 1;
    }

    /**
     * Starts auto-grading on the machine the player sits in: flags near it are gathered,
     * SurveySite picks a cut and dump, AutoGradePlan turns them into a plan, and only a complete
     * plan reaches the entity.
     */
    private static int executeAuto(CommandSourceStack source, int layers) {
        GroundworksBulldozerEntity dozer = getTargetBulldozer(source);
        // Looking at a machine is not enough; the player must ride the exact machine
        // getTargetBulldozer returned, which, since riding is checked first there, is the ridden
        // one.
        if (!(source.getEntity() instanceof ServerPlayer player) || dozer == null || player.getVehicle() != dozer) {
            source.sendFailure(Component.translatable("command.pw_groundworks_bulldozer.auto_need_seat"));
            return 0;
        }
        // Slaves are refused; masters and standalone machines may auto-grade.
        if (dozer.getFleetRole() == FleetRole.SLAVE) {
            source.sendFailure(Component.translatable("command.pw_groundworks_bulldozer.auto_slave"));
            return 0;
        }

        // Flags are searched in the machine's bounding box grown by SurveySite.SEARCH_RADIUS on
        // every side, and getEntities excludes the machine itself.
        AABB search = dozer.getBoundingBox().inflate(SurveySite.SEARCH_RADIUS);
        List<SurveySite.FlagMark> marks = new ArrayList<>();
        for (Entity entity : player.level().getEntities(dozer, search, e -> e instanceof SurveyFlagEntity)) {
            SurveyFlagEntity flag = (SurveyFlagEntity) entity;
            // Only each flag's horizontal position and its green flag are passed on; its height is
            // dropped.
            marks.add(new SurveySite.FlagMark(flag.getX(), flag.getZ(), flag.isGreen()));
        }
        SurveySite.Pair site;
        try {
            // select may throw IllegalArgumentException; its message is shown to the player as is
            // and the command returns 0.
            site = SurveySite.select(dozer.getX(), dozer.getZ(), marks);
        } catch (IllegalArgumentException error) {
            source.sendFailure(Component.literal(error.getMessage()));
            return 0;
        }
        // A site without both a cut and a dump is refused with the red and green flag counts that
        // select reported.
        if (site.cut() == null || site.dump() == null) {
            source.sendFailure(Component.translatable(
                    "command.pw_groundworks_bulldozer.auto_flags", site.redCount(), site.greenCount()));
            return 0;
        }

        AutoGradePlan plan;
        try {
            // The plan is built from the cut and dump, the requested layers, this machine's blade
            // width and a fixed 2.4; planning errors are reported the same way as select errors.
            plan = AutoGradePlan.plan(site.cut(), site.dump(), layers, dozer.getBladeWidth(), 2.4);
        } catch (IllegalArgumentException error) {
            source.sendFailure(Component.literal(error.getMessage()));
            return 0;
        }
        // Reached only after planning succeeded, so a failed plan never changes the machine's
        // state.
        dozer.startAutoGrade(plan, layers);
        source.sendSuccess(() -> Component.translatable(
                "command.pw_groundworks_bulldozer.auto_started", layers, plan.lanes, plan.lifts), true);
        return 1;
    }

    /**
     * Resolves the machine a player means: the one being ridden, else the nearest one hit by the
     * view ray within 8 blocks. Non-player sources always get null.
     */
    private static @Nullable GroundworksBulldozerEntity getTargetBulldozer(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            // First, check if player is riding a bulldozer
            if (player.getVehicle() instanceof GroundworksBulldozerEntity dozer) {
                return dozer;
            }
            // Else check line of sight within 8 blocks
            Vec3 eye = player.getEyePosition();
            Vec3 view = player.getViewVector(1.0f);
            // End point of the ray, 8 blocks ahead of the eye along the view direction.
            Vec3 reach = eye.add(view.scale(8.0d));
            
            // Broad-phase box: the player's box swept 8 blocks toward the view and grown by 2 on
            // all sides, so only entities near the ray are tested precisely.
            AABB searchBox = player.getBoundingBox().expandTowards(view.scale(8.0d)).inflate(2.0d);
            List<Entity> entities = player.level().getEntities(player, searchBox,
                    entity -> entity instanceof GroundworksBulldozerEntity);
            
            GroundworksBulldozerEntity closest = null;
            double closestDist = Double.MAX_VALUE;
            
            for (Entity e : entities) {
                // Each candidate's box is grown by 0.5 so a ray passing just beside the hull still
                // counts as a hit.
                AABB box = e.getBoundingBox().inflate(0.5d);
                Optional<Vec3> hit = box.clip(eye, reach);
                if (hit.isPresent()) {
                    // Squared distances are enough for ordering; hits at 3 and 5 blocks compare as
                    // 9 and 25.
                    double dist = eye.distanceToSqr(hit.get());
                    // Strict less-than keeps the first of two equally distant hits.
                    if (dist < closestDist) {
                        closestDist = dist;
                        closest = (GroundworksBulldozerEntity) e;
                    }
                }
            }
            // Null when no candidate's box lies on the ray.
            return closest;
        }
        return null;
    }
}
