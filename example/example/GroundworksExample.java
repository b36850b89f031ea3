/*
 * Example that plays the game's part: starts the mod and its client, builds a small stand-in
 * world (flat granular soil, a stone step and a tree), puts a player in it and reads lines from
 * standard input. A line starting with "/" is a typed command; "help" lists the other verbs.
 */
package example;

import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.client.GroundworksBulldozerClient;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLJoystick;
import org.lwjgl.sdl.SDL_VirtualJoystickDesc;
import org.lwjgl.system.MemoryStack;

/**
 * Command-line driver. main builds the world and a player, then reads standard input one line at a
 * time. Each line goes either to the game's command dispatcher, when it starts with "/", or to the
 * verb switch. tick, nearest, name and printDozer are the helpers the verbs share.
 */
public final class GroundworksExample {
    /**
     * Printed by the "help" verb; each verb it lists is a case of the switch in main.
     */
    private static final String HELP = """
            /bulldozer ...            type a command as the player
            tick N                    run N game ticks
            keys FORWARD STRAFE N     hold movement keys (-1..1) for N ticks
            gamepad AXIS VALUE        attach SDL's virtual gamepad (once) and set one stick axis (-1..1:
                                      leftx, lefty, rightx, righty) or trigger (0..1: lefttrigger, righttrigger)
            use red|green X Y Z       use a survey flag item on the top face of block X Y Z
            sneak on|off              hold or release sneak
            interact                  use (right-click) the entity nearest to the player
            hit                       hit the entity nearest to the player
            save / load               save the nearest entity, remove it and load it back
            render                    render the entities near the player and list what was drawn
            state                     print the bulldozers and the terrain under them
            block X Y Z               print one block
            help / quit""";

    /**
     * Handle from SDL_OpenJoystick; 0 means nothing is attached yet, so the gamepad verb attaches
     * on first use and reuses the handle afterwards.
     */
    private static long virtualPad;

    private GroundworksExample() {
    }

