// Stand-in of the host (Minecraft): packs sprites (with padding) into a power-of-two atlas: tallest first, in rows.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.Identifier;

public class Stitcher<T extends Stitcher.Entry> {
    private static final Comparator<Holder<?>> HOLDER_COMPARATOR = Comparator.<Holder<?>, Integer>comparing(holder -> -holder.height)
        .thenComparing(holder -> -holder.width)
        .thenComparing(holder -> holder.entry.name());

    private final List<Holder<T>> texturesToBeStitched = new ArrayList<>();
    private final List<Region<T>> storage = new ArrayList<>();
    private int storageX;
    private int storageY;
    private final int maxWidth;
    private final int maxHeight;
    private final int padding;

    public Stitcher(int maxWidth, int maxHeight, int padding) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.padding = padding;
    }

    public int getWidth() {
        return storageX;
    }

    public int getHeight() {
        return storageY;
    }

    public void registerSprite(T entry) {
        int width = entry.width() + this.padding * 2;
        int height = entry.height() + this.padding * 2;
        texturesToBeStitched.add(new Holder<>(entry, width, height, this.padding));
    }

    /** Places every sprite; throws when they don't fit the largest atlas allowed. */
    public void stitch() {
        List<Holder<T>> holders = new ArrayList<>(texturesToBeStitched);
        holders.sort(HOLDER_COMPARATOR);
        long area = 0;
        int widest = 1;
        for (Holder<T> holder : holders) {
            area += (long) holder.width * holder.height;
            widest = Math.max(widest, holder.width);
        }
        int width = Math.max(smallestPowerOfTwo(widest), smallestPowerOfTwo((int) Math.ceil(Math.sqrt(area))));
        // This stub fills rows left to right at a fixed width, doubling it until the height fits.
        // Minecraft places sprites into subdivided slots and grows one side at a time, so sprite
        // positions and atlas size can differ.
        while (true) {
            if (width > maxWidth) {
                // Minecraft throws its own stitcher exception here, which lists the sprites, not
                // an IllegalStateException.
                throw new IllegalStateException("Unable to fit " + holders.size() + " sprites into a " + maxWidth + "x" + maxHeight + " atlas");
            }
            List<Region<T>> placed = new ArrayList<>();
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (Holder<T> holder : holders) {
                if (x + holder.width > width) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                placed.add(new Region<>(holder, x, y));
                x += holder.width;
                rowHeight = Math.max(rowHeight, holder.height);
            }
            int height = smallestPowerOfTwo(Math.max(1, y + rowHeight));
            if (height <= maxHeight) {
                storage.clear();
                storage.addAll(placed);
                storageX = width;
                storageY = height;
                return;
            }
            width *= 2;
        }
    }

    private static int smallestPowerOfTwo(int value) {
        int power = 1;
        while (power < value) {
            power <<= 1;
        }
        return power;
    }

    public void gatherSprites(SpriteLoader<T> loader) {
        for (Region<T> region : storage) {
            region.walk(loader);
        }
    }

    record Holder<T extends Entry>(T entry, int width, int height, int padding) {
    }

    public static class Region<T extends Entry> {
        private final Holder<T> holder;
        private final int originX;
        private final int originY;

        Region(Holder<T> holder, int originX, int originY) {
            this.holder = holder;
            this.originX = originX;
            this.originY = originY;
        }

        public void walk(SpriteLoader<T> loader) {
            loader.load(holder.entry, originX, originY, holder.padding);
        }
    }

    public interface SpriteLoader<T extends Entry> {
        void load(T entry, int x, int y, int padding);
    }

    public interface Entry {
        int width();

        int height();

        Identifier name();
    }
}
