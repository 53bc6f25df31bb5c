// Stand-in of the host (Minecraft): a kind of particle.
package net.minecraft.core.particles;

public abstract class ParticleType<T> {
}
