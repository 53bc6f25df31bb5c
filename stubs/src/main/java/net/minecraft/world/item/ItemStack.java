// Stand-in of the host (Minecraft): a count of one item, with its data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    /** The item, as its registry id. */
    private static final Codec<Item> ITEM_CODEC = Codec.STRING.comapFlatMap(ItemStack::itemById,
        item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
    /** A stack that is not empty: {id, count}; the count defaults to 1. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
        Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
    ).apply(instance, ItemStack::new));
    /** Any stack; the empty stack is written as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ITEM_CODEC.optionalFieldOf("id").forGetter(stack -> stack.isEmpty() ? Optional.empty() : Optional.of(stack.getItem())),
        Codec.INT.optionalFieldOf("count", 1).forGetter(stack -> stack.isEmpty() ? 1 : stack.getCount())
    ).apply(instance, (item, count) -> item.map(it -> new ItemStack(it, count)).orElse(ItemStack.EMPTY)));
    /**
     * A stack that is not empty, over the network: its count, then its item's id. Components are not sent
     * (as with CODEC: their types carry no codec in the stand-in).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buffer, stack) -> {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Empty ItemStack not allowed");
        }
        buffer.writeVarInt(stack.getCount());
        buffer.writeUtf(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }, buffer -> {
        int count = buffer.readVarInt();
        if (count <= 0) {
            throw new IllegalArgumentException("Empty ItemStack not allowed");
        }
        return new ItemStack(itemById(buffer.readUtf()).getOrThrow(), count);
    });
    /** A stack over the network that may be empty: an empty one is a count of 0. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((buffer, stack) -> {
        if (stack.isEmpty()) {
            buffer.writeVarInt(0);
        } else {
            STREAM_CODEC.encode(buffer, stack);
        }
    }, buffer -> {
        int count = buffer.readVarInt();
        return count <= 0 ? ItemStack.EMPTY : new ItemStack(itemById(buffer.readUtf()).getOrThrow(), count);
    });
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private int count;
    @Nullable
    private final Item item;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item.components());
    }

    private ItemStack(@Nullable Void unused) {
        this.item = null;
        this.count = 0;
        this.components = Map.of();
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    private static DataResult<Item> itemById(String id) {
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        return item != null ? DataResult.success(item) : DataResult.error(() -> "Unknown item: " + id);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Shrinks the stack unless the entity has infinite materials (a creative player). */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    /** Cuts the count down to the limit. */
    public void limitSize(int maxSize) {
        if (!isEmpty() && count > maxSize) {
            setCount(maxSize);
        }
    }

    /** Takes up to amount items off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    /** Whether the item is in the tag, as the data packs' tags bound it. */
    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().map(holder -> holder.is(tag)).orElse(false);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    /** An empty stack has no components, as the host's. */
    public boolean has(DataComponentType<?> type) {
        return !isEmpty() && components.containsKey(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.get(type);
    }

    /** What is left when this stack is used up in crafting or as fuel, such as the bucket of a lava bucket. */
    public ItemStack getCraftingRemainder() {
        Item remainder = isEmpty() ? null : item.getCraftingRemainder();
        return remainder == null ? EMPTY : new ItemStack(remainder);
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    /** Uses the item on a block, unless the player may not build. */
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null && !player.getAbilities().mayBuild) {
            return InteractionResult.PASS;
        }
        return getItem().useOn(context);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
