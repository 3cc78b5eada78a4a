/* Stand-in for the server's class, left out of the built jar. */
package net.minecraft.world.inventory;

/**
 * An empty class here; in the server ContainerSynchronizer is an interface.
 */
public class ContainerSynchronizer {
}
