// Stand-in of the host (Minecraft): a parrot, which parties while a jukebox near it plays.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Parrot extends LivingEntity {
    private static final Identifier JUKEBOX = Identifier.withDefaultNamespace("jukebox");
    public float flap;
    public float flapSpeed;
    public float oFlapSpeed;
    public float oFlap;
    private float flapping = 1.0F;
    private boolean partyParrot;
    @Nullable
    private BlockPos jukebox;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    @Override
    public float getMaxHealth() {
        return 6.0F;
    }

    /** A jukebox started or stopped playing near the parrot. */
    @Override
    public void setRecordPlayingNearby(BlockPos pos, boolean playing) {
        this.jukebox = pos;
        this.partyParrot = playing;
    }

    public boolean isPartyParrot() {
        return partyParrot;
    }

    /** The party ends when the jukebox is more than 3.46 blocks away or is no jukebox any more. */
    @Override
    public void aiStep() {
        if (jukebox == null || !jukebox.closerToCenterThan(position(), 3.46)
                || !JUKEBOX.equals(BuiltInRegistries.BLOCK.getKey(level().getBlockState(jukebox).getBlock()))) {
            partyParrot = false;
            jukebox = null;
        }
        super.aiStep();
        calculateFlapping();
    }

    /** Wings beat faster in the air and slow down on the ground. */
    private void calculateFlapping() {
        oFlap = flap;
        oFlapSpeed = flapSpeed;
        flapSpeed += (!onGround() && !isPassenger() ? 4 : -1) * 0.3F;
        flapSpeed = Math.max(0.0F, Math.min(flapSpeed, 1.0F));
        if (!onGround() && flapping < 1.0F) {
            flapping = 1.0F;
        }
        flapping *= 0.9F;
        if (!onGround() && getDeltaMovement().y < 0.0) {
            setDeltaMovement(getDeltaMovement().multiply(1.0, 0.6, 1.0));
        }
        flap += flapping * 2.0F;
    }
}
