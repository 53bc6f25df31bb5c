/*
 * Defines a flame particle with its own motion, shrinking size and brightening light, plus two
 * factories that share one sprite set. They differ only in that FactorySmall passes 0.5F to
 * func_70541_f after creation. Size and light both follow the same progress fraction:
 * field_70546_d plus the partial tick, divided by field_70547_e.
 */
package com.lanvorio.decocraft.client.particles;

import net.minecraft.client.particle.DeceleratingParticle;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ParticleFlame extends DeceleratingParticle {

    public ParticleFlame(ClientWorld world, double x, double y, double z, double vx, double vy, double vz) {
        super(world, x, y, z, vx, vy, vz);
    }

    @Override
    public IParticleRenderType func_217558_b() {
        return IParticleRenderType.field_217602_b;
    }

    @Override
    public void func_187110_a(double pX, double pY, double pZ) {
        // Offsets the box from func_187116_l directly by the requested amounts and then calls
        // func_187118_j, replacing the inherited body of this method.
        this.func_187108_a(this.func_187116_l().func_72317_d(pX, pY, pZ));
        this.func_187118_j();
    }

    @Override
    public float func_217561_b(float pScaleFactor) {
        // Shrinks quadratically with progress: at f = 0.5 the factor is 1 - 0.125 = 0.875, and at
        // f = 1 it reaches 0.5.
        float f = ((float)this.field_70546_d + pScaleFactor) / (float)this.field_70547_e;
        return this.field_70544_f * (1.0F - f * f * 0.5F);
    }

    public int func_189214_a(float pPartialTick) {
        float f = ((float)this.field_70546_d + pPartialTick) / (float)this.field_70547_e;
        // Clamped so that partial ticks past the end cannot push the boost beyond its full amount.
        f = MathHelper.func_76131_a(f, 0.0F, 1.0F);
        int i = super.func_189214_a(pPartialTick);
        // The packed value keeps one level in the low byte and another in bits 16 to 23. Only the
        // low one is raised, by up to 240 as progress goes from 0 to 1 (for example +120 at f =
        // 0.5). It is then capped at 240 before the two are packed back together.
        int j = i & 255;
        int k = i >> 16 & 255;
        j = j + (int)(f * 15.0F * 16.0F);
        if (j > 240) {
            j = 240;
        }

        return j | k << 16;
    }

    @OnlyIn(Dist.CLIENT)
    public static class FactoryNormal implements IParticleFactory<BasicParticleType> {

        private final IAnimatedSprite sprite;

        public FactoryNormal(IAnimatedSprite spriteSet) {
            this.sprite = spriteSet;
        }

        public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double vX, double vY, double vZ) {
            ParticleFlame particleFlame = new ParticleFlame(world, x, y, z, vX, vY, vZ);
            particleFlame.func_217568_a(this.sprite);

            return particleFlame;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class FactorySmall implements IParticleFactory<BasicParticleType> {

        private final IAnimatedSprite sprite;

        public FactorySmall(IAnimatedSprite spriteSet) {
            this.sprite = spriteSet;
        }

        public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double vX, double vY, double vZ) {
            ParticleFlame particleFlame =  new ParticleFlame(world, x, y, z, vX, vY, vZ);
            particleFlame.func_217568_a(this.sprite);
            particleFlame.func_70541_f(0.5F);

            return particleFlame;
        }
    }
}
