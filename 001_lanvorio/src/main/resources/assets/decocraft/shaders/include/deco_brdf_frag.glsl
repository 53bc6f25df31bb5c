// The shading of a texel with a material, on the fragment stage.
// tangent, bitangent and normal from the derivatives of the position and the UV
mat3 pbr_tbn(vec3 pos, vec2 uv) {
    vec3 dp1 = dFdx(pos);
    vec3 dp2 = dFdy(pos);
    vec2 du1 = dFdx(uv);
    vec2 du2 = dFdy(uv);
    vec3 n = normalize(cross(dp1, dp2));
    vec3 t = dp1 * du2.y - dp2 * du1.y;
    vec3 b = dp2 * du1.x - dp1 * du2.x;
    return mat3(t, b, n);
}

struct DecoShade {
    vec3 color;
    vec3 envFull;
    vec2 px;
    float skyVis;
};

float deco_shading_roughness(float roughness, vec3 n) {
    return clamp(roughness, 0.045, 1.0);
}

vec3 deco_emission(vec3 albedo, float emission) {
    return albedo * emission;
}

vec3 deco_apply_emissive(vec3 shaded, vec3 albedo, float emission) {
    return mix(shaded, max(shaded, albedo), clamp(emission, 0.0, 1.0));
}

float deco_emissive_weight(float emission) {
    return clamp(emission * PbrParams2.y, 0.0, 1.0);
}

vec3 deco_emissive_mask(vec3 albedo, float emission) {
    return albedo * deco_emissive_weight(emission);
}

vec3 deco_mirrored_mask() {
    return deco_refl_hit.rgb * deco_refl_hit.a;
}

vec3 deco_specular_mask(DecoShade shade) {
    return max(shade.color - vec3(1.0), vec3(0.0));
}

vec4 deco_gbuffer_normal(vec3 n, float roughness, vec2 px, float skyVis) {
    return vec4(n * 0.5 + 0.5, 1.0 - roughness);
}

vec4 deco_gbuffer_spec(vec3 env, float emissive, vec2 px) {
    return vec4(env, (1.0 - emissive) * PbrParams2.x);
}

vec4 deco_refl_output(vec4 hit) {
    return hit * PbrReserved1.w;
}

vec3 deco_block_tint() {
    return deco_glow_tint.a > 0.0 ? deco_glow_tint.rgb : vec3(1.0);
}

vec3 deco_block_floor(vec3 blockOnly) {
    return blockOnly * 0.0;
}

vec3 deco_vanilla_halo(vec3 color, vec3 albedo) {
    return color + albedo * deco_halo;
}

vec3 deco_halo_light(vec3 n, vec3 pos, sampler2D atlas) {
    return vec3(0.0) * PbrGlow.x;
}

// Lambert and a Blinn-Phong highlight from the sky above, lit by the lightmap's sky and block light
DecoShade deco_shade_full(vec3 albedo, vec3 sky, vec3 block, vec3 blockOnly, vec3 n, vec3 nGeo, float roughness, float metal,
        vec3 pos, vec3 emission, float on) {
    vec3 light = sky * (0.6 + 0.4 * max(n.y, 0.0)) + block * deco_block_tint();
    vec3 v = normalize(-pos);
    vec3 h = normalize(v + vec3(0.0, 1.0, 0.0));
    float spec = pow(max(dot(n, h), 0.0), 2.0 / max(roughness * roughness, 1e-3)) * (1.0 - roughness) * PbrGlow.y;
    vec3 f0 = mix(vec3(0.04), albedo, metal);
    DecoShade shade;
    shade.color = mix(albedo * light, albedo * light * (1.0 - metal) + f0 * spec * sky, on) + emission;
    shade.envFull = f0 * sky;
    shade.px = vec2(0.0);
    shade.skyVis = clamp(sky.g, 0.0, 1.0);
    return shade;
}

DecoShade deco_shade_terrain(vec3 albedo, vec3 tint, vec3 sky, vec3 block, vec3 blockOnly, vec3 normalTS, float roughness, float metal,
        vec2 px, vec3 pos, vec3 snapTint, vec3 snapSky, vec3 snapBlock, vec3 snapOnly, mat3 tbn, vec3 emission, float on, vec3 n) {
    DecoShade shade = deco_shade_full(albedo * tint, sky, block, blockOnly, n, tbn[2], roughness, metal, pos, emission, on);
    shade.px = px;
    return shade;
}

// the model mirrored in itself (its boxes on DecoBoxes); the plain form finds no hit
vec4 deco_model_reflection(int model, vec3 pos, vec3 n, vec3 nGeo, float roughness, vec2 texel, sampler2D atlas, vec3 light) {
    return vec4(0.0);
}

vec4 deco_block_reflection(vec3 pos, vec3 n, vec3 nGeo, float roughness, vec2 texel, sampler2D atlas, vec3 light) {
    return vec4(0.0);
}
