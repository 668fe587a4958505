// Stand-in for the host game client: its client-script interpreter, running one instruction typed at the console.
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.runelite.api.Client;

/**
 * {@code script <opcode> [int...] [for G:C] [dot G:C]}: the ints go onto the int stack (a value G:C is the packed
 * widget id), {@code for} names the widget the script runs for (na.av) and {@code dot} the widget it has found
 * (ul.ao); a 1xxx instruction works on the dot widget when one is given, else on the script's widget.
 */
final class ClientScriptInstruction
{
	private ClientScriptInstruction()
	{
	}

	static void run(Client client, String[] args, PrintStream out)
	{
		int opcode = Integer.parseInt(args[0]);
		List<Integer> ints = new ArrayList<>();
		na.av = null;
		ul.ao = null;
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].equals("for"))
			{
				na.av = (ov) client.getWidget(id(args[++i]));
			}
			else if (args[i].equals("dot"))
			{
				ul.ao = (ov) client.getWidget(id(args[++i]));
			}
			else
			{
				ints.add(id(args[i]));
			}
		}
		int[] stack = client.getIntStack();
		for (int i = 0; i < ints.size(); i++)
		{
			stack[i] = ints.get(i);
		}
		client.setIntStackSize(ints.size());
		// The widget a loc model instruction turns, to show it afterwards.
		ov target = opcode == 2214 && !ints.isEmpty() ? (ov) client.getWidget(ints.get(ints.size() - 1))
			: ul.ao != null ? ul.ao : na.av;
		try
		{
			int result = LanvitixLocWidgetModels.handle(opcode, ul.ao != null);
			if (result == -1)
			{
				out.println("Unknown opcode " + opcode);
				return;
			}
			out.println("Opcode " + opcode + " done; int stack "
				+ Arrays.toString(Arrays.copyOf(stack, client.getIntStackSize())));
			out.println("Loc model preview: widget " + (target.getId() >>> 16) + ":" + (target.getId() & 0xFFFF)
				+ " model type " + target.getModelType() + " id " + target.getModelId());
		}
		catch (RuntimeException e)
		{
			out.println("Script error in opcode " + opcode + ": " + e.getMessage());
		}
	}

	static int id(String value)
	{
		String[] parts = value.split(":");
		return parts.length == 2 ? Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1]) : Integer.parseInt(value);
	}
}
