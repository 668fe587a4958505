/*
 * Declares the first-person settings through RuneLite's config system. Each default method
 * supplies the value used until the player changes it, and the annotations give the stored key,
 * label, panel order and allowed range.
 */
package net.runelite.client.plugins.firstperson;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Keybind;
import net.runelite.client.config.Range;

@ConfigGroup(FirstPersonConfig.GROUP)
public interface FirstPersonConfig extends Config
{
	/**
	 * Every key below is saved under this group, so changing it leaves stored values under the old
	 * name.
	 */
	String GROUP = "slayorafirstperson";

	@ConfigItem(
		keyName = "firstPersonView",
		name = "First person view",
		description = "Look through your character's eyes with your arms and equipped weapon in view. Other "
			+ "players see your normal character.",
		position = 0
	)
	default boolean firstPersonView()
	{
		return true;
	}

	@ConfigItem(
		keyName = "toggleKey",
		name = "Toggle view",
		description = "Switch between the view through your eyes and the normal game camera.",
		position = 1
	)
	default Keybind toggleKey()
	{
		// The default shortcut is Ctrl+Shift+F.
		return new Keybind(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
	}

	/**
	 * These bounds are the same as FirstPersonCamera.setEyeHeight, which clamps again to -64..64.
	 * The value is saved under focusOffset, not eyeHeight; the key, not the method name, ties
	 * stored values to this item.
	 */
	@Range(min = FirstPersonCamera.MIN_EYE_HEIGHT, max = FirstPersonCamera.MAX_EYE_HEIGHT)
	@ConfigItem(
		keyName = "focusOffset",
		name = "Eye height adjustment",
		description = "Adjust the eye-level camera height slightly. The camera stays at your character's position.",
		position = 2
	)
	default int eyeHeight()
	{
		return 0;
	}

	/**
	 * Matches the 10..100 clamp in FirstPersonCamera.setViewScale. The default 50 halves the
	 * client scale when beforeScene computes the projection zoom.
	 */
	@Range(min = 10, max = 100)
	@ConfigItem(
		keyName = "viewScale",
		name = "POV scale (%)",
		description = "Scroll down in the game view to zoom out and make your arms and weapon smaller. Each "
			+ "notch changes this by 5. Lower values give a wider view, down to 10 percent (0.1x).",
		position = 3
	)
	default int viewScale()
	{
		return 50;
	}

	/**
	 * Hidden from the panel. Its range and default come from the camera's distance constants,
	 * 192..1600 and 640, and the value is saved under orbitDistance.
	 */
	@Range(min = FirstPersonCamera.MIN_CAMERA_DISTANCE, max = FirstPersonCamera.MAX_CAMERA_DISTANCE)
	@ConfigItem(
		keyName = "orbitDistance",
		name = "Legacy camera distance",
		description = "Legacy setting; first person always keeps the camera at your eyes.",
		position = 3,
		hidden = true
	)
	default int cameraDistance()
	{
		return FirstPersonCamera.DEFAULT_CAMERA_DISTANCE;
	}

	@Range(min = 1, max = 10)
	@ConfigItem(
		keyName = "mouseSensitivity",
		name = "Look sensitivity",
		description = "How quickly the camera turns with the mouse.",
		position = 4
	)
	default int mouseSensitivity()
	{
		return 2;
	}

	@ConfigItem(
		keyName = "invertLook",
		name = "Invert vertical look",
		description = "Reverse up and down movement while looking around.",
		position = 5
	)
	default boolean invertLook()
	{
		return false;
	}

	/**
	 * Hidden. FirstPersonCamera.setFollowFacing ignores its argument.
	 */
	@ConfigItem(
		keyName = "followFacing",
		name = "Legacy follow direction",
		description = "Legacy setting; the first-person view is controlled by your mouse.",
		position = 6,
		hidden = true
	)
	default boolean followFacing()
	{
		return false;
	}

	@ConfigItem(
		keyName = "followMovement",
		name = "Follow walking and targets",
		description = "Turn toward click walking and your interaction target. Captured mouse look, middle-button "
			+ "dragging and WASD keep control of your view.",
		position = 6
	)
	default boolean followMovement()
	{
		return true;
	}

	/**
	 * Saved under the key eyeViewControls but read through immersiveControls.
	 */
	@ConfigItem(
		keyName = "eyeViewControls",
		name = "Mouse look & WASD",
		description = "Middle-click to capture the mouse: look around and walk with WASD. A/D strafe. "
			+ "Middle-click, Esc or Enter releases the mouse. Enter lets you chat.",
		position = 7
	)
	default boolean immersiveControls()
	{
		return true;
	}

	/**
	 * Hidden item whose default stays true.
	 */
	@ConfigItem(
		keyName = "hideBody",
		name = "Hide character & equipment",
		description = "Legacy setting. First person displays the arms and equipment from your animated character "
			+ "model.",
		position = 9,
		hidden = true
	)
	default boolean hideBody()
	{
		return true;
	}

	@ConfigItem(
		keyName = "showHorizon",
		name = "Centre guide",
		description = "Show a small centre marker while looking around.",
		position = 8
	)
	default boolean showHorizon()
	{
		return false;
	}

	@ConfigItem(
		keyName = "showControls",
		name = "Show control info",
		description = "Show or hide the text at the top, including the view shortcut and mouse/WASD instructions, "
			+ "in both camera views.",
		position = 9
	)
	default boolean showControls()
	{
		return true;
	}

}
