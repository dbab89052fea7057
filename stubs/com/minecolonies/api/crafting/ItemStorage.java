// Stand-in for the host (MineColonies): an item and an amount of it.
package com.minecolonies.api.crafting;

import net.minecraft.world.item.ItemStack;

public class ItemStorage {
    private final ItemStack stack;
    private final int amount;

    public ItemStorage(ItemStack stack, int amount) {
        this.stack = stack;
        this.amount = amount;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object other) {
        // Only the item and the amount are compared here, while MineColonies' ItemStorage also
        // compares data components unless it is set to ignore them.
        return other instanceof ItemStorage storage && storage.stack.getItem() == stack.getItem() && storage.amount == amount;
    }

    @Override
    public int hashCode() {
        return 31 * stack.getItem().hashCode() + amount;
    }

    @Override
    public String toString() {
        return amount + "x " + stack.getItem();
    }
}