    public static void main(String[] args) throws Exception {
        // Mod init registers /bulldozer into the dispatcher, so typed commands work only after
        // this call.
        GroundworksBulldozerMod.init();
        GroundworksBulldozerClient.init();
        ServerLevel level = new ServerLevel();
        // The ground is laid before the player is added, so the player placed at y 64 stands on
        // the grass layer at y 63.
        buildWorld(level);
        ServerPlayer player = new ServerPlayer(level);
        // x and z of 0.5 put the player in the middle of block column (0, 0).
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        // The client's gamepad listener reads client.player and its vehicle, so the player must
        // also be set here for gamepad input to reach a bulldozer it rides.
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().level = level;
        // Filled by "save" and read by "load"; it is cleared only on the next save, so "load" can
        // be repeated to spawn several copies.
        Map<String, Object> saved = new HashMap<>();
        // Type of the last saved entity; null until the first save, so an earlier "load" fails
        // with a NullPointerException that the outer catch prints.
        EntityType<?>[] savedType = new EntityType<?>[1];

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Runs until end of input or the "quit" verb.
        while ((line = in.readLine()) != null) {
            line = line.strip();
            // Blank lines and lines starting with # are skipped without echo.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits on runs of whitespace; a missing argument raises
            // ArrayIndexOutOfBoundsException, which is caught below and printed.
            String[] w = line.split("\\s+");
            try {
                if (line.startsWith("/")) {
                    // The command runs with the player as its source; the source's messages,
                    // including a syntax failure, are printed after the command runs.
                    CommandSourceStack source = CommandSourceStack.of(player);
                    try {
                        Commands.dispatcher().execute(line, source);
                    } catch (CommandSyntaxException e) {
                        // CommandSyntaxException is checked, so the outer RuntimeException catch
                        // would not take it. It is turned into a failure message instead of ending
                        // main.
                        source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
                    }
                    source.messages().forEach(System.out::println);
                } else switch (w[0]) {
                    case "tick" -> tick(level, Integer.parseInt(w[1]));
                    case "keys" -> {
                        // zza is the forward input and xxa the strafe input. Both are held for N
                        // ticks and then set back to 0, so "keys 1 0 20" drives forward for 20
                        // ticks and then releases.
                        player.zza = Float.parseFloat(w[1]);
                        player.xxa = Float.parseFloat(w[2]);
                        tick(level, Integer.parseInt(w[3]));
                        player.zza = 0;
                        player.xxa = 0;
                    }
                    case "gamepad" -> {
                        if (virtualPad == 0L) virtualPad = attachVirtualGamepad();
                        // SDL maps names such as "leftx" or "righttrigger" to its axis numbers.
                        int axis = SDLGamepad.SDL_GetGamepadAxisFromString(w[1]);
                        float value = Math.clamp(Float.parseFloat(w[2]), -1.0F, 1.0F);
                        // SDL takes a trigger over the whole axis range: at rest it is the axis minimum.
                        float raw = axis >= SDLGamepad.SDL_GAMEPAD_AXIS_LEFT_TRIGGER ? Math.max(value, 0.0F) * 2.0F - 1.0F : value;
                        // Axes numbered from LEFT_TRIGGER up are treated as triggers and mapped to
                        // -1..1 after negatives are floored to 0. Trigger 0 gives raw -1 and
                        // -32768; trigger 0.5 gives raw 0 and 0. A stick value of 1.0 gives 32768,
                        // which is clamped to 32767. The printed result is SDL's success flag.
                        System.out.println("gamepad " + w[1] + " = " + value + ": " + SDLJoystick.SDL_SetJoystickVirtualAxis(
                                virtualPad, axis, (short) Math.clamp(raw * 32768.0F, Short.MIN_VALUE, Short.MAX_VALUE)));
                    }
                    case "use" -> {
                        // Only "green" selects the green flag; any other word gives red.
                        ItemStack stack = new ItemStack(w[1].equals("green") ? GroundworksBulldozerMod.SURVEY_FLAG_GREEN
                                : GroundworksBulldozerMod.SURVEY_FLAG_RED, 1);
                        BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                        // The click targets the top face of the block, with the item in the main
                        // hand. The count printed afterwards shows how many of the one item useOn
                        // left in the stack.
                        System.out.println(stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND,
                                stack, pos, Direction.UP)) + ", items left: " + stack.getCount());
                    }
                    // Any word other than "on" releases sneak.
                    case "sneak" -> player.setShiftKeyDown(w[1].equals("on"));
                    case "interact" -> {
                        // The entity targeted is the nearest one other than the player and its
                        // vehicle; the vehicle is used only when nothing else exists.
                        Entity target = nearest(level, player);
                        System.out.println(target == null ? "nothing near" : name(target) + ": "
                                + target.interact(player, InteractionHand.MAIN_HAND, target.position()));
                    }
                    case "hit" -> {
                        Entity target = nearest(level, player);
                        System.out.println(target == null ? "nothing near" : name(target) + " hit: "
                                + target.hurtServer(level, new DamageSource("player"), 1.0F) + ", drops " + level.drops());
                    }
                    case "save" -> {
                        Entity target = nearest(level, player);
                        // continue moves on to the next input line, skipping the rest of this
                        // verb.
                        if (target == null) { System.out.println("nothing near"); continue; }
                        // Cleared first so keys from an earlier save cannot leak into the next
                        // load.
                        saved.clear();
                        // saveWithoutId writes the fields but not the type id, which is why the
                        // type is kept separately in savedType.
                        target.saveWithoutId(new ValueOutput(saved));
                        savedType[0] = target.getType();
                        // Passengers, such as the player riding a bulldozer, are ejected before
                        // the entity is removed.
                        target.ejectPassengers();
                        target.discard();
                        System.out.println("saved " + name(target) + ": " + saved);
                    }
                    case "load" -> {
                        // The saved type's factory makes a blank entity; load then fills it from
                        // the saved fields before it is added to the level.
                        Entity loaded = savedType[0].create(level, EntitySpawnReason.COMMAND);
                        loaded.load(new ValueInput(saved));
                        level.addFreshEntity(loaded);
                        System.out.println("loaded " + name(loaded) + " at " + loaded.position());
                        if (loaded instanceof GroundworksBulldozerEntity dozer) printDozer(level, dozer);
                    }
                    case "render" -> {
                        for (Entity e : level.getAllEntities()) {
                            // A new collector for each entity keeps each printed list to that
                            // entity's own submissions.
                            SubmitNodeCollector collector = new SubmitNodeCollector();
                            // Compares squared distances: 48 * 48 = 2304, so only entities within
                            // 48 blocks are tried, at partial tick 0. Entities for which render
                            // returns false are not listed.
                            if (e.position().distanceToSqr(player.position()) < 48 * 48 && EntityRenderers.render(e, 0.0F, collector)) {
                                System.out.println(name(e) + ":");
                                collector.submissions().forEach(s -> System.out.println("  " + s));
                            }
                        }
                    }
                    case "state" -> {
                        for (Entity e : level.getAllEntities()) {
                            if (e instanceof GroundworksBulldozerEntity dozer) printDozer(level, dozer);
                        }
                        // Totals the level has collected, printed once after all bulldozers.
                        System.out.println("sounds " + level.sounds().size() + ", particles " + level.particles());
                    }
                    case "block" -> System.out.println(level.getBlockState(new BlockPos(Integer.parseInt(w[1]),
                            Integer.parseInt(w[2]), Integer.parseInt(w[3]))));
                    case "help" -> System.out.println(HELP);
                    // Returning ends main and the program.
                    case "quit" -> { return; }
                    default -> System.out.println("unknown verb; try help");
                }
            } catch (RuntimeException e) {
                // Parse errors, missing arguments and failed verbs are printed, and the loop goes
                // on to the next line.
                System.out.println("error: " + e);
            }
        }
    }

    /** Flat soil from x/z -24..24 (stone at 59, dirt 60..62, grass 63), a stone step and a tree. */
    public static void buildWorld(ServerLevel level) {
        // 49 by 49 columns, from -24 to 24 on both axes.
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 59, z), Blocks.STONE.defaultBlockState());
                for (int y = 60; y <= 62; y++) level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        // Seven stone blocks on top of the grass at y 64, z 14, from x -3 to 3, making a one-block
        // step.
        for (int x = -3; x <= 3; x++) level.setBlockAndUpdate(new BlockPos(x, 64, 14), Blocks.STONE.defaultBlockState());
        // Trunk of five logs at x 0, z -12, from y 64 to 68.
        for (int y = 64; y <= 68; y++) level.setBlockAndUpdate(new BlockPos(0, y, -12), Blocks.OAK_LOG.defaultBlockState());
        // A 3×3×3 leaf cube from y 67 to 69. Only air is filled, so the logs at (0, 67, -12) and
        // (0, 68, -12) stay and the trunk runs through the leaves.
        for (int x = -1; x <= 1; x++)
            for (int z = -13; z <= -11; z++)
                for (int y = 67; y <= 69; y++)
                    if (level.getBlockState(new BlockPos(x, y, z)).isAir())
                        level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.OAK_LEAVES.defaultBlockState());
    }

    /** SDL's virtual joystick of gamepad type stands in for a real device; the client's poll opens it. */
    public static long attachVirtualGamepad() {
        // The descriptor and its name string live in the stack frame popped at the end of the try;
        // they are needed only during the attach call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_VirtualJoystickDesc desc = SDL_VirtualJoystickDesc.calloc(stack);
            // Sets the descriptor's version field, which SDL checks before it reads the struct.
            SDLJoystick.SDL_INIT_INTERFACE(desc);
            // Declaring a gamepad type with SDL's full axis and button counts lets SDL expose it
            // as a gamepad with the standard axis numbers.
            desc.type((short) SDLJoystick.SDL_JOYSTICK_TYPE_GAMEPAD)
                    .naxes((short) SDLGamepad.SDL_GAMEPAD_AXIS_COUNT)
                    .nbuttons((short) SDLGamepad.SDL_GAMEPAD_BUTTON_COUNT)
                    .name(stack.UTF8("Virtual gamepad"));
            // Attach returns an instance id and open turns it into a handle. A zero handle means
            // failure, reported with SDL's error text.
            long joystick = SDLJoystick.SDL_OpenJoystick(SDLJoystick.SDL_AttachVirtualJoystick(desc));
            if (joystick == 0L) throw new IllegalStateException("no virtual gamepad: " + SDLError.SDL_GetError());
            return joystick;
        }
    }

    /**
     * In each step the client tick runs first, then the level tick; a count of 0 or less runs
     * nothing.
     */
    public static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            Minecraft.getInstance().tick();
            level.tick();
        }
    }

    /**
     * Linear scan over all entities. For example, with a flag 3 blocks away and a bulldozer 10
     * away, the flag wins. Ties keep the entity found first.
     */
    static Entity nearest(ServerLevel level, ServerPlayer player) {
        Entity best = null;
        for (Entity e : level.getAllEntities()) {
            if (e != player && e != player.getVehicle() && (best == null
                    || e.position().distanceToSqr(player.position()) < best.position().distanceToSqr(player.position()))) {
                best = e;
            }
        }
        // May return null when the player has no vehicle and nothing else is in the level.
        return best != null ? best : player.getVehicle();
    }

    static String name(Entity e) {
        // Path of the registry key: the mod's bulldozer, keyed pw_groundworks_bulldozer:bulldozer,
        // prints as "bulldozer".
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
    }

    static void printDozer(ServerLevel level, GroundworksBulldozerEntity d) {
        // Half a block below the machine's origin: a bulldozer at y 64.0 gives y 63.5, which is
        // block y 63, the grass layer.
        BlockPos under = BlockPos.containing(d.getX(), d.getY() - 0.5, d.getZ());
        // One line per bulldozer with pose, blade, tracks, engine, load by material, fleet role,
        // auto mode and the block under it.
        System.out.printf("%s at %.2f %.2f %.2f yaw %.1f pitch %.1f roll %.1f, blade %.2f, tracks %.3f/%.3f, engine %s,"
                        + " carried %d (dirt %d sand %d gravel %d cobble %d), fleet %s, auto %s, under %s%n",
                name(d), d.getX(), d.getY(), d.getZ(), d.getYRot(), d.getVehiclePitch(), d.getVehicleRoll(),
                d.getBladeHeight(), d.getTrackLeftSpeed(), d.getTrackRightSpeed(), d.isEngineRunning(), d.getCarriedUnits(),
                d.getCarriedDirt(), d.getCarriedSand(), d.getCarriedGravel(), d.getCarriedCobblestone(),
                d.getFleetRole(), d.isAutoWorking(), level.getBlockState(under));
    }
}
