/*
 * Declares one client hook that returns a Model for the first-person view.
 */
package net.runelite.client.plugins.firstperson;

import net.runelite.api.Model;

public interface FirstPersonPlayerModelAccess
{
	Model firstPersonAnimatedModel();
}
