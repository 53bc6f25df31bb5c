#version 330

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(InSampler, 0));
    vec4 c = texture(InSampler, texCoord);
    c = max(c, texture(InSampler, texCoord + vec2(texel.x, 0.0)) * 0.9);
    c = max(c, texture(InSampler, texCoord - vec2(texel.x, 0.0)) * 0.9);
    c = max(c, texture(InSampler, texCoord + vec2(0.0, texel.y)) * 0.9);
    c = max(c, texture(InSampler, texCoord - vec2(0.0, texel.y)) * 0.9);
    fragColor = c;
}
