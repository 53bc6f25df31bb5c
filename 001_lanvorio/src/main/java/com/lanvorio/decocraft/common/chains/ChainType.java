/*
 * Holds one chain kind's settings and maps a feature index along the chain to a model name and a
 * material, using the mirror or repeat pattern.
 */
package com.lanvorio.decocraft.common.chains;

import java.util.List;

public class ChainType {
    public String id; //e.g., "iron", "copper", "gold", "diamond", "string"
    public String material; //Material for this chain
    public String string_texture; //Texture for string rendering (if this is a string chain)
    public String pattern = "mirror"; //Model sequence pattern: "mirror" plays forward then backward (A B C D C B A B ...), "repeat" cycles from the start (A B C D A B C D ...)

    //String chain width in blocks.
    public static final float STRING_WIDTH = 0.03f;

    //Fixed distance between model features along a chain, in blocks.
    public static final float FEATURE_SPACING = 1.0f;

    public List<String> models; //Model names, picked per position according to pattern
    public List<String> model_materials; //Per-model materials (e.g., ["iron", "iron", "gold"])

    public int lighting;

    //Map a feature index to a model/material pool slot. Mirror (A B C D C B A B C D ...) plays the list forward and backward; repeat (A B C D A B C D ...) cycles from the start.
    private int resolveIndex(int index, int listSize) {
        // A one-entry list returns early; in mirror mode it would make the cycle 0 and the modulo
        // would divide by zero.
        if (listSize == 1) {
            return 0;
        } else if ("repeat".equals(pattern)) {
            return index % listSize;
        } else {
            // Any pattern other than "repeat" uses mirror. With 4 entries the cycle is 6, so index
            // 4 gives 6-4=2 (C) and index 6 wraps back to 0 (A).
            int cycle = (listSize - 1) * 2;
            int pos = index % cycle;
            return pos < listSize ? pos : cycle - pos;
        }
    }

    //Get model for a position on the chain; null when no models list is defined.
    public String getModelsForPosition(int index, int totalCount) {
        if (models == null || models.isEmpty()) {
            return null;
        }
        return models.get(resolveIndex(index, models.size()));
    }

    //Get material for a position on the chain, falls back to the global material when no per-model list is defined
    public String getMaterialForPosition(int index, int totalCount) {
        if (model_materials == null || model_materials.isEmpty()) {
            return material;
        }
        // Materials are resolved against their own list size, so a list whose length differs from
        // models walks its own sequence.
        return model_materials.get(resolveIndex(index, model_materials.size()));
    }
}
