/*
 * Declares one client hook that sets the projection zoom to an integer value.
 */
package net.runelite.client.plugins.firstperson;

public interface FirstPersonProjectionAccess
{
	void lanvitixSetProjectionZoom(int zoom);
}
