/**
 * Marks parameters of this package's methods as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
@class_6328
package com.lanvorio.decocraft.models.bbmodel;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.class_6328;
