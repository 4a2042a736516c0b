/* Stand-in for the game-side class ResidentMask: the real one works inside the game's renderer, which is not here. */
package lab.craftoria.roxycompat.client;

public class ResidentMask {}
