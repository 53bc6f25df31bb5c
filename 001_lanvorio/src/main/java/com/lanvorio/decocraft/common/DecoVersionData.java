/*
 * Persists one version string in a level's saved data under decocraft:version and decides from it
 * whether an upgrade warning is due. get() loads or creates the instance through TYPE, and the
 * codec reads and writes the single version field.
 */
package com.lanvorio.decocraft.common;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DecoVersionData extends SavedData {

    private static final Identifier DATA_NAME = Identifier.fromNamespaceAndPath("decocraft", "version");

    private String version = "";

    public DecoVersionData() {
    }

    public DecoVersionData(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        // Marking the data dirty is what makes the new version get written when the level saves.
        setDirty();
    }

    public static final Codec<DecoVersionData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("version").forGetter(d -> d.version)
            ).apply(instance, DecoVersionData::new)
    );

    /**
     * The no-argument constructor supplies the instance when the level has no saved entry yet.
     */
    public static final SavedDataType<DecoVersionData> TYPE = new SavedDataType<>(
            DATA_NAME, DecoVersionData::new, CODEC, DataFixTypes.LEVEL
    );

    public static DecoVersionData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean needsUpgradeWarning() {
        if (version == null || version.isEmpty()) {
            return true;
        }
        try {
            // Only the part before the first dot is parsed. "3.2.1" gives 3 and warns, "4.0" gives
            // 4 and does not, and "beta" throws, which also warns.
            int major = Integer.parseInt(version.split("\\.")[0]);
            return major < 4;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
