// Stand-in of the host (Minecraft): draws players and mannequins with the player model (wide or slim arms).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class AvatarRenderer<AvatarlikeEntity extends LivingEntity> extends LivingEntityRenderer<AvatarlikeEntity, AvatarRenderState, PlayerModel> {
    /**
     * The skin here is a fixed default texture chosen by the slim flag, unlike Minecraft, which
     * draws each avatar's own skin.
     */
    private static final Identifier WIDE_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final Identifier SLIM_SKIN = Identifier.withDefaultNamespace("textures/entity/player/slim/alex.png");

    private final ItemModelResolver itemModelResolver;
    private final boolean slim;

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        // No layers are added here, unlike Minecraft, whose avatar renderer adds armour, held
        // items, cape and more.
        super(context, new PlayerModel(PlayerModel.createRoot(slim), slim), 0.5F);
        this.itemModelResolver = context.getItemModelResolver();
        this.slim = slim;
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(AvatarlikeEntity entity, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.isCrouching = entity.isCrouching();
        state.slim = slim;
        ArmedEntityRenderState.extractArmedEntityRenderState(entity, state, itemModelResolver, partialTicks);
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.slim ? SLIM_SKIN : WIDE_SKIN;
    }
}
