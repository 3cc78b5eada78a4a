/* Stand-in for the Bukkit API's class, left out of the built jar. */
package org.bukkit.inventory;

public class ItemStack {

    private final String type;
    private final int amount;

    /**
     * Takes the type as a String here, where Bukkit's ItemStack takes a Material and getType
     * returns that Material.
     */
    public ItemStack(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
