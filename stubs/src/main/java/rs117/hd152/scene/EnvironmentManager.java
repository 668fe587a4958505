// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.scene;

import java.util.Arrays;

/** The renderer's own sky is calm and clear; what is handed to it holds for one frame. */
public class EnvironmentManager
{
	/** Wind direction in radians. */
	public float currentWindAngle;
	public float currentWindSpeed;

	private final float[] skyWeather = new float[3];

	/** The sky weather vector passed to the sky shader. */
	public float[] getSkyWeather()
	{
		return skyWeather;
	}

	/** Back to the renderer's own sky after a frame. */
	public void reset()
	{
		currentWindAngle = 0;
		currentWindSpeed = 0;
		Arrays.fill(skyWeather, 0);
	}
}
