// Stand-in for the game (Minecraft): a count of one item kind.
package net.minecraft.world.item;

public final class ItemStack {
    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void shrink(int amount) {
        // Floors at zero; the game stores the plain difference.
        count = Math.max(0, count - amount);
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }
}
