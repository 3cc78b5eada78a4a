/* Stand-in for the server's class, left out of the built jar. */
package net.minecraft.server.level;

import net.minecraft.world.inventory.ContainerSynchronizer;

/**
 * Has a no-argument constructor here, while the server's ServerPlayer needs the server, a level
 * and a game profile.
 */
public class ServerPlayer {

    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer();
}
