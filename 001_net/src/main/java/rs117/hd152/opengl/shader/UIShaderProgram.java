/*
 * Shader program for the UI pass, built from the UI vertex and fragment shaders; initialize binds
 * the uiTexture sampler to the plugin's UI texture unit.
 */
package rs117.hd152.opengl.shader;

import rs117.hd152.HdPlugin;

import static org.lwjgl.opengl.GL33C.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL33C.GL_VERTEX_SHADER;

public class UIShaderProgram extends ShaderProgram
{
	private final UniformTexture uniUiTexture = addUniformTexture("uiTexture");

	public UIShaderProgram()
	{
		super(t -> t.add(GL_VERTEX_SHADER, "ui_vert.glsl")
			.add(GL_FRAGMENT_SHADER, "ui_frag.glsl"));
	}

	@Override
	protected void initialize()
	{
		uniUiTexture.set(HdPlugin.TEXTURE_UNIT_UI);
	}
}
