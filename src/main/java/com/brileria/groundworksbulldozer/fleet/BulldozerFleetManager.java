/*
 * Keeps a static, process-wide registry of master bulldozers, where each record holds a ring
 * buffer of control frames indexed by tick and the set of slave UUIDs following that master.
 * Masters call recordMasterFrame each tick to store their input. Slaves call getFrameForSlave to
 * fetch the frame from delayTicks ago, mirrored if configured, or an idle frame while their delay
 * window fills. A second map remembers which master each player selected, and clearAll wipes both
 * maps.
 */
package com.brileria.groundworksbulldozer.fleet;

import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Global registry of active fleet masters, their control history and linked slaves.
 * Uses thread-safe concurrent maps.
 */
public final class BulldozerFleetManager {
    private BulldozerFleetManager() {}

    /**
     * A slave delay can reach back at most this many ticks before its frames are overwritten.
     */
    public static final int HISTORY_CAPACITY = 14400; // 12 minutes @ 20 TPS

    public static final class MasterRecord {
        private final UUID masterUuid;
        /**
         * Slot is floorMod(tick, HISTORY_CAPACITY), so tick 14400 overwrites tick 0 and each slot
         * keeps only the newest frame written to it.
         */
        private final BulldozerControlFrame[] history = new BulldozerControlFrame[HISTORY_CAPACITY];
        /**
         * Last tick passed to record, used by getFrame as the upper end of the readable window.
         */
        private long currentMasterTick = 0;
        private BulldozerControlFrame latestFrame = null;
        private final Set<UUID> slaveUuids = ConcurrentHashMap.newKeySet();

        public MasterRecord(UUID masterUuid) {
            this.masterUuid = masterUuid;
        }

        public UUID getMasterUuid() {
            return masterUuid;
        }

        /**
         * Synchronized with getFrame so a reader never sees a slot and the window bound out of
         * step.
         */
        public synchronized void record(long tick, float throttle, float steer, float bladeLift, float bladeTilt, float bladeHeight, float bladeYaw, boolean engineRunning, boolean isPushing) {
            this.currentMasterTick = tick;
            BulldozerControlFrame frame = new BulldozerControlFrame(tick, throttle, steer, bladeLift, bladeTilt, bladeHeight, bladeYaw, engineRunning, isPushing);
            this.latestFrame = frame;
            int idx = Math.floorMod(tick, HISTORY_CAPACITY);
            history[idx] = frame;
        }

        @Nullable
        public synchronized BulldozerControlFrame getFrame(long tick) {
            // Rejects negative ticks and ticks that left the window: with currentMasterTick 20000,
            // tick 5600 is 14400 back and returns null while 5601 is still readable.
            if (tick < 0 || (currentMasterTick - tick) >= HISTORY_CAPACITY) return null;
            int idx = Math.floorMod(tick, HISTORY_CAPACITY);
            BulldozerControlFrame frame = history[idx];
            // Checking the stamped tick catches empty slots and slots overwritten by a tick one
            // lap apart.
            return (frame != null && frame.masterTick() == tick) ? frame : null;
        }

        @Nullable
        public BulldozerControlFrame getLatestFrame() {
            return latestFrame;
        }

        public long getCurrentMasterTick() {
            return currentMasterTick;
        }

        /**
         * Read-only view backed by the live set, so later adds and removes show through.
         */
        public Set<UUID> getSlaveUuids() {
            return Collections.unmodifiableSet(slaveUuids);
        }

        public int getSlaveCount() {
            return slaveUuids.size();
        }

        public void addSlave(UUID slaveUuid) {
            slaveUuids.add(slaveUuid);
        }

        public void removeSlave(UUID slaveUuid) {
            slaveUuids.remove(slaveUuid);
        }
    }

    /**
     * Master UUID to record; entries are created lazily by registerMaster, registerSlave or
     * getFrameForSlave and removed only by unregisterMaster or clearAll.
     */
    private static final Map<UUID, MasterRecord> ACTIVE_MASTERS = new ConcurrentHashMap<>();

    /** Player UUID -> Currently selected Master UUID */
    private static final Map<UUID, UUID> PLAYER_MASTERS = new ConcurrentHashMap<>();

    public static MasterRecord registerMaster(GroundworksBulldozerEntity master) {
        // computeIfAbsent returns an existing record untouched, so calling this every tick never
        // resets history or slaves.
        return ACTIVE_MASTERS.computeIfAbsent(master.getUUID(), MasterRecord::new);
    }

    public static void unregisterMaster(UUID masterUuid) {
        ACTIVE_MASTERS.remove(masterUuid);
    }

    public static void recordMasterFrame(GroundworksBulldozerEntity master, float throttle, float steer, float bladeLift, float bladeTilt, float bladeHeight, float bladeYaw, boolean engineRunning, boolean isPushing) {
        MasterRecord record = registerMaster(master);
        // The master's own tickCount is the history key, so slave delays are measured in that
        // master's ticks.
        record.record(master.tickCount, throttle, steer, bladeLift, bladeTilt, bladeHeight, bladeYaw, engineRunning, isPushing);
        // Keep the master's slave count in sync with its record
        master.setFleetSlaveCount(record.getSlaveCount());
    }

    public static void registerSlave(UUID masterUuid, GroundworksBulldozerEntity slave) {
        // Creates an empty record when the master has none yet, so a slave can link before the
        // master records its first frame.
        MasterRecord record = ACTIVE_MASTERS.computeIfAbsent(masterUuid, MasterRecord::new);
        record.addSlave(slave.getUUID());
    }

