// Stand-in of the host (Minecraft): a kind of block. Its constructor builds the states from the properties
// that createBlockStateDefinition adds, as the host does, and takes the first state as the default.
package net.minecraft.world.level.block;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    /** setBlock flag: tell the neighbours. */
    public static final int UPDATE_NEIGHBORS = 1;
    /** setBlock flag: send the change to the clients. */
    public static final int UPDATE_CLIENTS = 2;
    /** setBlock flag: don't redraw on the client. */
    public static final int UPDATE_INVISIBLE = 4;
    /** setBlock flag: redraw on the client at once. */
    public static final int UPDATE_IMMEDIATE = 8;
    /** setBlock flag: don't update the shapes of the neighbours. */
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.descriptionId = properties.effectiveDescriptionId();
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(() -> this);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** Called before a player breaks the block; the state returned is the one that is broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /** A player broke the block (not in creative): it drops what its loot table gives. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    /** An entity stands (or walks) on the block. */
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    /** Client-side display tick of a block near the player. */
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public float getFriction() {
        return friction;
    }

    /** The item of this block: the block item registered for it, else air. */
    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** Whether the shape fills the whole block and nothing more. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape, (inBlock, inShape) -> inBlock != inShape);
    }

    /**
     * Whether the shape covers the whole face of the block on that side: the boxes that reach the
     * face, stretched through the block along the face's axis, fill the block.
     */
    public static boolean isFaceFull(VoxelShape shape, Direction direction) {
        Direction.Axis axis = direction.getAxis();
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        VoxelShape face = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            boolean reaches = positive ? box.min(axis) < 1.0 && box.max(axis) >= 1.0 - 1.0E-7
                : box.max(axis) > 0.0 && box.min(axis) <= 1.0E-7;
            if (reaches) {
                face = Shapes.or(face, Shapes.create(
                    axis == Direction.Axis.X ? 0.0 : Math.max(0.0, box.minX),
                    axis == Direction.Axis.Y ? 0.0 : Math.max(0.0, box.minY),
                    axis == Direction.Axis.Z ? 0.0 : Math.max(0.0, box.minZ),
                    axis == Direction.Axis.X ? 1.0 : Math.min(1.0, box.maxX),
                    axis == Direction.Axis.Y ? 1.0 : Math.min(1.0, box.maxY),
                    axis == Direction.Axis.Z ? 1.0 : Math.min(1.0, box.maxZ)));
            }
        }
        return isShapeFullBlock(face);
    }

    /**
     * What breaking the state gives: its loot table rolled. The tables the stand-in reads test none of the block
     * entity, breaker or tool.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity, ItemStack tool) {
        return state.getDrops(new LootParams(level));
    }

    /** On the server, each of the state's drops is dropped as an item entity at the block. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel serverLevel) {
            getDrops(state, serverLevel, pos, blockEntity, entity, tool).forEach(stack -> popResource(level, pos, stack));
        }
    }

    /** Drops the stack as an item entity at the middle of the block, on the server. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide() && !stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);
        }
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id != null ? id : "[unregistered]") + "}";
    }
}
