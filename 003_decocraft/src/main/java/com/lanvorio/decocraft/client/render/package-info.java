/**
 * Treats parameters in this package as non-null by default.
 */
@ParametersAreNonnullByDefault
@class_6328
package com.lanvorio.decocraft.client.render;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.class_6328;
