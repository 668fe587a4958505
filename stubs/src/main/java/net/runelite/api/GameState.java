// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	LOGGING_IN,
	LOADING,
	LOGGED_IN,
	CONNECTION_LOST,
	HOPPING
}
