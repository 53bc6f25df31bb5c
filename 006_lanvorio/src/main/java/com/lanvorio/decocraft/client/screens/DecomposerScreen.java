/*
 * Client-side screen for DecomposerContainer that draws the decomposer panel and an inventory
 * strip from one 256×256 texture, then draws a close button, a crafting toggle, a crafting
 * progress bar and a fuel bar over them. Their state comes from the menu's crafting and fuel
 * arrays, read again on every render call. Left presses are tested against fixed rectangles
 * measured from f_97735_ and f_97736_. A press on the toggle flips crafting[0] on the menu and
 * sends the new value to the server as a CDecomposerCraft packet.
 */
package com.lanvorio.decocraft.client.screens;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.common.containers.DecomposerContainer;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class DecomposerScreen extends AbstractContainerScreen<DecomposerContainer> {
    private static final ResourceLocation DECOMPOSER_LOCATION = new ResourceLocation("decocraft", "gui/decomposer.png");
    /**
     * Panel height and the texture row where the inventory strip starts: the constructor stores it
     * in f_97727_, and the background reads the strip from this row.
     */
    private static final int INVENTORY_TOP = 110;
    private static final int INVENTORY_WIDTH = 171;
    private static final int INVENTORY_HEIGHT = 29;
    private static final int CLOSE_LEFT = 93;
    private static final int CLOSE_TOP = 3;
    private static final int CLOSE_WIDTH = 11;
    private static final int CLOSE_HEIGHT = 11;
    private static final int CRAFTING_LEFT = 71;
    private static final int CRAFTING_TOP = 86;
    private static final int CRAFTING_WIDTH = 24;
    private static final int CRAFTING_HEIGHT = 11;
    /**
     * Full width in pixels of the crafting bar, reached when crafting[1] is 40.
     */
    private static final float CRAFTING_MAX_LENGHT = 17f;
    /**
     * Full width in pixels of the fuel bar; render clamps the computed width to this.
     */
    private static final float FUEL_MAX_LENGHT = 23f;

    /**
     * Hit box that the last left press landed in; m_6348_ sets it back to NONE on any left
     * release.
     */
    private Button currentButton = Button.NONE;

    private enum Button {
        NONE,
        CRAFTING,
        CLOSE
    }

    public DecomposerScreen(DecomposerContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 107 by 110, and the background draws the panel region with exactly these
        // two sizes.
        f_97726_ = 107;
        f_97727_ = INVENTORY_TOP;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
    }

    @Override
    public void m_6305_(PoseStack matrix, int x, int y, float partialTicks) {
        m_7333_(matrix);
        super.m_6305_(matrix, x, y, partialTicks);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f,1f,1f,1f);
        RenderSystem.m_157456_(0, DECOMPOSER_LOCATION);
        m_93133_(matrix, f_97735_ + CLOSE_LEFT, f_97736_ + CLOSE_TOP, 108f, 11f, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
        m_93133_(matrix, f_97735_ + CRAFTING_LEFT, f_97736_ + CRAFTING_TOP, 108f, 0f, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);
        // Only CLOSE has a pressed sprite; the crafting control is drawn from crafting[0] below
        // instead.
        switch (currentButton) {
            case CLOSE:
                m_93133_(matrix, f_97735_ + CLOSE_LEFT, f_97736_ + CLOSE_TOP, 236f, 34f, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
            break;
            default: break;
        }
        if (f_97732_.crafting[0] == 1) {
            m_93133_(matrix, f_97735_ + CRAFTING_LEFT, f_97736_ + CRAFTING_TOP, 132f, 0f, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);
            // Width scales crafting[1] over 40 steps and rounds up: 20 gives 20/40*17 = 8.5, so 9
            // pixels.
            int crafting = (int) Math.ceil( f_97732_.crafting[1] / 40f * CRAFTING_MAX_LENGHT );
            m_93133_(matrix, f_97735_ + 45, f_97736_ + 39, 108f, 95f, crafting, 15, 256, 256);
        }
        if (f_97732_.fuel[0] > 0) {
            // Fuel is scaled over 16000 to 0..23, rounded up and clamped: 8000 gives 11.5, so 12;
            // 32000 gives 46, so 23.
            int fuel = Mth.m_14045_((int) Math.ceil( f_97732_.fuel[0] / 16000f * FUEL_MAX_LENGHT ), 0, (int) FUEL_MAX_LENGHT);
            m_93133_(matrix, f_97735_ + 36, f_97736_ + 87, 108f, 83f, fuel, 11, 256, 256);
        }
        // Called last, so it draws above all the overlays.
        m_7025_(matrix, x, y);
    }

    @Override
    protected void m_7027_(PoseStack matrix, int x, int y) {}

    @Override
    protected void m_7286_(PoseStack matrix, float partialTick, int x, int y) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f,1f,1f,1f);
        RenderSystem.m_157456_(0, DECOMPOSER_LOCATION);
        int left = this.f_97735_;
        // top is half of f_96544_ minus the panel height, not f_97736_; the strip below is
        // positioned from f_97736_.
        int top = (this.f_96544_ - this.f_97727_) / 2;
        this.m_93228_(matrix, left, top, 0, 0, this.f_97726_, this.f_97727_);
        // The 171-wide strip is centred on the 107-wide panel: 107/2 is 53 in integer math, and 53
        // minus 85 gives an x offset of -32.
        this.m_93228_(matrix, f_97735_ + (f_97726_ / 2) - 85, f_97736_ +  INVENTORY_TOP, 0, INVENTORY_TOP, INVENTORY_WIDTH, INVENTORY_HEIGHT);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (button == 0) {
            double relX = x - (double)this.f_97735_;
            double relY = y - (double)this.f_97736_;
            // Both bounds are inclusive, so the close box covers relative x 93 to 104 and y 3 to
            // 14.
            if (relX >= CLOSE_LEFT && relX <= CLOSE_LEFT + CLOSE_WIDTH && relY >= CLOSE_TOP && relY <= CLOSE_TOP + CLOSE_HEIGHT) {
                currentButton = Button.CLOSE;
                this.m_7379_();
            } else if (relX >= CRAFTING_LEFT && relX <= CRAFTING_LEFT + CRAFTING_WIDTH && relY >= CRAFTING_TOP && relY <= CRAFTING_TOP + CRAFTING_HEIGHT) {
                currentButton = Button.CRAFTING;
                // 0 becomes 1 and 1 becomes 0. The packet carries the new value, so the server
                // receives the state the screen now shows.
                f_97732_.crafting[0] = f_97732_.crafting[0] == 0 ? 1 : 0;
                DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecomposerCraft(f_97732_.crafting[0]));
            } else {
                currentButton = Button.NONE;
            }
        }
        // The superclass still receives every click, including clicks on these controls.
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (button == 0) {
            double relX = x - (double)this.f_97735_;
            double relY = y - (double)this.f_97736_;
            currentButton = Button.NONE;
        }
        return super.m_6348_(x, y, button);
    }
}
