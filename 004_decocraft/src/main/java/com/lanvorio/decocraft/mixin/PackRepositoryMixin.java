/*
 * Adds a required resource pack backed by DynamicDecocraftPack to a PackRepository the first time
 * reload runs on that instance. The injection at HEAD appends a RepositorySource to the sources
 * field before reload gathers packs, and a per-instance flag keeps later reloads from adding a
 * second copy.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.resources.DynamicDecocraftPack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.flag.FeatureFlagSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the dynamic Decocraft assets pack on the very first PackRepository.reload().
 * Runs at HEAD, mutating the source set before reload iterates it.
 */
@Mixin(PackRepository.class)
public class PackRepositoryMixin {

    @Shadow @Final @Mutable
    private Set<RepositorySource> sources;

    @Unique
    private boolean decocraft$registered = false;

    @Inject(method = "reload", at = @At("HEAD"))
    private void decocraft$addDynamicPack(CallbackInfo ci) {
        if (decocraft$registered) return;
        // Set before adding, so repeated reloads skip this block even when the add takes the
        // fallback path.
        decocraft$registered = true;

        // Invoked whenever the repository scans its sources; each call, metadata open and
        // resources open builds a fresh DynamicDecocraftPack.
        RepositorySource ours = consumer -> {
            PackLocationInfo locationInfo = new DynamicDecocraftPack().location();
            Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
                @Override
                public PackMetadataResources openMetadata(PackLocationInfo info) {
                    return new DynamicDecocraftPack();
                }

                @Override
                public Stream<PackResources> openResources(PackLocationInfo info, Pack.Metadata metadata) {
                    return Stream.of(new DynamicDecocraftPack());
                }
            };
            // Marked compatible, with an empty feature flag set and an empty list.
            Pack.Metadata metadata = new Pack.Metadata(
                    Component.literal("Decocraft dynamic assets"),
                    PackCompatibility.COMPATIBLE,
                    FeatureFlagSet.of(),
                    List.of()
            );
            // PackSelectionConfig(true, BOTTOM, false) makes the pack required, placed at the
            // bottom of the order, and not fixed in place.
            Pack pack = new Pack(locationInfo, supplier, metadata,
                    new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
            consumer.accept(pack);
        };

        try {
            sources.add(ours);
        } catch (UnsupportedOperationException e) {
            // The source set may be immutable; swap in a mutable copy.
            Set<RepositorySource> copy = new LinkedHashSet<>(sources);
            copy.add(ours);
            // The LinkedHashSet copy keeps existing sources in their order with ours last;
            // @Mutable is what permits replacing the final field.
            sources = copy;
        }
    }
}
