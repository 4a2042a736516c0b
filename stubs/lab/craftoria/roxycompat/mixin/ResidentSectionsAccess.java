/* Stand-in for the game-side accessor ResidentSectionsAccess: the real one reaches into the game's renderer, which is not here. */
package lab.craftoria.roxycompat.mixin;

public interface ResidentSectionsAccess {}
