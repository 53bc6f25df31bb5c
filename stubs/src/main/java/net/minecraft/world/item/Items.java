// Stand-in of the host (Minecraft): the vanilla items the mod names or works with (dyes for the bench, the decomposer's
// fuels and ingredients with one wooden item of each tag its lists name, a hopper, a music disc for the record player),
// registered at bootstrap.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    /** A plain item here: the stand-in has no stone block to place. */
    public static final Item STONE = register("stone", Item::new, new Item.Properties());
    public static final Item DIRT = register("dirt", properties -> new BlockItem(Blocks.DIRT, properties), new Item.Properties());
    /** Plain items too, as stone is: the stand-in has no blocks of these to place. */
    public static final Item PODZOL = register("podzol", Item::new, new Item.Properties());
    /**
     * Cobblestone, the oak items and white wool are plain items here too, whereas Minecraft makes
     * each of them a block item that places its block.
     */
    public static final Item COBBLESTONE = register("cobblestone", Item::new, new Item.Properties());
    public static final Item OAK_LOG = register("oak_log", Item::new, new Item.Properties());
    public static final Item OAK_PLANKS = register("oak_planks", Item::new, new Item.Properties());
    public static final Item OAK_SLAB = register("oak_slab", Item::new, new Item.Properties());
    public static final Item OAK_STAIRS = register("oak_stairs", Item::new, new Item.Properties());
    public static final Item OAK_FENCE = register("oak_fence", Item::new, new Item.Properties());
    public static final Item OAK_FENCE_GATE = register("oak_fence_gate", Item::new, new Item.Properties());
    public static final Item OAK_DOOR = register("oak_door", Item::new, new Item.Properties());
    public static final Item OAK_TRAPDOOR = register("oak_trapdoor", Item::new, new Item.Properties());
    public static final Item OAK_PRESSURE_PLATE = register("oak_pressure_plate", Item::new, new Item.Properties());
    public static final Item OAK_BUTTON = register("oak_button", Item::new, new Item.Properties());
    public static final Item WHITE_WOOL = register("white_wool", Item::new, new Item.Properties());
    public static final Item HOPPER = register("hopper", properties -> new BlockItem(Blocks.HOPPER, properties), new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item BUCKET = register("bucket", properties -> new BucketItem(Fluids.EMPTY, properties), new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", properties -> new BucketItem(Fluids.WATER, properties), new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    /** A plain item: the stand-in has no lava to empty it into. */
    public static final Item LAVA_BUCKET = register("lava_bucket", Item::new, new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item WHITE_DYE = dye(DyeColor.WHITE);
    public static final Item ORANGE_DYE = dye(DyeColor.ORANGE);
    public static final Item MAGENTA_DYE = dye(DyeColor.MAGENTA);
    public static final Item LIGHT_BLUE_DYE = dye(DyeColor.LIGHT_BLUE);
    public static final Item YELLOW_DYE = dye(DyeColor.YELLOW);
    public static final Item LIME_DYE = dye(DyeColor.LIME);
    public static final Item PINK_DYE = dye(DyeColor.PINK);
    public static final Item GRAY_DYE = dye(DyeColor.GRAY);
    public static final Item LIGHT_GRAY_DYE = dye(DyeColor.LIGHT_GRAY);
    public static final Item CYAN_DYE = dye(DyeColor.CYAN);
    public static final Item PURPLE_DYE = dye(DyeColor.PURPLE);
    public static final Item BLUE_DYE = dye(DyeColor.BLUE);
    public static final Item BROWN_DYE = dye(DyeColor.BROWN);
    public static final Item GREEN_DYE = dye(DyeColor.GREEN);
    public static final Item RED_DYE = dye(DyeColor.RED);
    public static final Item BLACK_DYE = dye(DyeColor.BLACK);
    /**
     * Unlike Minecraft, which also marks the disc rare, this stub gives it no rarity.
     */
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", Item::new, new Item.Properties().stacksTo(1)
        .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(JukeboxSongs.CAT)));

    private static Item dye(DyeColor color) {
        return register(color.getName() + "_dye", properties -> new DyeItem(color, properties), new Item.Properties());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
