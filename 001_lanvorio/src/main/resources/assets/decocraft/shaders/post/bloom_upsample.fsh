#version 330

uniform sampler2D LowSampler;
uniform sampler2D HighSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(LowSampler, texCoord) + texture(HighSampler, texCoord);
}
