// Stand-in for the game's command library (Brigadier): an integer argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String token) throws CommandSyntaxException {
        int result;
        try {
            // parseInt also takes a leading plus sign, which Brigadier's integer reader rejects.
            result = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + token + "'");
        }
        if (result < minimum) throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + result);
        if (result > maximum) throw new CommandSyntaxException("Integer must not be more than " + maximum + ", found " + result);
        return result;
    }
}
