// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.events;

public class ProfileChanged
{
}
