// Stand-in of the host (Minecraft): the vanilla blocks the mod and its data name, registered in the BLOCK registry.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air", AirBlock::new,
        BlockBehaviour.Properties.of().replaceable().noCollision().air());
    public static final Block DIRT = register("dirt", Block::new,
        BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block WATER = register("water", properties -> new LiquidBlock(Fluids.WATER, properties),
        BlockBehaviour.Properties.of().replaceable().noCollision().strength(100.0F));
    /**
     * Unlike the host, where oak_log is a log block with an AXIS property, this stub makes it a
     * plain Block, so its states have no axis.
     */
    public static final Block OAK_LOG = register("oak_log", Block::new,
        BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F));
    public static final Block OAK_LEAVES = register("oak_leaves", properties -> new TintedParticleLeavesBlock(0.01F, properties),
        BlockBehaviour.Properties.of().strength(0.2F).noOcclusion());
    public static final Block HOPPER = register("hopper", HopperBlock::new,
        BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 4.8F).noOcclusion());
    public static final Block LIGHT = register("light", LightBlock::new,
        BlockBehaviour.Properties.of().replaceable().strength(-1.0F, 3600000.8F).noOcclusion().lightLevel(LightBlock.LIGHT_EMISSION));

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
