// Stand-in for the host (Mojang's brigadier): a single unquoted word of 0-9, A-Z, a-z, _, -, . and +.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Only the word type exists here; brigadier's StringArgumentType also offers quotable and
     * greedy strings.
     */
    @Override
    public String parse(String token) throws CommandSyntaxException {
        if (!token.matches("[0-9A-Za-z_.+-]+")) {
            throw new CommandSyntaxException("Invalid word '" + token + "': only 0-9, A-Z, a-z, _, -, . and + are allowed");
        }
        return token;
    }
}
