// Stand-in of the host (Minecraft): the humanoid model (head, body, arms, legs) with the walk, ride and crouch animation.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The humanoid parts at their rest places, arms of the given width in pixels, on a 64x64 texture. */
    public static ModelPart createRoot(int armWidth) {
        Map<String, ModelPart> headChildren = new LinkedHashMap<>();
        // The hat is a 9x9x9 box whose texture coordinates are laid out for that size. Minecraft's
        // hat instead grows the 8x8x8 head box by 0.5 on each side and keeps the 8-pixel texture
        // layout.
        headChildren.put("hat", part(PartPose.ZERO, new ModelPart.Cube(32, 0, -4.5F, -8.5F, -4.5F, 9, 9, 9, 64, 64)));
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(PartPose.ZERO, headChildren, new ModelPart.Cube(0, 0, -4, -8, -4, 8, 8, 8, 64, 64)));
        parts.put("body", part(PartPose.ZERO, new ModelPart.Cube(16, 16, -4, 0, -2, 8, 12, 4, 64, 64)));
        parts.put("right_arm", part(PartPose.offset(-5.0F, 2.0F, 0.0F), new ModelPart.Cube(40, 16, -armWidth + 1, -2, -2, armWidth, 12, 4, 64, 64)));
        parts.put("left_arm", part(PartPose.offset(5.0F, 2.0F, 0.0F), new ModelPart.Cube(32, 48, -1, -2, -2, armWidth, 12, 4, 64, 64)));
        parts.put("right_leg", part(PartPose.offset(-1.9F, 12.0F, 0.0F), new ModelPart.Cube(0, 16, -2, 0, -2, 4, 12, 4, 64, 64)));
        parts.put("left_leg", part(PartPose.offset(1.9F, 12.0F, 0.0F), new ModelPart.Cube(16, 48, -2, 0, -2, 4, 12, 4, 64, 64)));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(PartPose pose, ModelPart.Cube cube) {
        return part(pose, Map.of(), cube);
    }

    private static ModelPart part(PartPose pose, Map<String, ModelPart> children, ModelPart.Cube cube) {
        ModelPart part = new ModelPart(List.of(cube), children);
        part.setInitialPose(pose);
        return part;
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        head.xRot = state.xRot * Mth.DEG_TO_RAD;
        head.yRot = state.yRot * Mth.DEG_TO_RAD;
        float position = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;
        float slow = state.speedValue;
        rightArm.xRot = Mth.cos(position * 0.6662F + (float) Math.PI) * 2.0F * speed * 0.5F / slow;
        leftArm.xRot = Mth.cos(position * 0.6662F) * 2.0F * speed * 0.5F / slow;
        rightLeg.xRot = Mth.cos(position * 0.6662F) * 1.4F * speed / slow;
        leftLeg.xRot = Mth.cos(position * 0.6662F + (float) Math.PI) * 1.4F * speed / slow;
        if (state.isPassenger) {
            rightArm.xRot += -(float) Math.PI / 5.0F;
            leftArm.xRot += -(float) Math.PI / 5.0F;
            rightLeg.xRot = -1.4137167F;
            rightLeg.yRot = (float) Math.PI / 10.0F;
            rightLeg.zRot = 0.07853982F;
            leftLeg.xRot = -1.4137167F;
            leftLeg.yRot = -(float) Math.PI / 10.0F;
            leftLeg.zRot = -0.07853982F;
        }
        if (state.isCrouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z += 4.0F;
            leftLeg.z += 4.0F;
            rightLeg.y -= 0.2F;
            leftLeg.y -= 0.2F;
            body.y += 3.2F;
            head.y += 4.2F;
            rightArm.y += 3.2F;
            leftArm.y += 3.2F;
        }
    }
}
