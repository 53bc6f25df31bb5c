/*
 * Drives a drip that falls until it lands, runs out of ticks, or sinks into fluid of its own kind.
 * Each tick, func_189213_a saves the current coordinates and counts down in preMoveUpdate. It then
 * pulls field_187130_j down by field_70545_g and moves, after which postMoveUpdate ends the
 * particle and spawns landParticle if field_187132_l is set. A surviving particle is damped and
 * checked against the fluid in its block. FactoryWaterRandom builds the water variant for only
 * about half of the requests.
 */
package com.lanvorio.decocraft.client.particles;

import java.util.Random;

import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.fluid.Fluid;
import net.minecraft.fluid.FluidState;
import net.minecraft.fluid.Fluids;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ParticleFallingLiquid extends SpriteTexturedParticle {

    private final Fluid type;
    private final IParticleData landParticle;

    public ParticleFallingLiquid(ClientWorld worldIn, double x, double y, double z, Fluid type, IParticleData landParticle) {
        super(worldIn, x, y, z);
        this.func_187115_a(0.01F, 0.01F);
        this.field_70545_g = 0.06F;
        this.type = type;
        this.landParticle = landParticle;
        // Countdown read by preMoveUpdate. Math.random() gives a divisor in [0.2, 1.0), so the
        // value runs from 64 up to 320; a draw of 0.5 gives 64 / 0.6 = 106.
        this.field_70547_e = (int) (64.0D / (Math.random() * 0.8D + 0.2D));
    }

    @Override
    public IParticleRenderType func_217558_b() {
        return IParticleRenderType.field_217602_b;
    }

    @Override
    public int func_189214_a(float partialTicks) {
        return super.func_189214_a(partialTicks);
    }

    @Override
    public void func_189213_a() {
        // Copies field_187126_f/g/h into field_187123_c/d/e before the move, so those hold last
        // tick's position.
        this.field_187123_c = this.field_187126_f;
        this.field_187124_d = this.field_187127_g;
        this.field_187125_e = this.field_187128_h;

        preMoveUpdate();

        if (!this.field_187133_m) {
            // Subtracts the 0.06 set in the constructor from the vertical component on every tick,
            // before it is passed to the move.
            this.field_187130_j -= (double) this.field_70545_g;
            this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
            postMoveUpdate();

            // Checked again because postMoveUpdate may have called func_187112_i in between.
            if (!this.field_187133_m) {
                this.field_187129_i *= 0.9800000190734863D;
                this.field_187130_j *= 0.9800000190734863D;
                this.field_187131_k *= 0.9800000190734863D;
                BlockPos pos = new BlockPos(this.field_187126_f, this.field_187127_g, this.field_187128_h);
                FluidState fluidstate = this.field_187122_b.func_204610_c(pos);

                // Ends the particle once its block holds the same fluid and its y coordinate is
                // below the block's base plus the surface height reported by the fluid state, so
                // it vanishes on reaching that surface.
                if (fluidstate.func_206886_c() == type && this.field_187127_g < (double) ((float) pos.func_177956_o() + fluidstate.func_215679_a(this.field_187122_b, pos))) {
                    this.func_187112_i();
                }
            }
        }
    }

    protected void preMoveUpdate() {
        // This is a post-decrement, so the old value is the one compared. A counter starting at 64
        // lets 64 ticks pass, and func_187112_i is called on the 65th.
        if (this.field_70547_e-- <= 0) {
            this.func_187112_i();
        }
    }

    protected void postMoveUpdate() {
        if (this.field_187132_l) {
            this.func_187112_i();
            field_187122_b.func_195594_a(landParticle, field_187126_f, field_187127_g, field_187128_h, 0, 0, 0);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class FactoryWaterRandom implements IParticleFactory<BasicParticleType> {

        protected final IAnimatedSprite sprite;

        public FactoryWaterRandom(IAnimatedSprite sprite) {
            this.sprite = sprite;
        }

        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // A fresh Random decides on each request, and false returns null, so roughly half of
            // the spawn calls produce no particle. The speed arguments are ignored.
            boolean doSpawn = new Random().nextBoolean();

            if (doSpawn) {
                ParticleFallingLiquid particle = new ParticleFallingLiquid(worldIn, x, y, z, Fluids.field_204546_a, ParticleTypes.field_218422_X);
                particle.func_70538_b(0.2F, 0.3F, 1.0F);
                particle.func_217568_a(this.sprite);

                return particle;
            }

            return null;
        }
    }
}
