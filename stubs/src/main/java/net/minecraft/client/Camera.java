// Stand-in of the host (Minecraft): the point the world is seen from: it follows its entity's eyes (or sits behind
// it when detached), lies on the bed with a sleeper, and keeps its rotation, look vectors and culling frustum.
package net.minecraft.client;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** matrixPropertiesDirty bit: the rotation changed since the frustum was made. */
    private static final int DIRTY_ROTATION = 0x1;
    /** matrixPropertiesDirty bit: the position or the projection changed since the frustum was made. */
    private static final int DIRTY_FRUSTUM = 0x2;
    private static final float DETACHED_DISTANCE = 4.0F;
    private static final float FOV = 70.0F;
    private static final float NEAR = 0.05F;

    private boolean initialized;
    private Level level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float eyeHeight;
    private float eyeHeightOld;
    private int matrixPropertiesDirty = DIRTY_ROTATION | DIRTY_FRUSTUM;
    private float aspectRatio = 16.0F / 9.0F;
    private float depthFar = 1024.0F;
    private Frustum cullFrustum;

    /** Puts the camera at the entity for a frame drawn partialTick into the tick. */
    public void setup(Level level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.initialized = true;
        this.level = level;
        if (this.entity != entity) {
            this.eyeHeight = entity.getEyeHeight();
            this.eyeHeightOld = this.eyeHeight;
        }
        this.entity = entity;
        this.detached = detached;
        alignWithEntity(partialTick);
        if (detached) {
            if (mirror) {
                setRotation(yRot + 180.0F, -xRot);
            }
            move(-getMaxZoom(DETACHED_DISTANCE), 0.0F, 0.0F);
        }
    }

    /** The view distance and shape of the picture the frustum is made for. */
    public void setProjection(float aspectRatio, float depthFar) {
        if (aspectRatio != this.aspectRatio || depthFar != this.depthFar) {
            this.aspectRatio = aspectRatio;
            this.depthFar = depthFar;
            matrixPropertiesDirty |= DIRTY_FRUSTUM;
        }
    }

    /** At the entity's eyes looking its way; a sleeper looks up from the bed, its head to the bed's head. */
    private void alignWithEntity(float partialTicks) {
        setRotation(entity.getYRot(partialTicks), entity.getXRot(partialTicks));
        setPosition(new Vec3(
            Mth.lerp(partialTicks, entity.xo, entity.getX()),
            Mth.lerp(partialTicks, entity.yo, entity.getY()) + Mth.lerp(partialTicks, eyeHeightOld, eyeHeight),
            Mth.lerp(partialTicks, entity.zo, entity.getZ())));
        if (!detached && entity instanceof LivingEntity living && living.isSleeping()) {
            Direction bed = living.getBedOrientation();
            setRotation(bed != null ? bed.toYRot() - 180.0F : 0.0F, 0.0F);
            move(0.0F, 0.3F, 0.0F);
        }
    }

    /** A tick: the eye height eases toward the entity's (crouching lowers it over a few ticks). */
    public void tick() {
        if (entity != null) {
            eyeHeightOld = eyeHeight;
            eyeHeight = eyeHeight + (entity.getEyeHeight() - eyeHeight) * 0.5F;
        }
    }

    /** How far back a detached camera may go before a block is in the way. */
    private float getMaxZoom(float maxZoom) {
        Vec3 back = new Vec3(forwards.x(), forwards.y(), forwards.z()).scale(-maxZoom);
        HitResult hit = level.clip(new ClipContext(position, position.add(back), ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE, entity));
        if (hit.getType() == HitResult.Type.MISS) {
            return maxZoom;
        }
        return (float) Math.max(0.0, hit.getLocation().distanceTo(position) - 0.1);
    }

    /** Moves the camera along its own axes: forward by zoom, up by dy, to the left by dx. */
    protected void move(float zoom, float dy, float dx) {
        Vector3f offset = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + offset.x(), position.y + offset.y(), position.z + offset.z()));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
        matrixPropertiesDirty |= DIRTY_ROTATION;
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
        matrixPropertiesDirty |= DIRTY_FRUSTUM;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    /**
     * The frustum of what the camera sees, for culling: the view turned by the camera's rotation through a
     * perspective of the game's field of view, placed at the camera. It is made again after a move or a turn.
     */
    public Frustum getCullFrustum() {
        if (cullFrustum == null || matrixPropertiesDirty != 0) {
            Matrix4f view = new Matrix4f().rotation(new Quaternionf(rotation).conjugate());
            Matrix4f projection = new Matrix4f().perspective(FOV * Mth.DEG_TO_RAD, aspectRatio, NEAR, depthFar);
            cullFrustum = new Frustum(view, projection);
            cullFrustum.prepare(position.x, position.y, position.z);
            matrixPropertiesDirty = 0;
        }
        return cullFrustum;
    }
}
