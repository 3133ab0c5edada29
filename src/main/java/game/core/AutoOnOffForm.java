/*
 * Edits the scheduled on and off times, showing GameState's lists as text. Save parses both
 * fields, rebuilds the schedules, persists everything under the autoOnOff record and clears the
 * flag for any side that ends up disabled. The single instance is built once by getInstance, so
 * its controls reflect GameState only at first creation.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class AutoOnOffForm extends Form implements CommandListener {
	private static AutoOnOffForm instance;
	private final ChoiceGroup scheduleGroup;
	private final TextField onTimesField;
	private final TextField offTimesField;
	private final Command saveCommand = new Command("Lưu", Command.OK, 1);
	private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

	public static AutoOnOffForm getInstance() {
		if (instance == null) instance = new AutoOnOffForm();
		return instance;
	}

	private AutoOnOffForm() {
		super("Auto On-Off");

		scheduleGroup = new ChoiceGroup(
			"Auto On/Off", ChoiceGroup.MULTIPLE,
			new String[]{"Hẹn giờ ON", "Hẹn giờ OFF"},
			null);
		scheduleGroup.setSelectedIndex(0, GameState.onEnabled);
		scheduleGroup.setSelectedIndex(1, GameState.offEnabled);
		append(scheduleGroup);

		onTimesField = new TextField("Giờ ON (cách nhau dấu ,):", formatTimes(GameState.onTimes), 120, TextField.ANY);
		append(onTimesField);

		offTimesField = new TextField("Giờ OFF (cách nhau dấu ,):", formatTimes(GameState.offTimes), 120, TextField.ANY);
		append(offTimesField);

		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	private static String formatTimes(int[] times) {
		// An empty array yields an empty field instead of being passed to toText.
		return times.length == 0 ? "" : GameState.toText(times);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			GameState.onTimes = GameState.parseTimes(onTimesField.getString());
			GameState.offTimes = GameState.parseTimes(offTimesField.getString());
			// A side counts as enabled only if its box is ticked and at least one time parsed, so
			// a ticked box with an empty field is saved as off.
			GameState.onEnabled = scheduleGroup.isSelected(0) && GameState.onTimes.length > 0;
			GameState.offEnabled = scheduleGroup.isSelected(1) && GameState.offTimes.length > 0;
			GameState.onSchedule = GameState.buildSchedule(GameState.onTimes);
			GameState.offSchedule = GameState.buildSchedule(GameState.offTimes);
			// Stored as v2;on;off;onTimes;offTimes, with flags 1 or 0 and a dash for an empty
			// list. For example, ON ticked with times and OFF empty gives v2;1;0;<on times>;-.
			RecordStore2.save("autoOnOff", "v2;" + (GameState.onEnabled ? "1" : "0") + ";" + (GameState.offEnabled ? "1" : "0")
				+ ";" + (GameState.onTimes.length == 0 ? "-" : GameState.toText(GameState.onTimes))
				+ ";" + (GameState.offTimes.length == 0 ? "-" : GameState.toText(GameState.offTimes)));
			// Disabling a side also clears its flag: onRunning for ON, ReconnectTask.scheduledOff
			// for OFF.
			if (!GameState.onEnabled) GameState.onRunning = false;
			if (!GameState.offEnabled) ReconnectTask.scheduledOff = false;
			GameState.showMessage("Auto On-Off: ON " + (GameState.onEnabled ? GameState.toText(GameState.onTimes) : "tắt") + " | OFF " + (GameState.offEnabled ? GameState.toText(GameState.offTimes) : "tắt"));
		}
		Display.getDisplay(GameMidlet.instance).setCurrent(App.main);
	}
}
