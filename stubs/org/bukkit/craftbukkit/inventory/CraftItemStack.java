/* Stand-in for CraftBukkit's class, left out of the built jar. */
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.item.ItemStack;

public final class CraftItemStack {

    private CraftItemStack() {}

    /** Builds a new server stack from the Bukkit stack's type and amount */
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        // Copies only type and amount and throws on null; CraftBukkit also copies item meta and
        // returns an empty stack for null.
        return new ItemStack(stack.getType(), stack.getAmount());
    }
}
