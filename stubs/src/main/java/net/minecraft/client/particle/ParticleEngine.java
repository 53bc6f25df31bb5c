// Stand-in of the host (Minecraft): the client's particles: made when the level adds one, ticked each client tick (the
// dead ones leave), and drawn each frame as quads facing the camera, on the particle atlas.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Holds and draws client particles. Minecraft asks the provider registered for a particle type and
 * gets null when there is none, but this stub builds a plain Particle for any options and draws
 * each one as a fixed 0.1-block quad spanning the whole particle atlas.
 */
public class ParticleEngine {
    /** The most particles kept; past it the oldest go. */
    private static final int MAX_PARTICLES = 16384;
    private static final float QUAD_SIZE = 0.1F;

    private final List<Particle> particles = new ArrayList<>();
    private @Nullable ClientLevel level;

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public @Nullable Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (level == null) {
            return null;
        }
        Particle particle = new Particle(level, options, x, y, z, xd, yd, zd);
        add(particle);
        return particle;
    }

    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) {
            particles.remove(0);
        }
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** The live particles, oldest first. */
    public List<Particle> getParticles() {
        return particles;
    }

    /** Each particle as a quad facing the camera, relative to it. */
    public void render(Camera camera, float partialTick, MultiBufferSource bufferSource) {
        if (particles.isEmpty() || level == null) {
            return;
        }
        Vec3 cam = camera.position();
        Quaternionf facing = new Quaternionf(camera.rotation());
        VertexConsumer buffer = bufferSource.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_PARTICLES));
        for (Particle particle : particles) {
            float x = (float) (particle.getX(partialTick) - cam.x);
            float y = (float) (particle.getY(partialTick) - cam.y);
            float z = (float) (particle.getZ(partialTick) - cam.z);
            int light = LevelRenderer.getLightCoords(level, BlockPos.containing(particle.getX(), particle.getY(), particle.getZ()));
            float[][] corners = {{-1, -1, 0, 1}, {-1, 1, 0, 0}, {1, 1, 1, 0}, {1, -1, 1, 1}};
            for (float[] corner : corners) {
                Vector3f at = facing.transform(new Vector3f(corner[0], corner[1], 0.0F)).mul(QUAD_SIZE).add(x, y, z);
                buffer.addVertex(at.x, at.y, at.z, -1, corner[2], corner[3], OverlayTexture.NO_OVERLAY, light, 0.0F, 0.0F, 1.0F);
            }
        }
    }
}
