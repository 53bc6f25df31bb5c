/*
 * Keeps particles that the shader can animate in float buffers that mirror three RGBA32F textures,
 * and draws them as one instanced quad per record slot. A spawn checks eligibility and a cached
 * curve table, claims a slot in the alpha or glow layer and an emitter id, writes an eight-texel
 * record and widens the dirty row band. Each draw sweeps expired slots and ids, rebases time once
 * it grows large, and creates the textures on first need. It then uploads dirty records, new curve
 * tables and each id's anchor and light, and issues one indexed instanced draw per non-empty
 * layer. All state is static and shared. An emitter counts as shown only if markShown ran since
 * the previous draw, because draw advances the frame counter that marks are compared against.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.client.render.mirror.MirrorWorldRenderer;
import com.lanvorio.decocraft.mixin.client.RenderTypeAccessor;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * GPU-animated Bedrock particles. Each eligible particle's state is written once at spawn into a
 * records texture (position, velocity, acceleration, lifetime, size, colour, atlas rect, emitter id
 * and baked curve table), and from then on the vertex shader turns age into the live transform.
 *
 * <p>The draw is instanced: one quad per live record, one {@code drawIndexed} per layer.
 */
public final class DecoGpuParticles {

    /**
     * Only static members; no instances are made.
     */
    private DecoGpuParticles() {}

    /** Live toggle; with it off every spawn takes the CPU path. */
    public static volatile boolean enabled = true;

    /** Set when a frame throws; the GPU path then stays off for the rest of the session. */
    private static boolean broken;

    /** Texture units and sampler names of the instanced particle shaders. */
    public static final int RECORDS_UNIT = 24;
    /**
     * Units 24 to 26 are the ones bindTextures activates as GL_TEXTURE24 to GL_TEXTURE26 and
     * passes to glBindSampler, so a change here has to be matched there.
     */
    public static final int EMITTERS_UNIT = 25;
    public static final int CURVES_UNIT = 26;
    public static final String RECORDS_SAMPLER = "DecoParticles";
    public static final String EMITTERS_SAMPLER = "DecoParticleEmitters";
    public static final String CURVES_SAMPLER = "DecoParticleCurves";

    /** Width of every data texture, in RGBA32F texels. */
    private static final int WIDTH = 1024;

    /**
     * Texels per record: position+spawn time, velocity+lifetime, acceleration+drag, uv, half size+id+curve,
     * colour, rotation+speed+lit, reserved.
     */
    private static final int TEXELS = 8;

    /** Per-layer slot capacity. Layer 0 is drawn by the alpha pass, layer 1 by the glow pass. */
    public static final int LAYER_SLOTS = 8192;

    /** Two layers ({@value #LAYER_SLOTS} slots each), laid out as rows of {@code WIDTH / TEXELS} records. */
    private static final int SLOTS = LAYER_SLOTS * 2;
    /**
     * 16384 slots times 8 texels, over 1024 texels per row, gives 128 rows, 64 per layer; since
     * WIDTH is a multiple of TEXELS, no record straddles two rows.
     */
    private static final int RECORD_ROWS = SLOTS * TEXELS / WIDTH;

    /** Emitter ids; id 0 is never handed out. */
    private static final int EMITTER_IDS = 4 * 1024;
    /** One texel per id, so the anchor table is four rows. */
    private static final int EMITTER_ROWS = EMITTER_IDS / WIDTH;

    /** Half-size of the box tested against the frustum, and slack added to the render distance. */
    private static final double REACH = 4.0;

    /** Seconds per game tick. */
    private static final float TICK = 0.05f;

    /** Once the frame time passes this many seconds, {@link #rebase} moves the zero forward. */
    private static final float REBASE_SECONDS = 3600.0F;

    // ---- Records (per-instance state, one row block per layer) ----------------------

    private static FloatBuffer records;

    /** Time in seconds each slot dies at; the sweep frees a dead slot. */
    private static final float[] expiry = new float[SLOTS];

    /**
     * Slot occupancy: layer 0 uses bits 0 to 8191 and layer 1 bits 8192 to 16383, and spawn takes
     * the lowest clear bit in its layer.
     */
    private static final BitSet used = new BitSet(SLOTS);

    /** Per-layer high-water mark of live records: each pass draws only its own range. */
    private static final int[] high = new int[2];

    /** Rows touched since the last upload; only that band re-uploads. */
    private static int dirtyFrom = Integer.MAX_VALUE;
    /**
     * dirtyTo below dirtyFrom, as in this reset state of -1 and MAX_VALUE, means there is nothing
     * to upload.
     */
    private static int dirtyTo = -1;

    /**
     * These GL texture names stay -1 until ensureTextures creates them on the first frame with
     * live records.
     */
    private static int recordsTexture = -1;
    private static int emittersTexture = -1;
    /**
     * CPU copy of the emitter table, allocated together with its texture in ensureTextures, so
     * uploadEmitters relies on that call coming first.
     */
    private static FloatBuffer emitterData;

