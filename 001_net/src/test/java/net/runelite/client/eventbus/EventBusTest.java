package net.runelite.client.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.events.ChatMessage;

import org.junit.jupiter.api.Test;

class EventBusTest
{
	private final List<String> calls = new ArrayList<>();

	@Test
	void higherPriorityRunsFirstAndAFailingSubscriberDoesNotStopTheOthers()
	{
		EventBus bus = new EventBus();
		Object late = new Object()
		{
			@Subscribe(priority = -100)
			public void onChatMessage(ChatMessage event)
			{
				calls.add("late");
			}
		};
		bus.register(late);
		bus.register(new Object()
		{
			@Subscribe
			public void onChatMessage(ChatMessage event)
			{
				calls.add("failing");
				throw new IllegalStateException("subscriber failure");
			}
		});
		bus.register(new Object()
		{
			@Subscribe(priority = 1000)
			public void onAnything(Object event)
			{
				calls.add("first");
			}
		});

		bus.post(new ChatMessage());
		bus.unregister(late);
		bus.post(new ChatMessage());

		assertEquals(List.of("first", "failing", "late", "first", "failing"), calls);
	}
}
