package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleParticleTypes;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

/**
 * Block entity for decocraft blocks. It holds the script countdown, the particle cadence, the lit
 * flag and the flipbook frame state, and all of them are saved to and read from NBT.
 */
public class DecocraftTileEntity extends class_2586 {

    private static final String NBT_COUNTER = "counter";
    private static final String NBT_FRAMETIME = "frametime";
    private static final String NBT_CURRENT_FRAME = "currentFrame";
    private static final String NBT_FRAME_TIMER = "frameTimer";
    private static final String NBT_LIT = "lit";
    private static final String NBT_PARTICLE_TIMER = "particleTimer";

    public final JsonContainer.Entry meta;
    private int counter;
    private int frametime;
    private boolean lit = true;
    private int currentFrame = 0;
    private int frameTimer = 0;
    private int particleTimer = 0;

    public DecocraftTileEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        // A null type falls back to the DECOCRAFT type, so callers may pass null.
        super(type != null ? type : ModuleTileEntities.DECOCRAFT, pos, state);

        if (state.method_26204() instanceof DecocraftBlock) {
            this.meta = ((DecocraftBlock)state.method_26204()).meta;
            // -1 switches the script countdown off in tick(). Only blocks whose meta has a script
            // start counting.
            this.counter = (meta != null && meta.script != null) ? meta.script.counter : -1;
            this.frametime = (meta != null && meta.flipbook != null) ? meta.flipbook.frametime : -1;
        } else {
            this.meta = null;
            this.counter = -1;
            this.frametime = -1;
        }
    }

    /**
     * counter and frametime start at -1 whatever meta holds, so the script stays off unless saved
     * NBT restores a counter.
     */
    public DecocraftTileEntity(class_2591<?> type, class_2338 pos, class_2680 state, JsonContainer.Entry meta) {
        super(type, pos, state);
        this.meta = meta;
        this.counter = -1;
        this.frametime = -1;
    }

    /**
     * When meta is given it must carry both script and flipbook, since both are read here without
     * null checks.
     */
    public DecocraftTileEntity(JsonContainer.Entry meta) {
        super(ModuleTileEntities.DECOCRAFT, class_2338.field_10980, null);

        if (meta != null) {
            this.meta = meta;
            this.counter = meta.script.counter;
            this.frametime = meta.flipbook.frametime;
        } else {
            this.meta = null;
            this.counter = -1;
            this.frametime = -1;
        }
    }

    /**
     * Static entry point for the ticker; it only forwards to the instance method.
     */
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, DecocraftTileEntity blockEntity) {
        blockEntity.tick();
    }

    private void tick() {
        // Script handling
        if (this.counter >= 0) {
            // The trigger fires when the count reaches exactly 0, then the count reloads. A
            // counter of 20 fires on every 20th tick. A counter loaded as 0 drops to -1 on the
            // first tick and never fires.
            this.counter--;
            if (this.counter == 0) {
                // The count is reloaded before the trigger runs, so the period stays the same
                // whatever the trigger does.
                this.counter = this.meta.script.counter;
                DecocraftBlock.script(this.method_10997(), this.method_11016(), this.method_11010(), this.meta.script.trigger);
            }
        }

        // Particle spawning (server side, sent to clients)
        if (this.meta != null && this.meta.script != null && this.meta.script.particles != null && !this.meta.script.particles.isEmpty()) {
            // Spawn particles every 3 ticks
            this.particleTimer++;
            // Spawns on every third tick (timer 1, 2, 3, then reset). The timer is saved, so the
            // rhythm carries across a reload.
            if (this.particleTimer >= 3) {
                this.particleTimer = 0;
                spawnParticles();
            }
        }
    }

    private void spawnParticles() {
        class_1937 world = this.method_10997();
        if (world == null || world.field_9236) {
            return; // Only spawn on server side
        }

        // The spawn call further down needs the server world type, not just a world that is not on
        // the client.
        if (!(world instanceof class_3218 serverWorld)) {
            return;
        }

        class_2680 state = this.method_11010();
        if (state == null || !(state.method_26204() instanceof DecocraftBlock)) {
            return;
        }

        DecocraftBlock block = (DecocraftBlock) state.method_26204();
        BBModel model = block.model;
        if (model == null) {
            return;
        }

        // Get block facing direction
        class_2350 facing = state.method_28498(class_2741.field_12481)
            ? (class_2350) state.method_11654(class_2741.field_12481)
            : class_2350.field_11043;

        // Get locators from model
        Map<String, Vector3> locators = model.getLocators();

        // Spawn particles for each emitter
        for (Map.Entry<String, JsonContainer.Particle> entry : this.meta.script.particles.entrySet()) {
            String anchorName = entry.getKey();
            JsonContainer.Particle particleConfig = entry.getValue();

            // Try to get position from model locators first
            Vector3 locatorPos = locators.get(anchorName);

            // Fallback to hardcoded positions if no locator found
            if (locatorPos == null) {
                // The fallback is looked up by the block's own meta model name, not by this
                // entity's meta.
                locatorPos = getFallbackPosition(anchorName, block.meta.model);
            }

            if (locatorPos == null) {
                continue;
            }

            // Convert from pixel coordinates to block coordinates
            // Apply rotation based on facing
            double x = this.field_11867.method_10263() + 0.5 + rotateX(locatorPos.x / 16.0, locatorPos.z / 16.0, facing);
            double y = this.field_11867.method_10264() + (locatorPos.y / 16.0);
            double z = this.field_11867.method_10260() + 0.5 + rotateZ(locatorPos.x / 16.0, locatorPos.z / 16.0, facing);

            // Get particle type
            class_2394 particleType = getParticleType(particleConfig.name);
            // Unknown or unprefixed particle names skip that emitter without error.
            if (particleType == null) {
                continue;
            }

            // Spawn particle
            double vx = particleConfig.vx;
            double vy = particleConfig.vy;
            double vz = particleConfig.vz;

            // Sends one particle per emitter per spawn, with zero spread and zero speed, so it
            // appears exactly at the computed point.
            serverWorld.method_14199(
                particleType,
                x, y, z,
                1, // count
                0.0, 0.0, 0.0, // spread
                0.0 // speed
            );
        }
    }

    /**
     * Only the shower_system model has fallbacks. Its five anchors sit 20.5 px up and 6.5 px deep,
     * at x = -2, -1, 0, 1, 2 px, one pixel apart.
     */
    private Vector3 getFallbackPosition(String anchorName, String modelName) {
        // Hardcoded fallback positions
        if (modelName != null && modelName.equals("shower_system")) {
            switch (anchorName) {
                case "water_1":
                    return new Vector3(-2.0f, 20.5f, 6.5f);
                case "water_2":
                    return new Vector3(0.0f, 20.5f, 6.5f);
                case "water_3":
                    return new Vector3(2.0f, 20.5f, 6.5f);
                case "water_4":
                    return new Vector3(-1.0f, 20.5f, 6.5f);
                case "water_5":
                    return new Vector3(1.0f, 20.5f, 6.5f);
            }
        }
        return null;
    }

    /**
     * Together with rotateZ this maps (x, z) to NORTH (-x, -z), SOUTH (x, z), EAST (-z, x) and
     * WEST (z, -x). Any other facing is treated as NORTH.
     */
    private double rotateX(double x, double z, class_2350 facing) {
        switch (facing) {
            case field_11043: return -x; // NORTH
            case field_11035: return x;  // SOUTH
            case field_11034: return -z; // EAST
            case field_11039: return z;  // WEST
            default: return -x;
        }
    }

    private double rotateZ(double x, double z, class_2350 facing) {
        switch (facing) {
            case field_11043: return -z; // NORTH
            case field_11035: return z;  // SOUTH
            case field_11034: return x;  // EAST
            case field_11039: return -x; // WEST
            default: return -z;
        }
    }

    /**
     * Only the listed names are recognised. A name needs its namespace prefix; a bare "splash"
     * returns null.
     */
    private class_2394 getParticleType(String name) {
        if (name == null) {
            return null;
        }

        // Handle namespaced particles
        if (name.startsWith("decocraft:")) {
            String particleName = name.substring("decocraft:".length());
            switch (particleName) {
                case "falling_water_random":
                    return ModuleParticleTypes.FALLING_WATER;
                case "smoke_normal":
                    return ModuleParticleTypes.SMOKE_NORMAL;
                case "smoke_small":
                    return ModuleParticleTypes.SMOKE_SMALL;
                case "flame_normal":
                    return ModuleParticleTypes.FLAME_NORMAL;
                case "flame_small":
                    return ModuleParticleTypes.FLAME_SMALL;
            }
        } else if (name.startsWith("minecraft:")) {
            String particleName = name.substring("minecraft:".length());
            switch (particleName) {
                case "splash":
                    return class_2398.field_11202;
                case "bubble":
                    return class_2398.field_11247;
                case "dripping_water":
                    return class_2398.field_11232;
                case "falling_water":
                    return class_2398.field_18306;
            }
        }

        return null;
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registryLookup) {
        // Only keys present in the tag overwrite fields; absent keys keep the values set by the
        // constructor.
        super.method_11014(nbt, registryLookup);

        if (nbt.method_10545(NBT_COUNTER)) {
            this.counter = nbt.method_10550(NBT_COUNTER);
        }
        if (nbt.method_10545(NBT_FRAMETIME)) {
            this.frametime = nbt.method_10550(NBT_FRAMETIME);
        }
        if (nbt.method_10545(NBT_CURRENT_FRAME)) {
            this.currentFrame = nbt.method_10550(NBT_CURRENT_FRAME);
        }
        if (nbt.method_10545(NBT_FRAME_TIMER)) {
            this.frameTimer = nbt.method_10550(NBT_FRAME_TIMER);
        }
        if (nbt.method_10545(NBT_LIT)) {
            this.lit = nbt.method_10577(NBT_LIT);
        }
        if (nbt.method_10545(NBT_PARTICLE_TIMER)) {
            this.particleTimer = nbt.method_10550(NBT_PARTICLE_TIMER);
        }
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registryLookup) {
        super.method_11007(nbt, registryLookup);

        // All six keys are always written, so a saved entity reloads its full state through the
        // reader above.
        nbt.method_10569(NBT_COUNTER, this.counter);
        nbt.method_10569(NBT_FRAMETIME, this.frametime);
        nbt.method_10569(NBT_CURRENT_FRAME, this.currentFrame);
        nbt.method_10569(NBT_FRAME_TIMER, this.frameTimer);
        nbt.method_10556(NBT_LIT, this.lit);
        nbt.method_10569(NBT_PARTICLE_TIMER, this.particleTimer);
    }

    public int getCurrentFrame() {
        return this.currentFrame;
    }

    public boolean isLit() {
        return this.lit;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
    }

    /**
     * Runs only when attached to a server world. On a client, or with no world, it does nothing.
     */
    private void syncToClients() {
        if (this.method_10997() instanceof class_3218 serverWorld) {
            serverWorld.method_14178().method_14128(this.method_11016());
        }
    }


    @Override
    public class_2487 method_16887(class_7225.class_7874 registryLookup) {
        return this.method_38244(registryLookup);
    }

    public class_2622 toUpdatePacket() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2596 method_38235() {
        return toUpdatePacket();
    }

}
