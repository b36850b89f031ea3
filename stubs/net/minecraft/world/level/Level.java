// Stand-in for the game (Minecraft): a world of blocks and entities, with time, sounds and dropped items.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final List<Runnable> tickListeners = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> drops = new ArrayList<>();

    public boolean isClientSide() {
        return false;
    }

    public int getMinY() {
        // Fixed at -64; in the game the bottom depends on the dimension type.
        return -64;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos.immutable(), state);
        return true;
    }

    /** Breaks the block; with drop set, its item lands in the world's drop list. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        // The game also plays the break effect and drops the block's loot as item entities; here a
        // drop is only a text line.
        BlockState old = getBlockState(pos);
        if (old.isAir()) return false;
        if (drop) drops.add(old + " at " + pos);
        return setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    /** Boxes of the solid blocks that touch the area. */
    public List<AABB> blockBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (int x = (int) Math.floor(area.minX); x <= (int) Math.floor(area.maxX); x++)
            for (int y = (int) Math.floor(area.minY); y <= (int) Math.floor(area.maxY); y++)
                for (int z = (int) Math.floor(area.minZ); z <= (int) Math.floor(area.maxZ); z++)
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) boxes.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
        return boxes;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Checks only whole cubes of solid blocks, not the game's block collision shapes.
        AABB inner = box.inflate(-1.0E-7);
        for (AABB block : blockBoxes(inner)) if (block.intersects(inner)) return false;
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        // Always adds and returns true, unlike the game, which refuses an entity whose UUID is
        // already present.
        entities.add(entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return entities.stream().filter(e -> !e.isRemoved()).toList();
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        return entities.stream().filter(e -> e != except && !e.isRemoved() && e.getBoundingBox().intersects(area) && filter.test(e)).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntities(null, area, type::isInstance).stream().map(type::cast).toList();
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(sound.location().getPath());
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void dropItem(Vec3 at, ItemStack stack) {
        drops.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " at " + at);
    }

    /** Sounds played so far, by name. */
    public List<String> sounds() {
        return sounds;
    }

    /** Items and blocks dropped so far. */
    public List<String> drops() {
        return drops;
    }

    /** Runs after the entities on every tick. */
    public void addTickListener(Runnable listener) {
        tickListeners.add(listener);
    }

    /** One game tick: every entity ticks, riders follow their vehicles, then the tick listeners run. */
    public void tick() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && entity.getVehicle() == null) {
                entity.tick();
                for (Entity passenger : entity.getPassengers()) {
                    passenger.tick();
                    entity.positionRider(passenger);
                }
            }
        }
        entities.removeIf(Entity::isRemoved);
        for (Runnable listener : List.copyOf(tickListeners)) listener.run();
    }
}
