/* Stand-in for the server's class, left out of the built jar. */
package net.minecraft.world.item;

public class ItemStack {

    private final String item;
    private final int count;

    /**
     * Takes the item as a String here; the server's ItemStack takes an ItemLike, and its getItem
     * returns an Item.
     */
    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }
}
