// Stand-in for the host (Minecraft): the game server. Its levels (overworld first), players,
// recipes and commands live here; each tick advances the tick count and the levels' day time, posts
// ServerTickEvent.Post on the game bus and then runs the work queued for the game thread.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final RecipeManager recipeManager = new RecipeManager();
    private final List<ServerLevel> levels;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Commands commands;
    private int tickCount;

    public MinecraftServer() {
        levels = List.of(new ServerLevel(this, Level.OVERWORLD), new ServerLevel(this, Level.NETHER));
        ServerLifecycleHooks.setCurrentServer(this);
        commands = new Commands();
    }

    public int getTickCount() {
        return tickCount;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    public Commands getCommands() {
        return commands;
    }

    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runAllTasks();
    }

    /** Queues work for the game thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs queued work, including work queued while it runs. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
