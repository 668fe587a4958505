// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.events;

import net.runelite.api.ChatMessageType;
import net.runelite.api.MessageNode;

public class ChatMessage
{
	private MessageNode messageNode;
	private ChatMessageType type;
	private String message;

	public MessageNode getMessageNode()
	{
		return messageNode;
	}

	public void setMessageNode(MessageNode messageNode)
	{
		this.messageNode = messageNode;
	}

	public ChatMessageType getType()
	{
		return type;
	}

	public void setType(ChatMessageType type)
	{
		this.type = type;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
