// Stand-in for the host (NeoForge): what a payload handler knows of the packet it handles.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player for server-bound payloads, the receiving player for client-bound ones. */
    Player player();

    /** Runs the task later on the game thread. */
    void enqueueWork(Runnable task);
}