    public static void unregisterSlave(GroundworksBulldozerEntity slave) {
        // Uses the slave's stored master UUID; does nothing if it has none or that master has no
        // record.
        UUID masterUuid = slave.getMasterUuid();
        if (masterUuid != null) {
            MasterRecord record = ACTIVE_MASTERS.get(masterUuid);
            if (record != null) {
                record.removeSlave(slave.getUUID());
            }
        }
    }

    public static int getSlaveCount(UUID masterUuid) {
        MasterRecord record = ACTIVE_MASTERS.get(masterUuid);
        return record != null ? record.getSlaveCount() : 0;
    }

    /**
     * Resolves the target control frame for a slave based on master history and link state.
     * If the MasterRecord is missing, it looks up the live master entity by UUID in the
     * server level to recreate the active record.
     */
    @Nullable
    public static BulldozerControlFrame getFrameForSlave(GroundworksBulldozerEntity slave) {
        UUID masterUuid = slave.getMasterUuid();
        if (masterUuid == null) return null;

        MasterRecord record = ACTIVE_MASTERS.get(masterUuid);
        if (record == null) {
            // Resolve from the live level if the record is missing
            if (slave.level() instanceof ServerLevel serverLevel) {
                Entity masterEntity = serverLevel.getEntity(masterUuid);
                // Only a live entity still in the MASTER role gets a new record; anything else
                // leaves the slave with null.
                if (masterEntity instanceof GroundworksBulldozerEntity master && master.getFleetRole() == FleetRole.MASTER) {
                    record = registerMaster(master);
                }
            }
            if (record == null) return null;
        }

        // Make sure the slave is tracked by the record
        record.addSlave(slave.getUUID());

        int delayTicks = slave.getFleetDelayTicks();
        FleetMode mode = slave.getFleetMode();

        // A zero or negative delay follows the latest frame directly, with no buffering.
        if (delayTicks <= 0) {
            slave.setFleetBufferingTicks(0);
            BulldozerControlFrame latest = record.getLatestFrame();
            return latest != null ? latest.transformed(mode) : null;
        }

        long currentMasterTick = record.getCurrentMasterTick();
        long linkTick = slave.getSlaveLinkMasterTick();

        // A negative link tick counts as unset, so this call pins it to the master's current tick
        // and the delay window counts from there.
        if (linkTick < 0) {
            linkTick = currentMasterTick;
            slave.setSlaveLinkMasterTick(linkTick);
        }

        long targetTick = currentMasterTick - delayTicks;

        // Example: linked at 1000 with delay 60; at master tick 1030 targetTick is 970, below
        // 1000, so remainingTicks is 30 and the slave idles; from tick 1060 targetTick reaches
        // 1000 and replay begins.
        if (targetTick < linkTick) {
            // Buffering is active
            int remainingTicks = (int) (linkTick + delayTicks - currentMasterTick);
            slave.setFleetBufferingTicks(Math.max(0, remainingTicks));

            BulldozerControlFrame latest = record.getLatestFrame();
            // Engine state follows the master's latest frame, while the slave's own blade height
            // and yaw keep its blade where it is.
            boolean engineRunning = latest != null && latest.engineRunning();
            return BulldozerControlFrame.idle(targetTick, slave.getBladeHeight(), slave.getBladeYaw(), engineRunning);
        }

        slave.setFleetBufferingTicks(0);
        BulldozerControlFrame frame = record.getFrame(targetTick);
        // Null when the target tick is out of the window, was overwritten, or was never recorded,
        // in which case the slave gets an idle frame.
        if (frame == null) {
            BulldozerControlFrame latest = record.getLatestFrame();
            boolean engineRunning = latest != null && latest.engineRunning();
            return BulldozerControlFrame.idle(targetTick, slave.getBladeHeight(), slave.getBladeYaw(), engineRunning);
        }

        return frame.transformed(mode);
    }

    public static void setPlayerMaster(UUID playerUuid, UUID masterUuid) {
        PLAYER_MASTERS.put(playerUuid, masterUuid);
    }

    @Nullable
    public static UUID getPlayerMaster(UUID playerUuid) {
        return PLAYER_MASTERS.get(playerUuid);
    }

    @Nullable
    public static GroundworksBulldozerEntity findNearestMaster(ServerLevel level, Vec3 pos, double maxRadius) {
        // Squared distances are compared throughout to avoid square roots.
        double maxDistSq = maxRadius * maxRadius;
        GroundworksBulldozerEntity nearest = null;
        double bestDistSq = Double.MAX_VALUE;

        // Only masters with a record are scanned; dead entities or ones no longer in the MASTER
        // role are skipped, ties keep the first found, and null means none lie within maxRadius.
        for (Map.Entry<UUID, MasterRecord> entry : ACTIVE_MASTERS.entrySet()) {
            Entity entity = level.getEntity(entry.getKey());
            if (entity instanceof GroundworksBulldozerEntity dozer && dozer.isAlive() && dozer.getFleetRole() == FleetRole.MASTER) {
                double distSq = dozer.position().distanceToSqr(pos);
                if (distSq <= maxDistSq && distSq < bestDistSq) {
                    bestDistSq = distSq;
                    nearest = dozer;
                }
            }
        }
        return nearest;
    }

    public static Map<UUID, MasterRecord> getActiveMasters() {
        // Read-only view of the live map.
        return Collections.unmodifiableMap(ACTIVE_MASTERS);
    }

    public static void clearAll() {
        ACTIVE_MASTERS.clear();
        PLAYER_MASTERS.clear();
    }
}