    /** A zeroed four-vertex buffer the instanced draw binds. */
    private static GpuBuffer quad;

    // ---- Baked curves ---------------------------------------------------------------

    /**
     * Where the baked curve tables live. A table's first texel holds its row count, 1 if it is sampled
     * by share of life (0 by tick), and the flags of the output groups it drives; each row then takes
     * three texels.
     */
    private static final int CURVE_ROWS = 64;
    /**
     * 65536 texels of curve storage; a by-share table has 64 rows (193 texels), and a by-tick
     * table has at most 512 rows (1537 texels).
     */
    private static final int CURVE_TEXELS = WIDTH * CURVE_ROWS, SHARE_ROWS = CURVE_ROWS, MAX_TICK_ROWS = CURVE_ROWS * 8;

    private static FloatBuffer curves;
    /**
     * Next free texel; starting at 1 leaves texel 0 unused, so a table handle is never 0, the
     * value curveFor reserves for nothing varies with age.
     */
    private static int curveNext = 1;
    /**
     * Set when buildCurve writes a table, cleared by uploadCurves.
     */
    private static boolean curvesDirty;
    private static int curvesTexture = -1;

    // ---- Emitters -------------------------------------------------------------------

    /** Which emitter an id is currently lent to. */
    private static final Object[] owner = new Object[EMITTER_IDS];

    /** World anchor per id; records store positions relative to it. */
    private static final double[] anchor = new double[EMITTER_IDS * 3];

    /** Time the latest record under each id dies at; the id stays reserved until then. */
    private static final float[] idExpiry = new float[EMITTER_IDS];

    /** Frame and packed light an id was last marked shown at. */
    private static final long[] shownFrame = new long[EMITTER_IDS];
    private static final int[] shownLight = new int[EMITTER_IDS];

    /** Id high-water mark, so no pass or sweep visits ids above it. */
    private static int idHigh = 1;
    /**
     * Frame counter compared with shownFrame; it starts at 1, so an id whose shownFrame was reset
     * to 0 never counts as shown.
     */
    private static long frame = 1;

    // ---- Time -----------------------------------------------------------------------

    /** Game time origin, taken on first use and reset whenever no record is live. */
    private static long base = Long.MIN_VALUE;

    /** Dynamic transform inputs: no tint, no offset, no texture transform. */
    private static final Vector4f WHITE = new Vector4f(1, 1, 1, 1);

    private static final Vector3f ZERO_OFFSET = new Vector3f();

    private static final Matrix4f IDENTITY_TEX = new Matrix4f();

    private static final Identifier PARTICLE_ATLAS = Identifier.fromNamespaceAndPath("minecraft",
            "textures/atlas/particles.png");

    // ---- Eligibility and curves -----------------------------------------------------

    /** Whether a particle type can be animated by the shader at all; anything else stays on the CPU. */
    static boolean eligible(SnowstormParticle data) {
        // Any missing piece of the definition rules the particle out rather than assuming
        // defaults.
        if (data == null || data.particleEffect == null || data.particleEffect.components == null) return false;
        SnowstormParticle.ParticleEffect effect = data.particleEffect;
        SnowstormParticle.Components c = effect.components;
        if (effect.description == null || effect.description.basicRenderParameters == null
                || effect.description.basicRenderParameters.texture == null) return false;
        // Collision, parametric motion, local space and expiry rules are not modelled by the shader.
        if (c.particleMotionCollision != null || c.particleMotionParametric != null
                || c.emitterLocalSpace != null || c.particleExpireIfInBlocks != null
                || c.particleExpireIfNotInBlocks != null || c.particleKillPlane != null) return false;
        // The record carries a fixed lifetime only, so a per-particle expiration expression cannot
        // be followed.
        if (c.particleLifetimeExpression != null
                && c.particleLifetimeExpression.expirationExpression != null) return false;
        // Only rotation acceleration and rotation drag rule it out; the record holds just an
        // initial rotation and a constant rotation speed.
        if (c.particleMotionDynamic != null && (c.particleMotionDynamic.rotationAcceleration != null
                || c.particleMotionDynamic.rotationDragCoefficient != null)) return false;
        SnowstormParticle.ParticleAppearanceBillboard billboard = c.particleAppearanceBillboard;
        if (billboard == null) return false;
        String mode = billboard.facingCameraMode;
        // A null mode passes; any mode other than rotate_xyz or lookat_xyz, compared ignoring
        // case, keeps the particle on the CPU.
        if (mode != null && !mode.equalsIgnoreCase("rotate_xyz") && !mode.equalsIgnoreCase("lookat_xyz")) return false;
        // A flipbook changes the atlas rect over time, while the record holds one fixed rect.
        return billboard.uv == null || billboard.uv.flipbook == null;
    }

