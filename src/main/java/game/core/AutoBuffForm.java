/*
 * Shows the auto-buff settings in a form seeded from GameState. On save it checks the choices,
 * writes them back to GameState, persists them and starts or stops auto buffing. open builds a
 * fresh form each time, and either command returns the display to App.main.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class AutoBuffForm extends Form implements CommandListener {
	private static AutoBuffForm instance;

	private final ChoiceGroup statusGroup;
	private final ChoiceGroup optionGroup;
	private final ChoiceGroup targetGroup;
	private final TextField targetNameField;

	private final Command saveCommand = new Command("Lưu", Command.OK, 1);
	private final Command exitCommand = new Command("Thoát", Command.CANCEL, 2);

	private AutoBuffForm() {
		super("Auto buff");

		statusGroup = new ChoiceGroup("Trạng thái:", ChoiceGroup.EXCLUSIVE,
			new String[]{"Bật auto buff", "Tắt auto buff"}, null);
		statusGroup.setSelectedIndex(GameState.autoBuffOn ? 0 : 1, true);
		append(statusGroup);

		optionGroup = new ChoiceGroup("Tùy chọn:", ChoiceGroup.MULTIPLE,
			new String[]{"Buff", "Hồi sinh"}, null);
		optionGroup.setSelectedIndex(0, GameState.buffOption);
		optionGroup.setSelectedIndex(1, GameState.reviveOption);
		append(optionGroup);

		targetGroup = new ChoiceGroup("Mục tiêu:", ChoiceGroup.EXCLUSIVE,
			new String[]{"Trưởng nhóm", "Theo tên"}, null);
		// Any stored targetMode other than 1 is shown as the leader choice.
		targetGroup.setSelectedIndex(GameState.targetMode == 1 ? 1 : 0, true);
		append(targetGroup);

		// A null stored name is shown as empty; input is capped at 32 characters.
		targetNameField = new TextField("Tên nhân vật mục tiêu (khi chọn Theo tên):",
			GameState.targetName == null ? "" : GameState.targetName, 32, TextField.ANY);
		append(targetNameField);

		addCommand(saveCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public static void open() {
		instance = new AutoBuffForm();
		Display.getDisplay(GameMidlet.instance).setCurrent(instance);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			boolean enabled = statusGroup.getSelectedIndex() == 0;
			int mode = targetGroup.getSelectedIndex();
			String name = targetNameField.getString().trim();
			boolean buff = optionGroup.isSelected(0);
			boolean revive = optionGroup.isSelected(1);
			// Turning auto buff on with neither option ticked forces Buff on, so an enabled setup
			// always has at least one action.
			if (enabled && !buff && !revive) {
				buff = true;
				GameState.showMessage("Chưa chọn loại — bật Buff");
			}
			// By-name targeting with an empty trimmed name falls back to leader mode; the empty
			// name is still stored.
			if (enabled && mode == 1 && name.length() == 0) {
				mode = 0;
				GameState.showMessage("Chưa nhập tên — chuyển sang Trưởng nhóm");
			}
			GameState.autoBuffOn = enabled;
			GameState.targetMode = mode;
			GameState.targetName = name;
			GameState.buffOption = buff;
			GameState.reviveOption = revive;
			GameState.saveBuffSettings();
			if (enabled) GameState.startAutoBuff(); else GameState.stopAutoBuff();
		}
		// Reached for both Save and Exit, so the form is dropped and the main screen shown either
		// way.
		instance = null;
		Display.getDisplay(GameMidlet.instance).setCurrent(App.main);
	}
}
