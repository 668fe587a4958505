/*
 * Supplies the sky shader's per-frame uniforms: weather values from the environment manager, a
 * cloud scroll offset built up from wind, and a world offset derived from the scene base. Each
 * update call first advances the wind offset by the time passed since the previous call, then
 * uploads. The instance therefore keeps that time and both offsets between calls.
 */
package rs117.hd152.opengl.shader;

import javax.inject.Inject;

import rs117.hd152.HdPlugin;
import rs117.hd152.scene.EnvironmentManager;
import rs117.hd152.scene.SceneContext;

import static org.lwjgl.opengl.GL33C.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL33C.GL_VERTEX_SHADER;

public final class SkyShaderProgram extends ShaderProgram {
    @Inject
    private HdPlugin plugin;

    private final Uniform3f skyWeather = addUniform3f("skyWeather");
    private final Uniform2f skyWindOffset = addUniform2f("skyWindOffset");
    private final Uniform2f skyWorldOffset = addUniform2f("skyWorldOffset");

    /**
     * NaN is not finite, so the first update sees a time step of zero and the clouds do not move.
     */
    private double lastSkyTime = Double.NaN;
    private double windOffsetX;
    private double windOffsetZ;

    public SkyShaderProgram() {
        super(template -> template
            .add(GL_VERTEX_SHADER, "sky_vert.glsl")
            .add(GL_FRAGMENT_SHADER, "sky_frag.glsl"));
    }

    public void update(EnvironmentManager environmentManager, double skyTime) {
        advanceWindOffset(environmentManager, skyTime);
        skyWeather.set(environmentManager.getSkyWeather());
        skyWindOffset.set((float) windOffsetX, (float) windOffsetZ);

        SceneContext sceneContext = plugin.getSceneContext();
        if (sceneContext != null && sceneContext.sceneBase != null) {
            skyWorldOffset.set(worldOffset(sceneContext.sceneBase[0]), worldOffset(sceneContext.sceneBase[1]));
        } else {
            skyWorldOffset.set(0f, 0f);
        }
    }

    /**
     * For example, 3200 gives 3200 / 512 * 32 = 200. For -1024 the scaled value is -64, and adding
     * 512 before the second modulo turns it into 448.
     */
    private static float worldOffset(int sceneBaseCoordinate) {
        // Scale the scene base and wrap it into [0, 512)
        return (float) ((((sceneBaseCoordinate / 512.0) * 32.0) % 512.0 + 512.0) % 512.0);
    }

    private void advanceWindOffset(EnvironmentManager environmentManager, double skyTime) {
        // The step is clamped to [0, 1], so a long gap or time running backwards cannot make the
        // clouds jump.
        double deltaTime = Double.isFinite(skyTime) && Double.isFinite(lastSkyTime) ?
            Math.max(0.0, Math.min(1.0, skyTime - lastSkyTime)) :
            0.0;
        lastSkyTime = skyTime;

        float windAngle = Float.isFinite(environmentManager.currentWindAngle) ? environmentManager.currentWindAngle : 0f;
        float windSpeed = Float.isFinite(environmentManager.currentWindSpeed) ? environmentManager.currentWindSpeed : 15f;
        windSpeed = Math.max(2f, Math.min(50f, windSpeed));

        double cloudScrollSpeed = 0.0008;
        // One step moves the offset by at most 50 * 1 * 0.0008 = 0.04, so adding 512 before the
        // modulo keeps it in [0, 512).
        windOffsetX = (windOffsetX + Math.cos(windAngle) * windSpeed * deltaTime * cloudScrollSpeed + 512.0) % 512.0;
        windOffsetZ = (windOffsetZ + Math.sin(windAngle) * windSpeed * deltaTime * cloudScrollSpeed + 512.0) % 512.0;
    }
}
