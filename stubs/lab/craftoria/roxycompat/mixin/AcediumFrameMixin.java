/* Stand-in for the game-side mixin AcediumFrameMixin: the real one hooks the game's renderer, which is not here. */
package lab.craftoria.roxycompat.mixin;

public class AcediumFrameMixin {}
