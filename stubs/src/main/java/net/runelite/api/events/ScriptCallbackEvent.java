// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.events;

public class ScriptCallbackEvent
{
	private String eventName;

	public String getEventName()
	{
		return eventName;
	}

	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}
}