    /**
     * The curve table a particle type animates by, built once and cached on the particle data.
     * {@code Integer.MIN_VALUE} means not built yet, {@code -1} not representable, {@code 0} nothing
     * varies with age; anything else is the table's first texel.
     */
    static int curveFor(SnowstormEmitter emitter) {
        SnowstormParticle data = emitter.getParticleData();
        // The cached result, including -1 and 0, is returned directly, so each particle data is
        // probed only once.
        if (data.gpuCurve != Integer.MIN_VALUE) return data.gpuCurve;
        int curve;
        try {
            curve = buildCurve(emitter);
        } catch (RuntimeException e) {
            curve = -1;
        }
        data.gpuCurve = curve;
        return curve;
    }

    private static int buildCurve(SnowstormEmitter e) {
        float life = 1.0F;

        // Probes use a nominal lifetime of 1 s; a null look at age 0 means the look cannot be
        // probed at all.
        float[] base = e.probeLook(0.0F, life, PROBE_A);
        if (base == null) return -1;
        float[] again = e.probeLook(0.45F * life, life, PROBE_A);
        // Probing the same age twice has to give equal looks, otherwise the look is not a pure
        // function of age and inputs.
        if (again == null || !same(again, e.probeLook(0.45F * life, life, PROBE_A), 0, 10)) return -1;

        // A group that changes with age must not depend on the random inputs, and must scale either with
        // absolute age (by tick, axis 1) or with share of life (by share, axis 2); all groups share one axis.
        int flags = 0, axis = 0;
        // GROUPS splits the ten look values into indices 0 to 1, 2 to 5 and 6 to 9, giving flag
        // bits 1, 2 and 4.
        for (int g = 0; g < GROUPS.length; g++) {
            int from = GROUPS[g][0], to = GROUPS[g][1];
            boolean ages = false;
            // A group ages if any probed share gives values that differ from those at age 0.
            for (float share : PROBE_SHARES) {
                if (!same(base, e.probeLook(share * life, life, PROBE_A), from, to)) ages = true;
            }
            if (!ages) continue;

            boolean byTick = true, byShare = true;
            for (float share : PROBE_SHARES) {
                float[] a = e.probeLook(share * life, life, PROBE_A);
                // The same age and life with different random inputs must match, or one table
                // could not serve every particle.
                if (!same(a, e.probeLook(share * life, life, PROBE_B), from, to)) return -1;
                // Keeping the age but stretching the life by 1.7 leaves a tick-driven group
                // unchanged.
                if (!same(a, e.probeLook(share * life, life * 1.7F, PROBE_A), from, to)) byTick = false;
                // Stretching age and life together by 1.7 keeps the share fixed, so a share-driven
                // group stays unchanged.
                if (!same(a, e.probeLook(share * life * 1.7F, life * 1.7F, PROBE_A), from, to)) byShare = false;
            }
            int wants = byTick ? 1 : byShare ? 2 : 0;
            // A group fitting both axes accepts whichever axis is already set. Example: a
            // by-tick-only group sets axis 1; a later by-share-only group then returns -1, while
            // one that fits both keeps axis 1.
            if (wants == 0 || (axis != 0 && axis != wants && !(byTick && byShare))) return -1;
            if (axis == 0 || !(byTick && byShare)) axis = wants;
            flags |= 1 << g;
        }
        // No group ages, so 0 tells the caller that no table is needed.
        if (flags == 0) return 0;

        // By-tick tables are sampled once per tick up to a bit past the longest probed lifetime;
        // by-share tables sample one normalized life.
        float tableLife;
        int rows;
        if (axis == 1) {
            float longest = 0.0F;
            // Lifetime can differ per particle, so the longest of 32 draws sizes the table.
            for (int i = 0; i < 32; i++) longest = Math.max(longest, e.probeLifetime());
            tableLife = longest * 1.1F + TICK;
            // Example: a longest lifetime of 2 s gives a table life near 2.25 s and about 47 rows,
            // one per 0.05 s tick plus two spare, capped at 512.
            rows = Math.min(MAX_TICK_ROWS, (int) Math.ceil(tableLife * 20.0F) + 2);
        } else {
            tableLife = 1.0F;
            rows = SHARE_ROWS;
        }
        int texels = 1 + 3 * rows;
        if (curves == null) curves = MemoryUtil.memCallocFloat(CURVE_TEXELS * 4);
        // When the store is full the type gets -1 and stays on the CPU; curveNext only ever grows,
        // so table space is not reclaimed.
        if (curveNext + texels > CURVE_TEXELS) return -1;

        int first = curveNext;
        curveNext += texels;
        // Header texel: row count, 1 for by-share sampling, the group flags, and a spare zero.
        curves.put(first * 4, rows).put(first * 4 + 1, axis == 2 ? 1.0F : 0.0F)
                .put(first * 4 + 2, flags).put(first * 4 + 3, 0.0F);
        for (int row = 0; row < rows; row++) {
            // Each row: look[0..1] halved, then look[2..9] across the next two texels.
            float age = axis == 1 ? row * TICK
                    : (float) row / (rows - 1) * tableLife;
            // Row r has age r × 0.05 s by tick, or r/63 of a one-second life by share, so share
            // row 63 is the end of life.
            float[] look = e.probeLook(age, tableLife, PROBE_A);
            if (look == null) return -1;
            // Row r starts at texel first + 1 + 3r; multiplying by 4 converts texels to floats.
            int at = (first + 1 + row * 3) * 4;
            curves.put(at, look[0] / 2.0F).put(at + 1, look[1] / 2.0F)
                    .put(at + 2, 0.0F).put(at + 3, 0.0F);
            curves.put(at + 4, look[2]).put(at + 5, look[3]).put(at + 6, look[4]).put(at + 7, look[5]);
            curves.put(at + 8, look[6]).put(at + 9, look[7]).put(at + 10, look[8]).put(at + 11, look[9]);
        }
        // Flags the store for uploadCurves, which re-sends every row up to curveNext.
        curvesDirty = true;
        return first;
    }

