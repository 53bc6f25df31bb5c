// Stand-in of the host (Minecraft): a texture read from one PNG of the resources.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    private final Identifier location;

    public SimpleTexture(Identifier location) {
        this.location = location;
    }

    public Identifier resourceId() {
        return location;
    }

    public void load(ResourceManager resourceManager) throws IOException {
        // Only the PNG is read in this stub; Minecraft's simple texture also reads the texture
        // metadata beside it (blur and clamp), which is ignored here.
        try (InputStream stream = resourceManager.open(location); NativeImage image = NativeImage.read(stream)) {
            upload(image);
        }
    }

    void upload(NativeImage image) {
        close();
        GpuDevice device = RenderSystem.getDevice();
        texture = device.createTexture(location::toString,
            GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, TextureFormat.RGBA8, image.getWidth(), image.getHeight(), 1, 1);
        textureView = device.createTextureView(texture);
        device.createCommandEncoder().writeToTexture(texture, image, 0, 0, 0, 0, image.getWidth(), image.getHeight(), 0, 0);
    }
}
