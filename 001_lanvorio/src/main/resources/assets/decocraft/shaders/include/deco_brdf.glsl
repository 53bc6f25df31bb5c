// Colour space, tone and small maths shared by both stages.
const float PBR_PI = 3.14159265;

vec3 pbr_to_linear(vec3 c) {
    return pow(max(c, vec3(0.0)), vec3(2.2));
}

vec3 pbr_to_srgb(vec3 c) {
    return pow(max(c, vec3(0.0)), vec3(1.0 / 2.2));
}

vec3 pbr_tonemap(vec3 c) {
    return c / (1.0 + c);
}

float pbr_bayer4(vec2 p) {
    ivec2 i = ivec2(mod(p, 4.0));
    int m[16] = int[16](0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5);
    return (float(m[i.y * 4 + i.x]) + 0.5) / 16.0;
}

// snaps a value to the texel grid (px: texels per block; 0 leaves it)
vec3 pbr_snap3(vec3 v, vec2 px) {
    return px.x > 0.0 ? floor(v * px.x) / px.x + 0.5 / px.x : v;
}
