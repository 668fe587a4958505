// Stand-in for the host client framework: the event bus that calls @Subscribe methods.
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls each registered object's one-parameter @Subscribe methods whose parameter type takes the
 * posted event: higher priority first, equal priorities in registration order. A subscriber that
 * throws is logged and the others still run.
 */
@Singleton
public class EventBus
{
	private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);

	private static final class Subscriber
	{
		final Object target;
		final Method method;
		final float priority;

		Subscriber(Object target, Method method, float priority)
		{
			this.target = target;
			this.method = method;
			this.priority = priority;
		}
	}

	private volatile List<Subscriber> subscribers = List.of();

	public synchronized void register(Object object)
	{
		List<Subscriber> next = new ArrayList<>(subscribers);
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				Subscribe subscribe = method.getAnnotation(Subscribe.class);
				if (subscribe != null && method.getParameterCount() == 1 && !method.isBridge())
				{
					method.setAccessible(true);
					next.add(new Subscriber(object, method, subscribe.priority()));
				}
			}
		}
		// A stable sort keeps registration order among equal priorities.
		next.sort(Comparator.comparingDouble((Subscriber s) -> s.priority).reversed());
		subscribers = List.copyOf(next);
	}

	public synchronized void unregister(Object object)
	{
		List<Subscriber> next = new ArrayList<>(subscribers);
		next.removeIf(s -> s.target == object);
		subscribers = List.copyOf(next);
	}

	public void post(Object event)
	{
		for (Subscriber subscriber : subscribers)
		{
			// Here any event that the parameter type accepts reaches the method, subclasses
			// included; RuneLite's EventBus looks subscribers up by the posted event's exact
			// class.
			if (!subscriber.method.getParameterTypes()[0].isInstance(event))
			{
				continue;
			}
			try
			{
				subscriber.method.invoke(subscriber.target, event);
			}
			catch (InvocationTargetException e)
			{
				LOG.warn("{}.{} failed on {}", subscriber.target.getClass().getName(),
					subscriber.method.getName(), event.getClass().getSimpleName(), e.getCause());
			}
			catch (IllegalAccessException e)
			{
				LOG.warn("Unable to call {}", subscriber.method, e);
			}
		}
	}
}
