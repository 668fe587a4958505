/*
 * Forwards a text draw to rl.nv after DesktopTopDrawColor has replaced both the text and the
 * colour, each chosen by the widget's id.
 */
import lanvitix.client.DesktopTopDrawColor;

public final class LanvitixDesktopTopPaint {
	private LanvitixDesktopTopPaint() {
	}

	public static int draw(rl painter, String text, int x, int y, int width, int height, int color, int align,
			int alignY, int lineHeight, int shadowOffset, int textFlags, ov widget) {
		// A null widget gives id -1, which is still passed to both lookups.
		int widgetId = widget != null ? widget.getId() : -1;
		return rl.nv(painter, DesktopTopDrawColor.text(widgetId, text), x, y, width, height,
				DesktopTopDrawColor.foreground(widgetId, color), align, alignY, lineHeight, shadowOffset,
				textFlags);
	}
}