    private static boolean same(float[] a, float[] b, int from, int to) {
        if (a == null || b == null) return false;
        // Compares only indices from (inclusive) to to (exclusive); example: at a[i] = 100 the
        // allowed gap is 1e-3, and at 0.5 it is 1e-5.
        for (int i = from; i < to; i++) {
            // Relative tolerance, never tighter than 1e-5 absolute.
            if (Math.abs(a[i] - b[i]) > 1.0e-5F * Math.max(1.0F, Math.abs(a[i]))) return false;
        }
        return true;
    }

    /**
     * Two fixed sets of random inputs fed to probeLook; fixed values make the probes repeatable.
     */
    private static final float[] PROBE_A = {0.13F, 0.57F, 0.71F, 0.29F};
    private static final float[] PROBE_B = {0.83F, 0.21F, 0.36F, 0.94F};
    /**
     * Shares of life probed for each group.
     */
    private static final float[] PROBE_SHARES = {0.0F, 0.05F, 0.2F, 0.45F, 0.7F, 0.95F};
    private static final int[][] GROUPS = {{0, 2}, {2, 6}, {6, 10}};

    /**
     * Position and velocity after {@code steps} whole ticks of linear drag and constant acceleration,
     * from the spawn position, in closed form.
     */
    static void flight(ParticleInstance p, double steps) {
        // f is the per-tick velocity multiplier from linear drag, clamped to the range 1e-4 to 1;
        // example: drag 2 gives f = 0.9.
        double dt = TICK, f = Math.min(1.0, Math.max(1.0e-4, 1.0 - p.linearDragCoefficient * dt));
        Vec3 v0 = p.velocity == null ? Vec3.ZERO : p.velocity, a = p.acceleration == null ? Vec3.ZERO : p.acceleration;

        Vec3 moved;
        Vec3 velocity;
        // Near-zero drag would divide by almost zero below, so the drag-free sums are used: after
        // 10 ticks the displacement is v0 × 0.5 plus a × 0.1375.
        if (f > 0.99999) {
            moved = v0.scale(dt * steps).add(a.scale(dt * dt * steps * (steps + 1.0) * 0.5));
            velocity = v0.add(a.scale(dt * steps));
        } else {
            // velocity_k = f^k v0 + a dt f (1 - f^k) / (1 - f); the distance is its sum over the steps.
            double fn = Math.pow(f, steps);
            // sum = f + f² + … + f^steps; with f = 0.9 and 10 steps, fn ≈ 0.349 and sum ≈ 5.86, so
            // v0 contributes 0.293 of its per-second length.
            double sum = f * (1.0 - fn) / (1.0 - f);
            moved = v0.scale(dt * sum).add(a.scale(dt * dt * f / (1.0 - f) * (steps - sum)));
            velocity = v0.scale(fn).add(a.scale(dt * f * (1.0 - fn) / (1.0 - f)));
        }

        // Position is rebuilt from spawnPosition rather than advanced from the current one, so
        // repeated calls do not compound.
        p.position = p.spawnPosition.add(moved);
        p.velocity = velocity;
    }

    /** Game ticks since {@link #base}, taking the origin on first use. */
    private static long gameTime(Level level) {
        long t = level.getGameTime();
        // Keeping the origin near first use keeps the float second counts small, where float
        // precision is finer.
        if (base == Long.MIN_VALUE) base = t;
        return t - base;
    }

    private static float tickSeconds(Level level) {
        return gameTime(level) * TICK;
    }

