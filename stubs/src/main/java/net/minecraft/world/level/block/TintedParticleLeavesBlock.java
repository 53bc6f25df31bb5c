// Stand-in of the host (Minecraft): leaves whose falling leaves take the tint of the foliage (oak leaves and others).
package net.minecraft.world.level.block;

public class TintedParticleLeavesBlock extends LeavesBlock {
    /** The chance a tick shows a falling leaf; the stand-in draws no particles. */
    protected final float leafParticleChance;

    public TintedParticleLeavesBlock(float leafParticleChance, Properties properties) {
        super(properties);
        this.leafParticleChance = leafParticleChance;
    }
}
