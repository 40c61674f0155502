// Stand-in for Brigadier's CommandDispatcher, which can't be had here: commands of one literal word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {

    private final Map<String, LiteralArgumentBuilder<S>> commands = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A second command with the same literal replaces the first, whereas Brigadier merges it
        // into the existing node.
        commands.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> command = commands.get(input.trim());
        if (command == null || command.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.getCommand().run(new CommandContext<>(source));
    }
}
