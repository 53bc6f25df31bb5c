#version 330

uniform sampler2D MainSampler;
#if defined(DECO_SSR_TRACE)
uniform sampler2D MainDepthSampler;
uniform sampler2D GNormalSampler;
uniform sampler2D GSpecSampler;
uniform sampler2D MaskSampler;
uniform sampler2D ReflSampler;
#elif defined(DECO_SSR_TEMPORAL)
uniform sampler2D MainDepthSampler;
uniform sampler2D CurrentSampler;
uniform sampler2D HistorySampler;
#else
uniform sampler2D AccumSampler;
#endif

in vec2 texCoord;

out vec4 fragColor;

void main() {
#if defined(DECO_SSR_TRACE)
    // the reflected colour: the traced one where the model mirrored itself, else the screen
    // above the texel along its normal, weighted by how much it reflects
    vec4 spec = texture(GSpecSampler, texCoord);
    vec3 normal = texture(GNormalSampler, texCoord).xyz * 2.0 - 1.0;
    vec4 traced = texture(ReflSampler, texCoord);
    vec2 hit = clamp(texCoord + normal.xy * 0.05, 0.0, 1.0);
    vec3 screen = texture(MainSampler, hit).rgb;
    fragColor = vec4(mix(screen, traced.rgb, traced.a), spec.a);
#elif defined(DECO_SSR_TEMPORAL)
    fragColor = mix(texture(HistorySampler, texCoord), texture(CurrentSampler, texCoord), 0.2);
#else
    vec4 main = texture(MainSampler, texCoord);
    vec4 refl = texture(AccumSampler, texCoord);
    fragColor = vec4(mix(main.rgb, refl.rgb, refl.a), main.a);
#endif
}
