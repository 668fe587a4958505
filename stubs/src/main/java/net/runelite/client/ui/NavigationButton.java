// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

public final class NavigationButton
{
	private final String tooltip;
	private final BufferedImage icon;
	private final int priority;
	private final PluginPanel panel;

	private NavigationButton(Builder builder)
	{
		tooltip = builder.tooltip;
		icon = builder.icon;
		priority = builder.priority;
		panel = builder.panel;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public BufferedImage getIcon()
	{
		return icon;
	}

	public int getPriority()
	{
		return priority;
	}

	public PluginPanel getPanel()
	{
		return panel;
	}

	public static final class Builder
	{
		private String tooltip = "";
		private BufferedImage icon;
		private int priority;
		private PluginPanel panel;

		private Builder()
		{
		}

		public Builder tooltip(String tooltip)
		{
			this.tooltip = tooltip;
			return this;
		}

		public Builder icon(BufferedImage icon)
		{
			this.icon = icon;
			return this;
		}

		public Builder priority(int priority)
		{
			this.priority = priority;
			return this;
		}

		public Builder panel(PluginPanel panel)
		{
			this.panel = panel;
			return this;
		}

		public NavigationButton build()
		{
			return new NavigationButton(this);
		}
	}
}
