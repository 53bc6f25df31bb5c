/*
 * Adds the client /decocraft rider command, which builds a list of diagnostic lines about the
 * vehicle the local player rides and sends each line as its own chat message. report reads the
 * vehicle's VehicleProfile for seat count, model yaw, forward vector and scale. It then compares
 * each hand and foot rest point with the vehicle's limb target, and finally asks RiderPose for the
 * four limb targets and the torso lean they imply.
 */
package com.lanvorio.decocraft.client.command;

import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * {@code /decocraft rider}: reports the seat, limb targets and rigs of the Decocraft
 * vehicle the player is riding.
 */
public final class VehicleRiderCommand {

    private VehicleRiderCommand() {}

    public static void register(RegisterClientCommandsEvent event) {
        var root = Commands.literal("decocraft")
                .then(Commands.literal("rider")
                        .executes(ctx -> {
                            for (String line : report()) {
                                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                            }
                            return 1;
                        }));
        event.getDispatcher().register(root);
    }

    private static List<String> report() {
        List<String> out = new ArrayList<>();
        LocalPlayer player = Minecraft.getInstance().player;
        // A null player, or a vehicle that is not a DecoVehicleEntity, gives a single line of
        // explanation, and the command still returns 1.
        if (player == null || !(player.getVehicle() instanceof DecoVehicleEntity vehicle)) {
            out.add("Not riding a Decocraft vehicle.");
            return out;
        }
        VehicleProfile p = vehicle.profile();
        if (p == null) {
            out.add("Vehicle has no profile.");
            return out;
        }
        int seat = vehicle.seatOf(player);
        float yaw = vehicle.getYRot();

        out.add(String.format(Locale.ROOT,
                "entry %s seat %d of %d, heading %.1f, model yaw %.0f, forward (%.0f, %.0f, %.0f), scale %.2f",
                vehicle.entryId(), seat, p.seats.size(), yaw,
                p.modelYaw, p.forward[0], p.forward[1], p.forward[2], p.scale));

        // A seat index past the end of the profile's seat list prints the zero vector instead of
        // throwing.
        Vec3 node = seat < p.seats.size() ? p.seats.get(seat) : Vec3.ZERO;
        // This is the rider's world position minus the vehicle's, printed beside the vanilla
        // attachment point so the two can be compared.
        Vec3 rel = player.position().subtract(vehicle.position());
        Vec3 attachment = player.getVehicleAttachmentPoint(vehicle);
        out.add(String.format(Locale.ROOT,
                "seat node (model blocks) %s; rider origin - vehicle %s; vehicle attachment %s; rider body yaw %.1f head %.1f",
                fmt(node), fmt(rel), fmt(attachment), player.yBodyRot, player.yHeadRot));

        for (int i = 0; i < p.hands.size(); i++) {
            Vec3 rest = p.hands.get(i).rest(p.scale);
            // The true first argument goes with the hands loop; the feet loop below passes false
            // with the same remaining arguments.
            Vec3 world = vehicle.limbTarget(true, i, 1.0f, true);
            out.add(String.format(Locale.ROOT, "hand %d: model %s -> world offset %s",
                    i, fmt(rest), fmt(world)));
        }
        for (int i = 0; i < p.feet.size(); i++) {
            Vec3 rest = p.feet.get(i).rest(p.scale);
            Vec3 world = vehicle.limbTarget(false, i, 1.0f, true);
            out.add(String.format(Locale.ROOT, "foot %d: model %s -> world offset %s",
                    i, fmt(rest), fmt(world)));
        }

        // Entries 0 to 3 of the result are read in the order of names below; a null entry prints
        // as none.
        float[][] targets = RiderPose.limbTargets(
                vehicle, player, yaw, 1.0f, 0.9375f, true);
        String[] names = {"left arm", "right arm", "left leg", "right leg"};
        for (int i = 0; i < 4; i++) {
            out.add(names[i] + " target (model units): "
                    + (targets[i] == null ? "none" : fmt(targets[i])));
        }
        // The lean comes only from the two arm targets and is in radians, converted to degrees for
        // the printed line.
        float lean = RiderPose.torsoLean(targets[0], targets[1]);
        out.add(String.format(Locale.ROOT,
                "torso lean %.1f degrees (shoulders at x +-5, y 2; reach 10)",
                Math.toDegrees(lean)));
        out.add(String.format(Locale.ROOT, "rigs: %d (%s)", p.rigs.size(),
                p.rigFor(seat) == null ? "none animated for this seat" : "animated rig in use"));
        return out;
    }

    /**
     * Both overloads print three components to two decimals with Locale.ROOT, so (1.234, 0, -0.5)
     * becomes (1.23, 0.00, -0.50).
     */
    private static String fmt(Vec3 v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    private static String fmt(float[] v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v[0], v[1], v[2]);
    }
}
