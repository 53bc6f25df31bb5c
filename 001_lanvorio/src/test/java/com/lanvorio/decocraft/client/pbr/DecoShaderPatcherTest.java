package com.lanvorio.decocraft.client.pbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.shaders.ShaderType;
import com.lanvorio.decocraft.DecocraftTest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The patch of the game's core shaders as the packs hold them, with our includes from the mod's assets. */
class DecoShaderPatcherTest {

	@BeforeAll
	static void load() {
		DecocraftTest.console("quit");
	}

	private static String core(String path) throws IOException {
		try (InputStream in = Minecraft.getInstance().getResourceManager()
				.getResource(Identifier.withDefaultNamespace("shaders/" + path)).orElseThrow().open()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void theEntityStagesGetTheIncludesTheOutputsAndMatchingVaryingLocations() throws IOException {
		String vertex = DecoShaderPatcher.patch(Identifier.withDefaultNamespace("core/entity"), ShaderType.VERTEX, core("core/entity.vsh"));
		String fragment = DecoShaderPatcher.patch(Identifier.withDefaultNamespace("core/entity"), ShaderType.FRAGMENT, core("core/entity.fsh"));
		// The includes are pasted in their order after the #version and #extension lines, each whole.
		assertTrue(fragment.startsWith("#version 330\n#extension GL_ARB_separate_shader_objects : require\n// ---- Decocraft PBR"), fragment);
		int at = 0;
		for (String name : new String[] {"deco_pbr_uniforms", "deco_pages", "deco_brdf", "deco_sky", "deco_brdf_frag", "deco_pbr", "deco_pbr_frag"}) {
			int next = fragment.indexOf("// ---- " + name + ".glsl ----\n");
			assertTrue(next > at, name);
			at = next;
		}
		assertTrue(fragment.contains("layout(std140) uniform DecoPbrSettings {"), fragment);
		assertTrue(fragment.contains("vec4 color = deco_atlas(Sampler0, texCoord0);"), fragment);
		assertTrue(fragment.contains("layout(location = 1) out vec4 decoMask;"), fragment);
		// The added varyings are numbered after vanilla's last (texCoord0 at 6), alike on both sides.
		assertTrue(vertex.contains("layout(location = 7) out vec3 decoSkyLight;"), vertex);
		assertTrue(fragment.contains("layout(location = 7) in vec3 decoSkyLight;"), fragment);
		assertTrue(vertex.contains("layout(location = 11) flat out int decoModel;"), vertex);
		assertTrue(fragment.contains("layout(location = 11) flat in int decoModel;"), fragment);
	}

	@Test
	void aSourceThatDoesNotMatchOrIsNotOursStaysAsItIs() throws IOException {
		// A pack's entity shader without vanilla's lightmap multiply: the whole patch is dropped.
		String replaced = core("core/entity.fsh").replace("color *= lightMapColor;", "color *= lightMapColor * 0.5;");
		assertEquals(replaced, DecoShaderPatcher.patch(Identifier.withDefaultNamespace("core/entity"), ShaderType.FRAGMENT, replaced));
		// Only the shaded programs and the occluders are patched, and only in the minecraft namespace.
		String gui = core("core/position_tex_color.fsh");
		assertEquals(gui, DecoShaderPatcher.patch(Identifier.withDefaultNamespace("core/position_tex_color"), ShaderType.FRAGMENT, gui));
		String ours = core("core/entity.fsh");
		assertEquals(ours, DecoShaderPatcher.patch(Identifier.fromNamespaceAndPath("decocraft", "core/entity"), ShaderType.FRAGMENT, ours));
		// The terrain reads a paged texel from the pages, any other through vanilla's own read.
		String terrain = DecoShaderPatcher.patch(Identifier.withDefaultNamespace("core/terrain"), ShaderType.FRAGMENT, core("core/terrain.fsh"));
		assertTrue(terrain.contains("(deco_paged(texCoord0) ? deco_page_nearest(texCoord0) : UseRgss == 1 ? sampleRGSS(Sampler0"), terrain);
	}
}
