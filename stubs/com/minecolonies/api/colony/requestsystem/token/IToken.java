// Stand-in for the host (MineColonies): a unique id of a request or a recipe.
package com.minecolonies.api.colony.requestsystem.token;

public interface IToken<T> {
    T getIdentifier();
}
