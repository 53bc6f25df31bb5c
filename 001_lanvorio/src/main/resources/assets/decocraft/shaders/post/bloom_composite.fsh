#version 330

uniform sampler2D MainSampler;
uniform sampler2D BloomSampler;
uniform sampler2D MaskSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 main = texture(MainSampler, texCoord);
    vec3 bloom = texture(BloomSampler, texCoord).rgb * 0.2;
    fragColor = vec4(main.rgb + bloom, main.a);
}
