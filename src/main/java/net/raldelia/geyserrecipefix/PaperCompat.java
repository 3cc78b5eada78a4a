package net.raldelia.geyserrecipefix;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

import org.bukkit.craftbukkit.inventory.CraftItemStack;

/** Static shims that stand in for Mojang-mapped calls and field reads in patched classes */
public final class PaperCompat {

    /**
     * Volatile so a Field cached by one thread is visible to others; a race only repeats the
     * lookup and stores an equal Field.
     */
    private static volatile Field synchronizerField;

    private PaperCompat() {}

    /** Converts a Bukkit stack to a server stack via CraftItemStack.asNMSCopy */
    public static ItemStack fromBukkitCopy(org.bukkit.inventory.ItemStack stack) {
        return CraftItemStack.asNMSCopy(stack);
    }

    /** Reads ServerPlayer's "containerSynchronizer" field reflectively, caching the Field */
    public static ContainerSynchronizer containerSynchronizer(ServerPlayer player) {
        try {
            Field f = synchronizerField;
            if (f == null) {
                f = ServerPlayer.class.getDeclaredField("containerSynchronizer");
                f.setAccessible(true);
                synchronizerField = f;
            }
            return (ContainerSynchronizer) f.get(player);
        } catch (ReflectiveOperationException e) {
            // Covers both a missing field and denied access, so callers see one unchecked failure.
            throw new IllegalStateException(
                    "Could not read ServerPlayer.containerSynchronizer on this server version", e);
        }
    }
}
