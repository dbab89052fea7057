// Stand-in for the host (NeoForge FML): the side this game was started as; an integrated game sets
// CLIENT.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
