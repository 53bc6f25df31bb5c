// Stand-in of the host (Minecraft): what a player may do: creative building (instabuild), flight, building at all.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    /** Creative: blocks break at once and placing uses up nothing. */
    public boolean instabuild;
    public boolean mayBuild = true;
}
