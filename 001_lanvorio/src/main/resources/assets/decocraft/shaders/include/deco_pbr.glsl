// Where a texel sits in the atlas and its material there.
vec2 deco_texel(vec2 uv, vec2 texelSize) {
    return texelSize;
}

vec2 deco_light_texel(vec2 uv, vec2 texel) {
    return texel * 16.0;
}

vec2 deco_light_offset(vec2 uv, vec2 texel) {
    return (floor(uv / texel) + 0.5) * texel - uv;
}

float deco_snap_fade(vec2 uv, vec2 texel) {
    return 1.0;
}
