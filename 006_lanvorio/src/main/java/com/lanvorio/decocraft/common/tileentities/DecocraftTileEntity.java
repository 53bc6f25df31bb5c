/*
 * Drives two per-tick countdowns from the block's metadata. One periodically runs
 * DecocraftBlock.script with the metadata's trigger. The other advances a flipbook by linking the
 * block to the next numbered decoref. A null meta sets both countdowns to -1, which disables them.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.tileentity.ITickableTileEntity;
import net.minecraft.tileentity.TileEntity;

public class DecocraftTileEntity extends TileEntity implements ITickableTileEntity {
    private final JsonContainer.Entry meta;
    private int counter;
    private int frametime;

    public DecocraftTileEntity(JsonContainer.Entry meta) {
        super(ModuleTileEntities.DECOCRAFT.get());
        if (meta != null) {
            this.meta = meta;
            this.counter = meta.script.counter;
            this.frametime = meta.flipbook.frametime;
        } else {
            this.meta = null;
            this.counter = -1;
            this.frametime = -1;
        }
    }

    @Override
    public void func_73660_a() {
        // A starting counter of 0 drops to -1 on the first tick and never fires. Otherwise it
        // fires every meta.script.counter ticks.
        if (counter >= 0) {
            this.counter--;
            if (this.counter == 0) {
                this.counter = meta.script.counter;
                DecocraftBlock.script(this.func_145831_w(), this.func_174877_v(), this.func_195044_w(), meta.script.trigger);
            }
        }

        if (frametime >= 0) {
            this.frametime--;
            if (this.frametime == 0) {
                this.frametime = meta.flipbook.frametime;

                // Splits a decoref such as chair.03 into chair and 3, then asks for chair.04. If
                // that key is absent from ModuleBlocks.DECOBLOCKS, it wraps to chair.00.
                Pattern pattern = Pattern.compile("(?<mat>[a-zA-Z_0-9]+)\\.(?<num>\\d+)");
                Matcher matcher = pattern.matcher(meta.decoref);

                if (matcher.find()) {
                    int num = Integer.parseInt(matcher.group(2));
                    String mat = String.format("%s.%02d", matcher.group(1), num + 1);

                    if (!ModuleBlocks.DECOBLOCKS.containsKey(mat)) mat = String.format("%s.%02d", matcher.group(1), 0);
                    DecocraftBlock.scriptLink(this.func_145831_w(), this.func_174877_v(), this.func_195044_w(), mat);
                } else {
                    System.out.println(matcher);
                }
            }
        }
    }
}
