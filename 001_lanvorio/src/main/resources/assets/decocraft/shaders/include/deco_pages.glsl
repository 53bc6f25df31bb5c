// Texture pages: a sprite baked into pages.bin has UVs past 1 (u = page + 1 + x); its colour is
// read from the page array instead of the atlas.
uniform sampler2DArray DecoPages;

bool deco_paged(vec2 uv) {
    return uv.x >= 1.0;
}

vec4 deco_page_nearest(vec2 uv) {
    float page = floor(uv.x) - 1.0;
    ivec3 size = textureSize(DecoPages, 0);
    ivec2 texel = ivec2(fract(uv) * vec2(size.xy));
    return texelFetch(DecoPages, ivec3(texel, int(page)), 0);
}

vec4 deco_atlas(sampler2D atlas, vec2 uv) {
    return deco_paged(uv) ? deco_page_nearest(uv) : texture(atlas, uv);
}
