// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.scene;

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
}
