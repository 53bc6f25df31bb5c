// Stand-in of the host (NeoForge/FML): marks a class whose static @SubscribeEvent methods the loader registers on the
// game bus, for the mod id and on the sides given.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides the class is registered on. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod the class belongs to; the one of the mods.toml the class is found beside when empty. */
    String modid() default "";
}
