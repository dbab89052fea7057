// Stand-in for the host (MineColonies): a token made of a random UUID.
package com.minecolonies.core.colony.requestsystem;

import java.util.UUID;

import com.minecolonies.api.colony.requestsystem.token.IToken;

public record StandardToken(UUID getIdentifier) implements IToken<UUID> {
    public StandardToken() {
        this(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return "Token[" + getIdentifier.toString().substring(0, 8) + "]";
    }
}
