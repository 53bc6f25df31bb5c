// The material of a texel: roughness, metalness, emission and the mode byte (0 without one), from
// the material atlas, or the page array for a sprite on the map pages.
vec4 deco_material(vec2 uv) {
    if (uv.x >= 1.0) {
        return texture(DecoMaterialPages, vec3(fract(uv), floor(uv.x) - 1.0));
    }
    return texture(DecoMaterial, uv);
}

vec4 deco_material_at(vec2 uv) {
    return deco_material(uv);
}

// 1 where the texel has a material of its own, else 0
float deco_material_on(vec4 material) {
    return material.a > 0.25 ? 1.0 : 0.0;
}

// the normal in tangent space: an authored normal map (mode 255) or a height map's (191), else none;
// a sprite on the map pages has its normals on the layers after the material layers
vec3 deco_normal_ts(sampler2D atlas, vec2 uv, vec2 texel, float mode) {
    if (mode < 0.6) {
        return vec3(0.0);
    }
    vec4 n = uv.x >= 1.0
            ? texture(DecoMaterialPages, vec3(fract(uv), floor(uv.x) - 1.0 + float(textureSize(DecoMaterialPages, 0).z / 2)))
            : texture(DecoNormal, uv);
    vec2 xy = n.xy * 2.0 - 1.0;
    return vec3(xy * PbrParams.y, sqrt(max(1.0 - dot(xy, xy), 0.0)));
}
