// Stand-in of the host (Minecraft): the client, in one process with its integrated server. It holds the options,
// font, HUD, sounds, resources, the open screen and, in a world, the level, the player, the game mode and what the
// crosshair aims at. Nothing drives it by itself: tick() is one client tick (run when the integrated server has
// ticked and the level has taken its changes), extractGuiFrame() one frame of the GUI. Tasks queued for its thread
// (schedule, or execute from another thread or from inside a task) run at the start of the next tick, or when
// runAllTasks is called.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final int WINDOW_WIDTH = 854;
    private static final int WINDOW_HEIGHT = 480;
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_RIGHT_SHIFT = 344;
    private static final int KEY_LEFT_CONTROL = 341;
    private static final int KEY_RIGHT_CONTROL = 345;
    private static final String PLAYER_NAME = "Player";
    @Nullable
    private static Minecraft instance;

    public final Path gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    public Entity crosshairPickEntity;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private MinecraftServer singleplayerServer;
    private int rightClickDelay;
    protected int missTime;
    private boolean pause;
    private final Thread gameThread;
    private boolean runningTasks;
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final Map<Identifier, PreparableReloadListener> reloadListeners = new LinkedHashMap<>();
    private ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of());
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager;
    private final AtlasManager atlasManager;
    private final RenderBuffers renderBuffers;
    private final BlockRenderDispatcher blockRenderer;
    private final ModelManager modelManager;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    @Nullable
    private GuiGraphicsExtractor lastGuiFrame;

    /** Makes the client on the calling thread, which is its thread; it is the instance from now on. */
    public Minecraft(Path gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.gameThread = Thread.currentThread();
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.window = new Window(WINDOW_WIDTH, WINDOW_HEIGHT);
        this.mainRenderTarget = new MainTarget(WINDOW_WIDTH, WINDOW_HEIGHT);
        this.textureManager = new TextureManager(resourceManager);
        this.atlasManager = new AtlasManager(textureManager);
        this.renderBuffers = new RenderBuffers();
        this.blockRenderer = new BlockRenderDispatcher();
        this.modelManager = new ModelManager(blockRenderer);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(entityRenderDispatcher, entityRenderDispatcher.getItemModelResolver());
        this.levelRenderer = new LevelRenderer(this, entityRenderDispatcher, blockEntityRenderDispatcher, renderBuffers);
        this.gameRenderer = new GameRenderer(this);
        reloadListeners.put(Identifier.withDefaultNamespace("sound_manager"), soundManager);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- the client's thread ----

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now when on the client's thread and no task is running; otherwise queues it. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && !runningTasks) {
            task.run();
        } else {
            schedule(task);
        }
    }

    /** Queues the task for the client's thread. */
    public void schedule(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Runs the queued tasks, in order (a task queued meanwhile runs too). */
    public void runAllTasks() {
        runningTasks = true;
        try {
            for (Runnable task = pendingRunnables.poll(); task != null; task = pendingRunnables.poll()) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Error executing task on Client", e);
                }
            }
        } finally {
            runningTasks = false;
        }
    }

    // ---- resources ----

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * The listeners that reload with the resources, by id, in order: the game's own, then those that
     * AddClientReloadListenersEvent adds.
     */
    public Map<Identifier, PreparableReloadListener> reloadListeners() {
        return reloadListeners;
    }

    /** Takes the resources of the packs into use: every reload listener reloads from them, in order. */
    public void reloadResourcePacks(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        for (PreparableReloadListener listener : reloadListeners.values()) {
            listener.reload(resourceManager);
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    // ---- the world ----

    /**
     * Loads the saved world: the integrated server starts with its folder and the world's data, and the player joins it
     * (as the server's player of this client's user), letting the client in.
     */
    public void doWorldLoad(LevelStorageSource.LevelStorageAccess access, WorldStem worldStem) {
        MinecraftServer server = new MinecraftServer(access, worldStem);
        singleplayerServer = server;
        ServerPlayer serverPlayer = new ServerPlayer(server.overworld(), PLAYER_NAME);
        server.getPlayerList().placeNewPlayer(new ClientPacketListener(this, new ServerGamePacketListenerImpl(server, serverPlayer)), serverPlayer);
        setScreen(null);
    }

    @Nullable
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** The client joins this level: NeoForge's LevelEvent.Load is posted for it. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        levelRenderer.setLevel(level);
        particleEngine.setLevel(level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    /**
     * Leaves the world: ClientPlayerNetworkEvent.LoggingOut is posted, the level unloads (LevelEvent.Unload), the
     * connection closes and the integrated server stops, saving the world.
     */
    public void disconnect() {
        ClientPacketListener connection = getConnection();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        if (level != null) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        if (connection != null) {
            connection.onDisconnect();
        }
        if (singleplayerServer != null) {
            singleplayerServer.stopServer();
            singleplayerServer = null;
        }
        soundManager.stop();
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
        setScreen(null);
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    // ---- screens and input ----

    /** Shows the screen (null: back to the game); the one shown before is told it is removed. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            KeyMapping.setAll();
        }
    }

    /** Whether the game is paused: a single-player game under a screen that pauses it. */
    public boolean isPaused() {
        return pause;
    }

    public boolean hasShiftDown() {
        return keyboardHandler.isKeyDown(KEY_LEFT_SHIFT) || keyboardHandler.isKeyDown(KEY_RIGHT_SHIFT);
    }

    public boolean hasControlDown() {
        return keyboardHandler.isKeyDown(KEY_LEFT_CONTROL) || keyboardHandler.isKeyDown(KEY_RIGHT_CONTROL);
    }

    // ---- ticking ----

    /**
     * One client tick: the queued tasks run, ClientTickEvent.Pre, the HUD ticks, the crosshair target is found, the
     * bed screen opens or closes with the player's sleep, the screen ticks, the key bindings act, the level's
     * entities and block entities tick, the camera follows, the blocks around the player animate and the particles
     * tick, the sounds tick, then ClientTickEvent.Post.
     */
    public void tick() {
        pause = hasSingleplayerServer() && screen != null && screen.isPauseScreen();
        deltaTracker.updatePauseState(pause);
        runAllTasks();
        textureManager.tick();
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (!pause) {
            gui.tick(false);
        }
        pick(1.0F);
        if (screen == null && player != null && player.isSleeping() && level != null) {
            setScreen(new InBedChatScreen("", false));
        } else if (screen instanceof InBedChatScreen bedScreen && player != null && !player.isSleeping()) {
            bedScreen.onPlayerWokeUp();
        }
        if (screen != null) {
            screen.tick();
        }
        if (player != null && gameMode != null) {
            handleKeybinds();
            if (missTime > 0) {
                missTime--;
            }
        }
        if (level != null && !pause) {
            level.tickEntities();
            gameRenderer.getMainCamera().tick();
            if (player != null) {
                level.animateTick(Mth.floor(player.getX()), Mth.floor(player.getY()), Mth.floor(player.getZ()));
            }
            particleEngine.tick();
        }
        soundManager.tick(pause);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The bound keys: perspective, inventory, attack, use and pick presses, the use key held, the attack key held on a block. */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            options.setCameraType(options.getCameraType().cycle());
        }
        while (options.keyInventory.consumeClick()) {
            if (player.hasInfiniteMaterials()) {
                setScreen(new CreativeModeInventoryScreen(player, net.minecraft.world.flag.FeatureFlagSet.of(), false));
            }
        }
        while (options.keyAttack.consumeClick()) {
            startAttack();
        }
        while (options.keyUse.consumeClick()) {
            startUseItem();
        }
        while (options.keyPickItem.consumeClick()) {
            pickBlockOrEntity();
        }
        if (options.keyUse.isDown() && rightClickDelay == 0) {
            startUseItem();
        }
        continueAttack(screen == null && options.keyAttack.isDown());
    }

    /**
     * The crosshair's target: the nearest of the first block along the look (within block reach) and the first
     * pickable entity (within entity reach); a hit beyond its reach is a miss.
     */
    public void pick(float partialTicks) {
        Entity camera = getCameraEntity();
        if (camera == null || level == null || player == null) {
            return;
        }
        double blockRange = player.blockInteractionRange();
        double entityRange = player.entityInteractionRange();
        double range = Math.max(blockRange, entityRange);
        double rangeSqr = range * range;
        Vec3 eye = camera.getEyePosition(partialTicks);
        HitResult blockHit = camera.pick(range, partialTicks, false);
        double bestSqr = blockHit.getType() == HitResult.Type.MISS ? rangeSqr : blockHit.getLocation().distanceToSqr(eye);
        Vec3 view = camera.getViewVector(1.0F);
        Vec3 end = eye.add(view.scale(range));
        AABB box = camera.getBoundingBox().expandTowards(view.scale(range)).inflate(1.0);
        EntityHitResult entityHit = null;
        for (Entity entity : level.getEntities(camera, box, candidate -> !candidate.isSpectator() && candidate.isPickable())) {
            AABB bounds = entity.getBoundingBox();
            if (bounds.contains(eye)) {
                if (bestSqr >= 0.0) {
                    entityHit = new EntityHitResult(entity, eye);
                    bestSqr = 0.0;
                }
                continue;
            }
            var clip = bounds.clip(eye, end);
            if (clip.isPresent()) {
                double distanceSqr = eye.distanceToSqr(clip.get());
                if (distanceSqr < bestSqr) {
                    entityHit = new EntityHitResult(entity, clip.get());
                    bestSqr = distanceSqr;
                }
            }
        }
        if (entityHit != null) {
            hitResult = filterHitResult(entityHit, eye, entityRange);
        } else {
            hitResult = filterHitResult(blockHit, eye, blockRange);
        }
        crosshairPickEntity = hitResult instanceof EntityHitResult hit ? hit.getEntity() : null;
    }

    private static HitResult filterHitResult(HitResult hit, Vec3 eye, double range) {
        Vec3 location = hit.getLocation();
        if (location.distanceToSqr(eye) >= range * range) {
            Direction direction = Direction.getApproximateNearest((float) (location.x - eye.x), (float) (location.y - eye.y),
                (float) (location.z - eye.z));
            return BlockHitResult.miss(location, direction, BlockPos.containing(location));
        }
        return hit;
    }

    /** The pick key on the block aimed at: the server finds its item (with its data when control is held, in creative). */
    private void pickBlockOrEntity() {
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.handlePickItemFromBlock(hit.getBlockPos(), hasControlDown());
        }
    }

    /** The attack key: an entity aimed at is attacked, a block starts breaking; the arm swings. */
    private boolean startAttack() {
        if (missTime > 0) {
            return false;
        }
        if (hitResult == null) {
            LOGGER.error("Null returned as 'hitResult', this shouldn't happen!");
            missTime = 10;
            return false;
        }
        boolean attacked = false;
        switch (hitResult.getType()) {
            case ENTITY -> gameMode.attack(player, ((EntityHitResult) hitResult).getEntity());
            case BLOCK -> {
                BlockHitResult blockHit = (BlockHitResult) hitResult;
                BlockPos pos = blockHit.getBlockPos();
                if (!level.getBlockState(pos).isAir()) {
                    gameMode.startDestroyBlock(pos, blockHit.getDirection());
                    if (level.getBlockState(pos).isAir()) {
                        attacked = true;
                    }
                    break;
                }
                missTime = 10;
            }
            case MISS -> missTime = 10;
        }
        player.swing(InteractionHand.MAIN_HAND);
        return attacked;
    }

    /** The attack key held: the block aimed at goes on breaking; let go, breaking stops. */
    private void continueAttack(boolean leftClick) {
        if (!leftClick) {
            missTime = 0;
        }
        if (missTime <= 0) {
            if (leftClick && hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
                BlockHitResult blockHit = (BlockHitResult) hitResult;
                BlockPos pos = blockHit.getBlockPos();
                if (!level.getBlockState(pos).isAir() && gameMode.continueDestroyBlock(pos, blockHit.getDirection())) {
                    player.swing(InteractionHand.MAIN_HAND);
                }
            } else {
                gameMode.stopDestroyBlock();
            }
        }
    }

    /**
     * The use key, in the host's order for each hand: an entity aimed at is used, or a block (item on block, block
     * use), then the item in the air; the first that does something ends it and the arm swings.
     */
    private void startUseItem() {
        if (gameMode.isDestroying()) {
            return;
        }
        rightClickDelay = 4;
        if (hitResult == null) {
            LOGGER.warn("Null returned as 'hitResult', this shouldn't happen!");
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult != null) {
                switch (hitResult.getType()) {
                    case ENTITY -> {
                        EntityHitResult entityHit = (EntityHitResult) hitResult;
                        InteractionResult result = gameMode.interactAt(player, entityHit.getEntity(), entityHit, hand);
                        if (result instanceof InteractionResult.Success) {
                            player.swing(hand);
                            return;
                        }
                    }
                    case BLOCK -> {
                        BlockHitResult blockHit = (BlockHitResult) hitResult;
                        InteractionResult result = gameMode.useItemOn(player, hand, blockHit);
                        if (result instanceof InteractionResult.Success) {
                            player.swing(hand);
                            return;
                        }
                        if (result instanceof InteractionResult.Fail) {
                            return;
                        }
                    }
                    case MISS -> {
                    }
                }
            }
            if (!stack.isEmpty()) {
                InteractionResult result = gameMode.useItem(player, hand);
                if (result instanceof InteractionResult.Success) {
                    player.swing(hand);
                    return;
                }
            }
        }
    }

    // ---- frames ----

    /**
     * One frame of the GUI drawn partialTick into the tick, for the mouse where it is: the HUD, then the open screen
     * and the tooltip it asked for. The frame is kept as the last one.
     */
    public GuiGraphicsExtractor extractGuiFrame(float partialTick) {
        deltaTracker.setPartialTick(partialTick);
        int mouseX = (int) mouseHandler.xpos();
        int mouseY = (int) mouseHandler.ypos();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this, mouseX, mouseY);
        if (level != null) {
            gui.extractRenderState(graphics, deltaTracker);
            graphics.nextStratum();
        }
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        lastGuiFrame = graphics;
        return graphics;
    }

    /** The GUI of the last frame, if one was drawn. */
    @Nullable
    public GuiGraphicsExtractor getLastGuiFrame() {
        return lastGuiFrame;
    }
}
