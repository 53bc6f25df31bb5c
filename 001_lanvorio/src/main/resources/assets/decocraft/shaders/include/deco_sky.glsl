// The camera's view turned back to the world, for positions and directions.
vec3 deco_view_to_world(vec3 view) {
    return view;
}

vec3 deco_view_to_world_dir(vec3 dir) {
    float l = dot(dir, dir);
    return l > 1e-10 ? normalize(dir) : vec3(0.0, 1.0, 0.0);
}

// the light of the lamps around a point, on the vertex stage (static: the block's own light level)
vec4 deco_static_light(vec3 pos, float blockLevel, bool ours) {
    float glow = clamp(blockLevel / 15.0, 0.0, 1.0) * PbrGlow.x;
    return vec4(vec3(glow), ours ? 1.0 : 0.0);
}
