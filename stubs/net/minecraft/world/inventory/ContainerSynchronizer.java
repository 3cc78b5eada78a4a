/* Stand-in for the server's class: a real server provides it, so it stays out of the built jar. */
package net.minecraft.world.inventory;

/** Syncs a player's open container to the client */
public class ContainerSynchronizer {
}
