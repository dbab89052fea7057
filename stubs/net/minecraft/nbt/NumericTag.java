// Stand-in for the host (Minecraft): a byte, int or long NBT value.
package net.minecraft.nbt;

record NumericTag(byte id, long value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }
}
