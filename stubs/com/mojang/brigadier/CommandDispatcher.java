// Stand-in for the host (Mojang's brigadier): holds the registered command trees and runs input
// against them, word by word. Fixed words are tried before arguments; a node the source may not use
// does not match.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Each tree is kept as given: when two trees start with the same word, only the first one the
     * source may use is followed, whereas brigadier merges nodes of the same name into one.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            ArgumentBuilder<S, ?> match = null;
            CommandSyntaxException argumentError = null;
            for (ArgumentBuilder<S, ?> child : candidates) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word) && child.getRequirement().test(source)) {
                    match = child;
                    break;
                }
            }
            for (int i = 0; match == null && i < candidates.size(); i++) {
                if (candidates.get(i) instanceof RequiredArgumentBuilder<?, ?> argument && candidates.get(i).getRequirement().test(source)) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        match = candidates.get(i);
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (match == null) {
                throw argumentError != null ? argumentError : new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
            }
            node = match;
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
