/*
 * Builds smoke on RisingParticle with one fixed set of arguments. Both factories pass their shared
 * sprite set into the constructor and differ only in the size multiplier: 1.0 for FactoryNormal
 * and 0.5 for FactorySmall.
 */
package com.lanvorio.decocraft.client.particles;

import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.RisingParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ParticleSmoke extends RisingParticle {

    public ParticleSmoke(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, float quadSizeMult, IAnimatedSprite sprites) {
        // Apart from position, velocity, quadSizeMult and sprites, every argument is a constant,
        // so all smoke particles behave alike except for size. Unlike the flame factories, the
        // sprite set goes through the super constructor rather than through func_217568_a.
        super(world, x, y, z, 0.1F, 0.1F, 0.1F, vx, vy, vz, quadSizeMult, sprites, 0.3F, 8, 0.004D, true);
    }

    @OnlyIn(Dist.CLIENT)
    public static class FactoryNormal implements IParticleFactory<BasicParticleType> {

        private final IAnimatedSprite sprite;

        public FactoryNormal(IAnimatedSprite spriteSet) {
            this.sprite = spriteSet;
        }

        public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double vX, double vY, double vZ) {
            return new ParticleSmoke(world, x, y, z, vX, vY, vZ, 1.0F, this.sprite);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class FactorySmall implements IParticleFactory<BasicParticleType> {

        private final IAnimatedSprite sprite;

        public FactorySmall(IAnimatedSprite spriteSet) {
            this.sprite = spriteSet;
        }

        public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double vX, double vY, double vZ) {
            return new ParticleSmoke(world, x, y, z, vX, vY, vZ, 0.5F, this.sprite);
        }
    }
}
