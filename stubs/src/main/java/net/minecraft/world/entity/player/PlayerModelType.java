// Stand-in of the host (Minecraft): the two player model shapes a skin uses, slim and wide arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM("slim", "slim"),
    WIDE("wide", "default");

    private final String id;
    private final String legacyServicesId;

    PlayerModelType(String id, String legacyServicesId) {
        this.id = id;
        this.legacyServicesId = legacyServicesId;
    }

    public String getSerializedName() {
        return id;
    }

    public String legacyServicesId() {
        return legacyServicesId;
    }
}
