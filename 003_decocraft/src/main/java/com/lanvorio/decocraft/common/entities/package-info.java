/**
 * Declares parameters in this package non-null by default and applies the class_6328 annotation.
 */
@ParametersAreNonnullByDefault
@class_6328
package com.lanvorio.decocraft.common.entities;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.class_6328;
