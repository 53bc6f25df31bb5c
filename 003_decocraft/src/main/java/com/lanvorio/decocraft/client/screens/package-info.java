/**
 * Makes parameters in this package non-null by default and applies class_6328.
 */
@ParametersAreNonnullByDefault
@class_6328
package com.lanvorio.decocraft.client.screens;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.class_6328;