    /** Seconds at this frame: {@link #tickSeconds} plus the partial tick. */
    private static float frameSeconds(Level level) {
        // Adds the fraction of the current tick, so the time advances between ticks.
        return (gameTime(level) + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true)) * TICK;
    }

    // ---- Spawn ------------------------------------------------------------------------

    /**
     * Record one spawned particle for the shader to animate.
     *
     * @return {@code true} if the record now exists, meaning the caller must not also draw the
     *         particle on the CPU.
     */
    static boolean spawn(SnowstormEmitter emitter, ParticleInstance p, float[] uv, boolean glow) {
        // Returning false in any of these early cases leaves the particle to the CPU.
        if (!enabled || broken) return false;
        int curve = curveFor(emitter);
        // -1 means the look cannot be baked; 0 (nothing ages) still qualifies.
        if (curve < 0) return false;
        Level level = Minecraft.getInstance().level;
        if (level == null || p.position == null) return false;

        int layer = glow ? 1 : 0;
        // Lowest free slot in the layer; the glow search starts at 8192, and a result at or past
        // the layer's end means the layer is full.
        int slot = used.nextClearBit(layer * LAYER_SLOTS);
        if (slot >= (layer + 1) * LAYER_SLOTS) return false;
        // The id is taken before any slot state changes, so a failure here leaves the slots
        // untouched.
        int id = idOf(emitter, p.position, level);
        if (id < 0) return false;

        // The 16384-slot store (524288 zeroed floats) is allocated on the first spawn.
        if (records == null) records = MemoryUtil.memCallocFloat(SLOTS * TEXELS * 4);
        // The record's spawn time is one tick before the current tick.
        float t0 = tickSeconds(level) - TICK, end = t0 + p.maxLifetime;

        // Expiry drives the sweep, and idExpiry keeps the id reserved until its last record dies,
        // even after release.
        used.set(slot);
        expiry[slot] = end;
        idExpiry[id] = Math.max(idExpiry[id], end);
        // high is one past the top occupied slot within the layer; example: slot 8200 in the glow
        // layer lifts high[1] to at least 9.
        high[layer] = Math.max(high[layer], slot - layer * LAYER_SLOTS + 1);

        // One record, 8 texels (32 floats).
        int at = slot * TEXELS * 4;
        // Missing velocity or acceleration is written as zero, and a missing or short colour as
        // opaque white.
        Vec3 v = p.velocity == null ? Vec3.ZERO : p.velocity, a = p.acceleration == null ? Vec3.ZERO : p.acceleration;
        float[] colour = p.color != null && p.color.length >= 4 ? p.color : new float[]{1, 1, 1, 1};
        float[] size = p.getBillboardSize();
        // Position is written relative to the emitter's anchor.
        put(at, (float) (p.position.x - anchor[id * 3]), (float) (p.position.y - anchor[id * 3 + 1]),
                (float) (p.position.z - anchor[id * 3 + 2]), t0);
        // Texel 1 carries the lifetime in w; together with t0 from texel 0, this fixes the
        // record's end time.
        put(at + 4, (float) v.x, (float) v.y, (float) v.z, p.maxLifetime);
        put(at + 8, (float) a.x, (float) a.y, (float) a.z, p.linearDragCoefficient);
        put(at + 12, uv[0], uv[1], uv[2], uv[3]);
        // Half size, then the emitter id and the curve table.
        put(at + 16, size[0] / 2.0F, size[1] / 2.0F, id, curve);
        put(at + 20, colour[0], colour[1], colour[2], colour[3]);
        // texel 6: rotation, rotation speed, and whether the particle is lit; glow particles never are.
        SnowstormParticle.ParticleEffect effect = emitter.getParticleData().particleEffect;
        // A particle is lit only when its effect has a lighting component and it is not in the
        // glow layer.
        boolean lit = effect.components.particleAppearanceLighting != null && !glow;
        put(at + 24, p.rotation, p.rotationSpeed, lit ? 1.0F : 0.0F, 0.0F);
        put(at + 28, 0, 0, 0, 0); // texel 7: reserved

        // Example: slot 130 starts at texel 1040, in row 1; both ends always fall in the same row
        // because 1024 is a multiple of 8.
        int firstRow = (slot * TEXELS) / WIDTH, lastRow = (slot * TEXELS + TEXELS - 1) / WIDTH;
        // The dirty band only grows until uploadRecords sends it and resets it.
        dirtyFrom = Math.min(dirtyFrom, firstRow);
        dirtyTo = Math.max(dirtyTo, lastRow);
        return true;
    }

    private static void put(int at, float x, float y, float z, float w) {
        records.put(at, x).put(at + 1, y).put(at + 2, z).put(at + 3, w);
    }

    /**
     * The emitter's id, allocated on first spawn. A free id has no owner and no live record under it;
     * the emitter's position at that spawn becomes the id's anchor.
     */
    private static int idOf(SnowstormEmitter emitter, Vec3 at, Level level) {
        int id = emitter.gpuId;
        // The emitter's id is reused only while this emitter still owns it; a released or swept id
        // forces a new allocation.
        if (id > 0 && id < EMITTER_IDS && owner[id] == emitter) return id;
        float now = tickSeconds(level);
        // Linear scan for the lowest id that has no owner and whose records have all died, so ids
        // are taken in order from 1.
        for (int i = 1; i < EMITTER_IDS; i++) {
            if (owner[i] == null && idExpiry[i] <= now) {
                owner[i] = emitter;
                anchor[i * 3] = at.x;
                anchor[i * 3 + 1] = at.y;
                anchor[i * 3 + 2] = at.z;
                // Reset so that a recycled id does not count as shown from its previous owner's
                // mark.
                shownFrame[i] = 0;
                emitter.gpuId = i;
                idHigh = Math.max(idHigh, i + 1);
                return i;
            }
        }
        // All 4095 usable ids are busy, so the caller falls back to the CPU.
        return -1;
    }

    /** The emitter went; its id is free once every record drawn under it has died. */
    static void release(SnowstormEmitter emitter) {
        int id = emitter.gpuId;
        // Only ownership is cleared; idExpiry still blocks reuse until the records under the id
        // have died.
        if (id > 0 && id < EMITTER_IDS && owner[id] == emitter) owner[id] = null;
        // With gpuId at -1, any later spawn from this emitter goes through a fresh allocation.
        emitter.gpuId = -1;
    }

    /**
     * Marks an emitter shown this frame with its light, if it lies within render distance and its box
     * is inside the camera frustum. The mirror pass never marks anything.
     */
    static void markShown(SnowstormEmitter emitter, Vec3 at, int light) {
        int id = emitter.gpuId;
        // Emitters without a current id have nothing on the GPU to mark.
        if (id <= 0 || id >= EMITTER_IDS || owner[id] != emitter) return;
        if (MirrorWorldRenderer.RENDERING_MIRROR) return;
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 eye = camera.position();
        // Example: a render distance of 12 chunks gives 196 blocks; only the horizontal distance
        // is tested.
        double far = mc.options.getEffectiveRenderDistance() * 16 + REACH;
        double dx = at.x - eye.x, dz = at.z - eye.z;
        if (dx * dx + dz * dz > far * far) return;
        // An 8-block cube around the emitter is tested against the cull frustum.
        if (!camera.getCullFrustum().isVisible(new AABB(
                at.x - REACH, at.y - REACH, at.z - REACH, at.x + REACH, at.y + REACH, at.z + REACH))) return;
        shownFrame[id] = frame;
        shownLight[id] = light;
    }

    // ---- Frame ------------------------------------------------------------------------

    /** Draws this frame's GPU particles; a failure turns the path off for the session. */
    public static void draw() {
        try {
            drawFrame();
        } catch (RuntimeException e) {
            // broken makes spawn refuse and drawFrame return early from now on.
            broken = true;
            Decocraft.LOGGER.error("Decocraft: GPU particles failed, back to the CPU path for this session", e);
        } finally {
            // Runs even on failure or early return, so marks only match uploads in the draw that
            // follows them.
            frame++;
        }
    }

    private static void drawFrame() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing spawned yet (records is null) or no level, so nothing is drawn.
        if (broken || records == null || mc.level == null) return;
        float now = frameSeconds(mc.level);
        // Sweeping first makes the high-water marks below reflect this frame's time.
        sweep(now);
        if (high[0] == 0 && high[1] == 0) {
            // With no slot in use the time origin is dropped, so the next spawn counts from zero
            // again; the id times go with it, once, not on every empty frame.
            if (used.isEmpty() && base != Long.MIN_VALUE) {
                base = Long.MIN_VALUE;
                Arrays.fill(idExpiry, 0.0F);
            }
            return;
        }
        // Past one hour everything is shifted back so the float seconds keep their precision, and
        // now is recomputed against the new base.
        if (now > REBASE_SECONDS) {
            rebase();
            now = frameSeconds(mc.level);
        }

        // Textures, and with them emitterData, have to exist before the uploads that follow.
        ensureTextures();
        uploadRecords();
        uploadCurves();
        uploadEmitters(mc, now);

        // The render type only supplies the textures bound to each pass (the particle atlas).
        RenderType type = RenderTypes.entityTranslucent(PARTICLE_ATLAS);
        RenderSetup setup = ((RenderTypeAccessor) type).decocraft$getState();
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        // Writes the model-view, with the neutral tint, offset and texture matrix, into the
        // dynamic uniform slice bound below as DynamicTransforms.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(modelView, WHITE, ZERO_OFFSET, IDENTITY_TEX);

        // Draw into the main target, unless an output override is set.
        RenderTarget target = mc.getMainRenderTarget();
        GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        // Depth is attached only when the target uses depth.
        GpuTextureView depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride
                        : target.getDepthTextureView())
                : null;

        // Created once as four zeroed vertices of the pipeline's vertex size, so every attribute
        // the buffer supplies reads zero.
        if (quad == null) {
            ByteBuffer zeros = MemoryUtil.memCalloc(DecoBlockRenderTypes.PARTICLE_GPU_PIPELINE.getVertexFormat().getVertexSize() * 4);
            try {
                quad = RenderSystem.getDevice().createBuffer(
                        () -> "Decocraft GPU particle quad", GpuBuffer.USAGE_VERTEX, zeros);
            } finally {
                MemoryUtil.memFree(zeros);
            }
        }
        RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        // Sequential quad indices, enough for one quad: 6 indices making two triangles.
        GpuBuffer indexBuffer = sequential.getBuffer(6);

        for (int layer = 0; layer < 2; layer++) {
            if (high[layer] == 0) continue;
            RenderPipeline pipeline = layer == 1 ? DecoBlockRenderTypes.PARTICLE_GPU_GLOW_PIPELINE : DecoBlockRenderTypes.PARTICLE_GPU_PIPELINE;
            // Rebind the record, emitter and curve units before every pass.
            bindTextures();
            // No clear colour or clear depth is given, so the pass draws over what is already in
            // the target.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Decocraft GPU particles", colorView, OptionalInt.empty(), depthView, OptionalDouble.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                // The atlas textures from the render type's setup are bound on top of the data
                // units bound just before.
                for (Map.Entry<String, RenderSetup.TextureAndSampler> tex : setup.getTextures().entrySet()) {
                    pass.bindTexture(tex.getKey(), tex.getValue().textureView(), tex.getValue().sampler());
                }
                pass.setIndexBuffer(indexBuffer, sequential.type());
                pass.setVertexBuffer(0, quad);
                pass.setUniform("DynamicTransforms", transform);
                // 6 indices per instance and high[layer] instances: one per slot below the mark,
                // including free slots below it.
                pass.drawIndexed(0, 0, 6, high[layer]);
            }
        }
    }

    // ---- Maintenance ---------------------------------------------------------------------

    /** Free the slots and ids whose records have died, and lower the high-water marks to match. */
    private static void sweep(float now) {
        for (int layer = 0; layer < 2; layer++) {
            int first = layer * LAYER_SLOTS;
            int top = 0;
            // Visits only occupied slots below the layer's mark; top ends as one past the last
            // survivor.
            for (int slot = used.nextSetBit(first); slot >= 0 && slot < first + high[layer];
                 slot = used.nextSetBit(slot + 1)) {
                // Example: high 5, with slots 0 and 3 living until 10 s and slot 4 dying at 8 s;
                // at now 9, slot 4 is freed and high becomes 4.
                if (expiry[slot] <= now) used.clear(slot);
                else top = slot - first + 1;
            }
            high[layer] = top;
        }
        int topId = 1;
        for (int id = 1; id < idHigh; id++) {
            // Expired ids lose their owner even if the emitter still holds gpuId; idOf then sees
            // the mismatch and allocates again.
            if (idExpiry[id] <= now) owner[id] = null;
            else topId = id + 1;
        }
        // idHigh drops to one past the last id with a live record.
        idHigh = topId;
    }

    /**
     * Move the time origin forward by {@link #REBASE_SECONDS}, shifting every held record's spawn time
     * and every expiry with it, and re-upload all records.
     */
    private static void rebase() {
        float shift = REBASE_SECONDS;
        // 3600 s is 72000 ticks, so base moves exactly as far as the times below are shifted.
        base += (long) (shift * 20.0F);
        for (int slot = used.nextSetBit(0); slot >= 0; slot = used.nextSetBit(slot + 1)) {
            // Float 3 of each record is texel 0's w, the spawn time.
            int at = slot * TEXELS * 4 + 3;
            records.put(at, records.get(at) - shift);
            expiry[slot] -= shift;
        }
        // Clamped at 0, so an already-expired id stays free.
        for (int id = 1; id < EMITTER_IDS; id++) idExpiry[id] = Math.max(0.0F, idExpiry[id] - shift);
        // Every record changed, so the whole texture is marked dirty.
        dirtyFrom = 0;
        dirtyTo = RECORD_ROWS - 1;
    }

    private static void ensureTextures() {
        if (recordsTexture < 0) {
            recordsTexture = makeTexture(RECORD_ROWS);
            // A fresh texture is empty: everything live has to go up, not just what changed since.
            dirtyFrom = 0;
            dirtyTo = RECORD_ROWS - 1;
        }
        if (emittersTexture < 0) {
            emittersTexture = makeTexture(EMITTER_ROWS);
            // Four rows of RGBA floats, one texel per id.
            emitterData = MemoryUtil.memCallocFloat(WIDTH * EMITTER_ROWS * 4);
        }
        if (curvesTexture < 0) {
            curvesTexture = makeTexture(CURVE_ROWS);
            // A new texture needs every built table sent.
            curvesDirty = true;
        }
    }

    private static int makeTexture(int rows) {
        int texture = GL11C.glGenTextures();
        // Unit 24 is borrowed to bind the new texture, and unit 0 is restored afterwards.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE24);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
        // Nearest filtering with a single mip level means sampling returns stored values without
        // blending.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        // Allocates storage only; the contents arrive later through glTexSubImage2D.
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA32F, WIDTH, rows, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, (FloatBuffer) null);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        return texture;
    }

    /** Unpack state persists on the GL context; reset it before each upload. */
    private static void unpackReset() {
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        // Zero row length and skips with alignment 4 make the source read as tightly packed rows
        // of WIDTH texels.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
    }

    /** Ship the rows that changed: contiguous, so one {@code glTexSubImage2D} for the band. */
    private static void uploadRecords() {
        if (dirtyTo < dirtyFrom) return;
        GlStateManager._activeTexture(GL13C.GL_TEXTURE24);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, recordsTexture);
        unpackReset();
        // Position and limit select rows dirtyFrom to dirtyTo, 4096 floats each.
        records.position(dirtyFrom * WIDTH * 4).limit((dirtyTo + 1) * WIDTH * 4);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, dirtyFrom, WIDTH, dirtyTo - dirtyFrom + 1, GL11C.GL_RGBA, GL11C.GL_FLOAT, records);
        // clear restores the full limit, which the absolute puts in spawn and rebase are checked
        // against.
        records.clear();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        dirtyFrom = Integer.MAX_VALUE;
        dirtyTo = -1;
    }

    /** Upload the rows holding built tables, when a table was added since the last upload. */
    private static void uploadCurves() {
        if (!curvesDirty || curves == null) return;
        // Example: curveNext 1930 needs 2 rows, and the whole store from row 0 is re-sent.
        int rows = (curveNext + WIDTH - 1) / WIDTH;
        GlStateManager._activeTexture(GL13C.GL_TEXTURE26);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, curvesTexture);
        unpackReset();
        curves.position(0).limit(rows * WIDTH * 4);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, WIDTH, rows, GL11C.GL_RGBA, GL11C.GL_FLOAT, curves);
        curves.clear();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        curvesDirty = false;
    }

    /**
     * Upload each id's anchor relative to the camera and its packed light, or 0 when the emitter was
     * not shown this frame. Texel 0 carries the current time.
     */
    private static void uploadEmitters(Minecraft mc, float now) {
        Vec3 eye = mc.gameRenderer.getMainCamera().position();
        // Id 0 is never handed out, so its texel is free to carry the frame time.
        emitterData.put(0, now).put(1, 0.0F).put(2, 0.0F).put(3, 0.0F);
        for (int id = 1; id < idHigh; id++) {
            int at = id * 4;
            // An id is shown only when marked in this frame and still owned.
            boolean shown = owner[id] != null && shownFrame[id] == frame;
            // The camera offset is taken in doubles before narrowing to float, so nearby anchors
            // keep small, precise values.
            emitterData.put(at, (float) (anchor[id * 3] - eye.x));
            emitterData.put(at + 1, (float) (anchor[id * 3 + 1] - eye.y));
            emitterData.put(at + 2, (float) (anchor[id * 3 + 2] - eye.z));
            // Packed as 1 + block light + sky light * 256.
            int light = shownLight[id];
            // Example: packed light 0xF000F0 gives 1 + 240 + 240 × 256 = 61681; an unshown id
            // writes 0, and the added 1 keeps a shown emitter at zero light distinct from that.
            emitterData.put(at + 3, shown ? 1.0F + (light & 0xFFFF & 0xFF) + ((light >>> 16) & 0xFF) * 256.0F : 0.0F);
        }
        // Only the rows up to the id high-water mark.
        int rows = (idHigh + WIDTH - 1) / WIDTH;
        // Example: idHigh 1500 sends 2 rows, since (1500 + 1023) / 1024 = 2.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE25);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, emittersTexture);
        unpackReset();
        emitterData.position(0).limit(rows * WIDTH * 4);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, WIDTH, rows, GL11C.GL_RGBA, GL11C.GL_FLOAT, emitterData);
        emitterData.clear();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    /** Bind the three data textures to units 24, 25 and 26 with no sampler object. */
    private static void bindTextures() {
        GlStateManager._activeTexture(GL13C.GL_TEXTURE24);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, recordsTexture);
        // Sampler 0 on each unit means the texture's own nearest filtering applies, not any
        // sampler object left bound there.
        GL33C.glBindSampler(RECORDS_UNIT, 0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE25);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, emittersTexture);
        GL33C.glBindSampler(EMITTERS_UNIT, 0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE26);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, curvesTexture);
        GL33C.glBindSampler(CURVES_UNIT, 0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    /** Drop every record and emitter id. */
    public static void clear() {
        // The record buffer, curve store and textures stay allocated; spawn overwrites slots as
        // they are claimed again.
        used.clear();
        high[1] = high[0] = 0;
        // Emitters keep their gpuId, but with no owner, idOf hands them a fresh id.
        Arrays.fill(owner, null);
        Arrays.fill(idExpiry, 0.0F);
        idHigh = 1;
        // The time origin is taken again on next use.
        base = Long.MIN_VALUE;
    }
}
