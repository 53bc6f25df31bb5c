/*
 * Resolves which instrument block a player is carrying and playing, and builds that player's rig
 * pose from it. carried() holds the shared test: the block has held-instrument meta and its music
 * is playing with a musician. apply() samples the instrument's hold clip and adds strum and fret
 * clips on top, timed from the live strike strength and note that MusicPlayer.arm reports. Seated
 * players take their legs from SeatPose, applied first. The bone lookup in carriedBone() and the
 * carrier lookup let other code find the player and bone a carried instrument hangs from.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

// Pose of a player carrying and playing an instrument: a hold animation with strum and fret layers on top,
// driven by the instrument's current notes.
public final class HeldPose
{
    private HeldPose()
    {
    }

    public static @Nullable AnimatedTileEntity instrument(LivingEntity entity)
    {

        // Not while riding a decocraft vehicle.
        if (!(entity instanceof Player) || entity.getVehicle() instanceof DecoVehicleEntity)
        {
            return null;
        }
        // CARRIED maps a player's UUID to the position of the instrument block they carry.
        BlockPos pos = MusicPlayer.CARRIED.get(entity.getUUID());
        AnimatedTileEntity te = pos == null ? null : carried(entity.level(), pos);
        // The player must also be the instrument's current musician, not just listed as carrying
        // it.
        return te != null && entity.getUUID().equals(te.music().musician()) ? te : null;
    }

    /** The player carrying the instrument at {@code pos}, or null while nobody is carrying it. */
    public static @Nullable Player carrier(@Nullable Level level, BlockPos pos)
    {
        // An empty CARRIED map skips the block entity lookup entirely.
        if (level == null || MusicPlayer.CARRIED.isEmpty())
        {
            return null;
        }
        AnimatedTileEntity te = carried(level, pos);
        return te == null ? null : level.getPlayerByUUID(te.music().musician());
    }

    /** The bone a carried instrument hangs from. Null = not carried. */
    public static @Nullable String carriedBone(AnimatedTileEntity te)
    {
        if (MusicPlayer.CARRIED.isEmpty() || te.getLevel() == null)
        {
            return null;
        }
        AnimatedTileEntity carried = carried(te.getLevel(), te.getBlockPos());
        // carried() has already checked that meta, music and held exist, so this chain cannot hit
        // a missing link.
        return carried == null ? null : carried.getMeta().music.held.bone;
    }

    private static @Nullable AnimatedTileEntity carried(Level level, BlockPos pos)
    {
        return level.getBlockEntity(pos) instanceof AnimatedTileEntity te
                && te.getMeta() != null && te.getMeta().music != null && te.getMeta().music.held != null
                && te.music() != null && te.music().playing() && te.music().musician() != null
               ? te : null;
    }

    /** Compose the carried-instrument pose onto {@code rider}. False when the entity carries no instrument
    or the instrument has no animation file. */
    public static boolean apply(LivingEntity entity, LivingEntityRenderState state, VehicleRiderState rider, float partial)
    {
        AnimatedTileEntity te = instrument(entity);
        if (te == null)
        {
            return false;
        }
        JsonContainer.Held held = te.getMeta().music.held;
        if (held.file == null)
        {
            return false;
        }

        boolean seated = entity.isPassenger(); // seated riders take their legs from the seat pose
        // The seat pose is applied first and its rig pose captured; if SeatPose does not apply,
        // seat is null and the legs end up null.
        float[][] seat = seated && SeatPose.apply(entity, state, rider, partial) ? rider.decocraft$rigPose() : null;

        MusicPlayer music = te.music();
        float[] tune = new float[3];
        float[] chords = new float[3];
        // Channel 1 is read as the tune and channel 0 as the chords; component 0 is used as strike
        // strength and component 2 as the note.
        music.arm(entity.level(), 1, tune);
        music.arm(entity.level(), 0, chords);
        float strike = Mth.clamp(Math.max(tune[0], chords[0]), 0f, 1f);
        // Strike maps onto the first half of the strum clip: strike 1 lands at half its length,
        // strike 0.4 at a fifth.
        float strumAt = strike * 0.5f * PlayerAnimPose.length(held.file, held.strum);
        float note = tune[2] > 0f ? tune[2] : chords[2]; // the tune's note wins over the chords'
        // With low 40 and high 52, note 46 sits halfway through the fret clip; max(1, ...) avoids
        // dividing by zero when high equals low.
        float fretAt = Mth.clamp((note - held.low) / Math.max(1, held.high - held.low), 0f, 1f)
                       * PlayerAnimPose.length(held.file, held.fret);

        float[][] parts = PlayerAnimPose.parts(new PlayerAnimPose.Bones()
        {
            @Override
            public float[] get(String bone, boolean rot)
            {
                // Hold, with the strum and fret layers added on top.
                float[] sum = PlayerAnimPose.sample(held.file, held.hold, bone, rot, 0f);
                float[] s = PlayerAnimPose.sample(held.file, held.strum, bone, rot, strumAt);
                float[] f = PlayerAnimPose.sample(held.file, held.fret, bone, rot, fretAt);
                // Layers add up per axis, so strum and fret clips are authored as offsets from the
                // hold.
                return new float[]{sum[0] + s[0] + f[0], sum[1] + s[1] + f[1], sum[2] + s[2] + f[2]};
            }

            @Override
            public boolean turns(String bone)
            {
                return PlayerAnimPose.turns(held.file, held.hold, bone)
                       || PlayerAnimPose.turns(held.file, held.strum, bone)
                       || PlayerAnimPose.turns(held.file, held.fret, bone);
            }
        });
        // Legs come from the seat when seated, and are left alone when the hold doesn't animate them.
        for (String leg : new String[]{"rightLeg", "leftLeg"})
        {
            // Right leg fills part 4 and left leg part 5 of the rig pose array.
            int i = leg.equals("rightLeg") ? 4 : 5;
            if (seated)
            {
                parts[i] = seat != null ? seat[i] : null;
            }
            else if (!PlayerAnimPose.turns(held.file, held.hold, leg))
            {
                // A null part leaves that leg to whatever other pose sets it.
                parts[i] = null;
            }
        }

        rider.decocraft$setRigPose(parts);
        return true;
    }
}
