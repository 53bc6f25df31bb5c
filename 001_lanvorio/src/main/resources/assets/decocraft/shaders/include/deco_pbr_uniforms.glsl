// The uniform blocks and samplers of the Decocraft PBR programs, in the order DecoPbrSettings and
// DecoPbrLights write them, and the globals the shading helpers share.
layout(std140) uniform DecoPbrSettings {
    vec4 PbrParams;     // strength, normal_scale, relief, reflections
    vec4 PbrParams2;    // screen_reflections, bloom, sky_ambient, exposure
    vec4 PbrGlow;       // glow_bounce, lamp_specular, derived_emissive, bloom_style
    vec4 PbrBlockColor; // daylight, screen width, screen height, dither radius
    vec4 PbrReserved1;  // time of day, game seconds, texel_snap, self reflection
    vec4 PbrReserved2;  // 0, bedrock_lighting, 0, 0
};

// The lamps near the camera (DecoPbrLights): the scan's origin and the count, the debug switch,
// then two rows a lamp: its position from the origin and light level, its colour and whether it
// is one of ours.
layout(std140) uniform DecoPbrLights {
    vec4 PbrLightOrigin;
    vec4 PbrLightDebug;
    vec4 PbrLights[32];
};

uniform sampler2D DecoMaterial;
uniform sampler2D DecoNormal;
uniform sampler2DArray DecoMaterialPages;
uniform sampler2D DecoBoxes;
uniform sampler2D DecoHalo;

// Set by the stages before the shading helpers run.
float deco_sky_level = 15.0;
vec4 deco_glow_tint = vec4(0.0);
vec3 deco_halo = vec3(0.0);
vec4 deco_refl_hit = vec4(0.0);
float deco_emitter_weight = 0.0;

bool deco_active() {
    return PbrParams.x > 0.0;
}
