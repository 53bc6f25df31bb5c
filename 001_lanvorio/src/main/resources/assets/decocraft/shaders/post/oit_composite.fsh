#version 330

uniform sampler2D AccumSampler;
uniform sampler2D RevealSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 accum = texture(AccumSampler, texCoord);
    float reveal = texture(RevealSampler, texCoord).r;
    fragColor = vec4(accum.rgb / max(accum.a, 1e-5), 1.0 - reveal);
}
