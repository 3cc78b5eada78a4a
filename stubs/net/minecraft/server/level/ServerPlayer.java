/* Stand-in for the server's class: a real server provides it, so it stays out of the built jar. */
package net.minecraft.server.level;

import net.minecraft.world.inventory.ContainerSynchronizer;

/** A player, holding its own synchronizer in the field that PaperCompat reads by name */
public class ServerPlayer {

    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer();
}
