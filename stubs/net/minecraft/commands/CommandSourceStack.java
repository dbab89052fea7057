// Stand-in for the host (Minecraft): who runs a command, where, and with what permission. Success
// and failure messages go to the player's chat and are kept here.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(Entity entity, ServerLevel level, Vec3 position, int permissionLevel) {
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /**
     * allowLogging is ignored: the message is kept here and sent only to the source's own player,
     * with no copy to operators as Minecraft sends for logged messages.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component component = message.get();
        successes.add(component);
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(component);
        }
    }

    public void sendFailure(Component message) {
        failures.add(message);
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal("").append(message).withStyle(ChatFormatting.RED));
        }
    }

    public List<Component> getSuccesses() {
        return successes;
    }

    public List<Component> getFailures() {
        return failures;
    }
}
