// Stand-in for the game's command library (Brigadier): a float argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String token) throws CommandSyntaxException {
        // Accepts a leading plus sign, which Brigadier's float reader rejects because it allows
        // only digits, a dot and a minus.
        if (!token.matches("[-+]?[0-9]*\\.?[0-9]+|[-+]?[0-9]+\\.")) throw new CommandSyntaxException("Invalid float '" + token + "'");
        float result = Float.parseFloat(token);
        if (result < minimum) throw new CommandSyntaxException("Float must not be less than " + minimum + ", found " + result);
        if (result > maximum) throw new CommandSyntaxException("Float must not be more than " + maximum + ", found " + result);
        return result;
    }
}
