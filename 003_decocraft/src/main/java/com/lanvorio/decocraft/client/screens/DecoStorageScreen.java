package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * Storage grid built from 18-pixel tiles of the vanilla chest texture, sized by the handler's rows
 * and columns.
 */
public class DecoStorageScreen extends class_465<DecoStorageScreenHandler> {
    private static final class_2960 CHEST_TEXTURE = class_2960.method_60655("minecraft", "textures/gui/container/generic_54.png");
    private static final int SLOT_SIZE = 18;

    private final int rows;
    private final int cols;
    
    public DecoStorageScreen(DecoStorageScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.rows = handler.getRows();
        this.cols = handler.getCols();
        
        // Dynamic width based on columns (minimum 176 for player inventory)
        int storageWidth = 7 + cols * SLOT_SIZE + 7;
        // 9 columns give 7+162+7 = 176. 12 columns give 230. Fewer than 9 keep 176, and the grid
        // is centred.
        this.field_2792 = Math.max(176, storageWidth);
        
        // Dynamic height based on rows
        this.field_2779 = 114 + rows * SLOT_SIZE;
        this.field_25268 = 6;
        this.field_25269 = 8;
        // The player label sits 94 px above the bottom, for example 128 for 6 rows.
        this.field_25270 = this.field_2779 - 94;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Keep the top edge on screen
        this.field_2800 = Math.max(2, this.field_2800);
    }
    
    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        int guiX = this.field_2776;
        int guiY = this.field_2800;
        
        // Calculate storage width to center it properly
        int storageWidth = 7 + cols * SLOT_SIZE + 7;
        // With 5 columns the offset is (176-104)/2 = 36.
        int storageX = guiX + (this.field_2792 - storageWidth) / 2;
        
        // Draw storage inventory section (centered)
        drawStorageSection(context, storageX, guiY, cols, rows);
        
        // Draw player inventory in its usual position
        int playerSectionY = guiY + rows * SLOT_SIZE + 17;
        context.method_25302(CHEST_TEXTURE, guiX, playerSectionY, 0, 126, 176, 96);
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The parent render draws the background, then the contents; tooltips come last.
        super.method_25394(context, mouseX, mouseY, delta);
        this.method_2380(context, mouseX, mouseY);
    }
    
    private void drawStorageSection(class_332 context, int x, int y, int cols, int rows) {
        int containerWidth = 7 + cols * SLOT_SIZE + 7;
        int containerHeight = rows * SLOT_SIZE + 17;
        
        // Top-left and top-right corners
        context.method_25302(CHEST_TEXTURE, x, y, 0, 0, 7, 17);
        // u 169 is 176-7, the texture's right border column.
        context.method_25302(CHEST_TEXTURE, x + containerWidth - 7, y, 169, 0, 7, 17);
        
        // Top wall
        for (int i = 0; i < cols; i++) {
            // The 18 px strip is repeated for each column, so grids wider than the texture can be
            // drawn.
            context.method_25302(CHEST_TEXTURE, x + 7 + i * SLOT_SIZE, y, 7, 0, SLOT_SIZE, 17);
        }
        
        // Side walls and slots, row by row
        for (int row = 0; row < rows; row++) {
            int slotY = y + 17 + row * SLOT_SIZE;
            
            // Left wall
            context.method_25302(CHEST_TEXTURE, x, slotY, 0, 17, 7, 18);
            
            // Slots
            for (int col = 0; col < cols; col++) {
                context.method_25302(CHEST_TEXTURE, x + 7 + col * SLOT_SIZE, slotY, 7, 17, SLOT_SIZE, SLOT_SIZE);
            }
            
            // Right wall
            context.method_25302(CHEST_TEXTURE, x + containerWidth - 7, slotY, 169, 17, 7, 18);
        }
    }
    
    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        // Calculate centered position for title
        int storageWidth = 7 + cols * SLOT_SIZE + 7;
        // Label coordinates are relative to the screen origin, so guiX is left out.
        int storageXOffset = (this.field_2792 - storageWidth) / 2;
        
        // Center the storage title
        int titleWidth = this.field_22793.method_27525(this.field_22785);
        int centeredTitleX = storageXOffset + (storageWidth - titleWidth) / 2;
        context.method_51439(this.field_22793, this.field_22785, centeredTitleX, this.field_25268, 0x404040, false);
        
        // Player inventory title
        class_2561 playerTitle = class_2561.method_43471("container.inventory");
        context.method_51439(this.field_22793, playerTitle, this.field_25269, this.field_25270, 0x404040, false);
    }
}
