/* Stand-in for the Bukkit API's class: a real server provides it, so it stays out of the built jar. */
package org.bukkit.inventory;

/** A Bukkit item stack: a type and an amount */
public class ItemStack {

    private final String type;
    private final int amount;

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
