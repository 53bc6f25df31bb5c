// Stand-in of the host (Minecraft): a client particle: it moves at its speed, slowed by friction and pulled by gravity, stops
// on the axis where it meets a block, and is removed when its lifetime is over.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.AABB;

public class Particle {
    private static final double SIZE = 0.1;

    protected final ClientLevel level;
    protected final ParticleOptions options;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected boolean onGround;
    private boolean removed;

    public Particle(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.options = options;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = (int) (4.0F / (level.random.nextFloat() * 0.9F + 0.1F));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    /** Moves axis by axis, up first; an axis whose move ends in a block's collision box is not taken and stops. */
    public void move(double dx, double dy, double dz) {
        if (dy != 0.0 && blocked(x, y + dy, z)) {
            onGround = dy < 0.0;
            yd = 0.0;
        } else {
            y += dy;
            onGround = false;
        }
        if (dx != 0.0 && blocked(x + dx, y, z)) {
            xd = 0.0;
        } else {
            x += dx;
        }
        if (dz != 0.0 && blocked(x, y, z + dz)) {
            zd = 0.0;
        } else {
            z += dz;
        }
    }

    private boolean blocked(double px, double py, double pz) {
        AABB box = new AABB(px - SIZE, py, pz - SIZE, px + SIZE, py + SIZE * 2, pz + SIZE);
        return level.getBlockCollisions(null, box).iterator().hasNext();
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public ParticleOptions getOptions() {
        return options;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getAge() {
        return age;
    }

    public int getLifetime() {
        return lifetime;
    }

    /** Where it is drawn partialTick into the tick. */
    public double getX(float partialTick) {
        return xo + (x - xo) * partialTick;
    }

    public double getY(float partialTick) {
        return yo + (y - yo) * partialTick;
    }

    public double getZ(float partialTick) {
        return zo + (z - zo) * partialTick;
    }
}
