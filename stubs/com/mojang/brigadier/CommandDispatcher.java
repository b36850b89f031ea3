// Stand-in for the game's command library (Brigadier): parses a typed line through the registered literal/argument tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Literal children win over argument children; a node runs its own command when the line ends on it. */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A repeated literal replaces the earlier tree here, while Brigadier merges both into one
        // node.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        // Strips a leading slash, which Brigadier's dispatcher itself does not.
        if (line.startsWith("/")) line = line.substring(1);
        String[] tokens = line.isEmpty() ? new String[0] : line.split("\\s+");
        ArgumentBuilder<S, ?> node = tokens.length == 0 ? null : roots.get(tokens[0]);
        if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input.strip());
        Map<String, Object> args = new HashMap<>();
        for (int i = 1; i < tokens.length; i++) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException argError = null;
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (child instanceof LiteralArgumentBuilder<?> lit && lit.getLiteral().equals(tokens[i])) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                    if (!(child instanceof RequiredArgumentBuilder<?, ?> arg)) continue;
                    try {
                        args.put(arg.getName(), arg.getType().parse(tokens[i]));
                        // Takes the first argument child that parses and never backtracks, while
                        // Brigadier tries each path and keeps the best.
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (argError == null) argError = e;
                    }
                }
            }
            if (next == null) {
                throw argError != null ? argError : new CommandSyntaxException("Incorrect argument for command: " + tokens[i]);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input.strip());
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
