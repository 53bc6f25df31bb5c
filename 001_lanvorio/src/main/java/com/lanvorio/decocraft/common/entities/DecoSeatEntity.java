package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.ModuleEntities;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2945;

public class DecoSeatEntity extends class_1297 {
    private class_2338 source;

    public DecoSeatEntity(class_1299<DecoSeatEntity> decoSeatEntityEntityType, class_1937 level) {
        super(decoSeatEntityEntityType, level);
        this.field_5960 = true;
    }

    public DecoSeatEntity(class_1937 level) {
        super(ModuleEntities.SEAT, level);
        this.field_5960 = true;
    }

    public DecoSeatEntity(class_1937 level, class_2338 source, class_243 offset) {
        this(level);
        this.source = source;
        // Position is the block corner plus offset. Source (10, 64, -3) with offset (0.5, 0.4,
        // 0.5) gives (10.5, 64.4, -2.5).
        this.method_23327(source.method_10263() + offset.field_1352, source.method_10264() + offset.field_1351, source.method_10260() + offset.field_1350);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Only the type constructors leave source null. Tag read and write are empty, so a
        // reloaded seat anchors to its own method_24515() position rather than the block it was
        // made for.
        if (this.source == null) {
            this.source = method_24515();
        }

        // Removal runs only where field_9236 is false, so one side decides when the seat goes.
        if (!method_37908().field_9236) {
            // Drop the seat once method_5685() is empty or the state at source answers
            // method_26215().
            if (method_5685().isEmpty() || method_37908().method_8320(source).method_26215()) {
                method_31472();
                method_37908().method_8452(method_24515(), method_37908().method_8320(method_24515()).method_26204());
            }
        }
    }

    protected void method_5865(class_1297 entity, class_1297.class_4738 moveFunction) {
        if (method_5626(entity)) {
            moveFunction.accept(entity, this.method_23317(), this.method_23318(), this.method_23321());
        }
    }

    @Override
    public class_243 method_24829(class_1309 passenger) {
        if (source != null) {
            class_243[] spaces = {
                    new class_243(source.method_10263() + 1.5, source.method_10264() + 1, source.method_10260() + 0.5),
                    new class_243(source.method_10263() - 0.5, source.method_10264() + 1, source.method_10260() + 0.5),

                    new class_243(source.method_10263() + 0.5, source.method_10264() + 1, source.method_10260() + 1.5),
                    new class_243(source.method_10263() + 0.5, source.method_10264() + 1, source.method_10260() - 0.5),
                    new class_243(source.method_10263() + 0.5, source.method_10264() + 1, source.method_10260() + 0.5),
            };
            for (class_243 space : spaces) {
                // Shifts the passenger's current box by (space minus its position) to test the box
                // as it would be at that spot.
                if (method_37908().method_8587(passenger, passenger.method_5829().method_997(space.method_1020(passenger.method_19538())))) {
                    return space;
                }
            }
        }
        // Reached when source is null or none of the five spots passes.
        return super.method_24829(passenger);
    }

    protected void method_5693(class_2945.class_9222 builder) {

    }

    protected void method_5749(class_2487 tag) {

    }

    protected void method_5652(class_2487 tag) {

    }

    public boolean method_6034() {
        return true;
    }
}
