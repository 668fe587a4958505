/*
 * Runs opcodes 1214 and 2214, which put an object-definition model on a widget, and builds that
 * model for rendering. handle pops operands from the client int stack, sets model type 8 and
 * records the widget in a weak set. supports admits only such recorded type-8 widgets when b is
 * false. render lights the definition's model data and caches it in a bounded access-ordered map.
 */
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import net.runelite.api.Client;
import net.runelite.api.ModelData;

public final class LanvitixLocWidgetModels {
	private static final int MAX_BASE_MODELS = 256;
	private static final LinkedHashMap<ik, jm> BASE =
			new LinkedHashMap<>(32, 0.75f, true);
	private static final WeakHashMap<ov, Boolean> LOC_WIDGETS = new WeakHashMap<>();

	private LanvitixLocWidgetModels() {
	}

	public static int handle(int opcode, boolean b) {
		if (opcode != 1214 && opcode != 2214) {
			// -1 means this opcode is not handled here; 1 means it was.
			return -1;
		}
		Client client = bf.fg;
		int[] stack = client.getIntStack();
		int isize = client.getIntStackSize();
		ov widget;
		if (opcode == 2214) {
			widget = (ov) client.getWidget(stack[--isize]);
		} else {
			// Opcode 1214 pops no widget id and takes one of two static widgets, chosen by b.
			widget = b ? ul.ao : na.av;
		}
		int modelId = stack[--isize];
		// The operands stay consumed even when the next check throws.
		client.setIntStackSize(isize);
		if (widget == null) {
			throw new IllegalStateException("Missing loc preview widget");
		}
		widget.setModelType(8).setModelId(modelId).setItemId(-1);
		LOC_WIDGETS.put(widget, Boolean.TRUE);
		bt.nz(widget, 690905080);
		return 1;
	}

	public static boolean supports(ov widget, boolean b) {
		return !b
			&& widget.getModelType() == 8
			&& LOC_WIDGETS.containsKey(widget);
	}

	public static jm render(ov widget, ip animation, int frame) {
		// This flag is cleared on each call and set only when no model data exists.
		ov.bm = false;
		ik definition = (ik) bf.fg.getObjectDefinition(widget.getModelId());
		jm model = BASE.get(definition);
		if (model == null) {
			ModelData modelData = definition.ax(10, 0);
			if (modelData == null) {
				ov.bm = true;
				return null;
			}
			model = (jm) modelData.light(64 + definition.bb * 2049883451,
					768 + definition.bg * -1611090707, -50, -10, -50);
			BASE.put(definition, model);
			// Access-ordered map: the first key is the least recently used model
			if (BASE.size() > MAX_BASE_MODELS) {
				BASE.remove(BASE.keySet().iterator().next());
			}
		}
		// Without an animation the cached instance itself is returned.
		return animation == null ? model : animation.az(model, frame, -123374290);
	}
}
