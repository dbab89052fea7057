// Stand-in for the host (Minecraft): something placed in a level at a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = new Vec3(0, 0, 0);

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public boolean isSpectator() {
        return false;
    }

    /** Drops the stack into the level at this entity's position. */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        // Unlike the game, client levels also spawn the item here, and the drop has no pickup
        // delay or motion.
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, position, stack);
        level.addFreshEntity(item);
        return item;
    }
}
