/*
 * Edits auto-party settings through a status choice, a role choice between inviting and asking to
 * join, and role-specific name fields rebuilt whenever the role changes. Save writes status and
 * role to GameState, stores the leader and member names for that role, persists them and restarts
 * the party logic. Save or Exit then returns to App.main.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class AutoPartyForm extends Form implements CommandListener, ItemStateListener {
	private static AutoPartyForm instance;

	private final ChoiceGroup statusGroup;
	private final ChoiceGroup roleGroup;
	private TextField[] memberFields;
	private TextField leaderField;

	private final Command saveCommand = new Command("Lưu", Command.OK, 1);
	private final Command exitCommand = new Command("Thoát", Command.CANCEL, 2);

	private AutoPartyForm() {
		super("Auto nhóm");

		statusGroup = new ChoiceGroup("Trạng thái:", ChoiceGroup.EXCLUSIVE,
			new String[]{"Bật auto nhóm", "Tắt auto nhóm"}, null);
		statusGroup.setSelectedIndex(GameState.auto ? 0 : 1, true);
		append(statusGroup);

		roleGroup = new ChoiceGroup("Vai trò:", ChoiceGroup.EXCLUSIVE,
			new String[]{"Mời vào nhóm", "Xin vào nhóm"}, null);
		// Any saved role other than 0 is shown as the join choice.
		roleGroup.setSelectedIndex(GameState.partyRole == 0 ? 0 : 1, true);
		append(roleGroup);

		rebuildFields(GameState.partyRole);

		addCommand(saveCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		setItemStateListener(this);
	}

	public static void open() {
		instance = new AutoPartyForm();
		Display.getDisplay(GameMidlet.instance).setCurrent(instance);
	}

	private void rebuildFields(int role) {
		while (size() > 2) delete(size() - 1);
		memberFields = null;
		leaderField = null;

		if (role == 0) {
			memberFields = new TextField[5];
			for (int i = 0; i < 5; i++) {
				// Five fields are always built; saved names fill them in order and the rest stay
				// blank.
				String v = i < GameState.memberNames.size()
					? (String) GameState.memberNames.elementAt(i) : "";
				memberFields[i] = new TextField("Thành viên " + (i + 1) + ":", v, 32, TextField.ANY);
				append(memberFields[i]);
			}
		} else {
			// The saved leader name is offered only when the saved role is already join, since in
			// invite mode it holds this player's own name.
			String v = GameState.leaderName != null && GameState.partyRole == 1
				? GameState.leaderName : "";
			leaderField = new TextField("Tên trưởng nhóm:", v, 32, TextField.ANY);
			append(leaderField);
		}
	}

	public void itemStateChanged(Item item) {
		if (item == roleGroup) {
			// Rebuilding discards anything typed into the previous fields.
			rebuildFields(roleGroup.getSelectedIndex());
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			GameState.auto = statusGroup.getSelectedIndex() == 0;
			GameState.partyRole = roleGroup.getSelectedIndex();
			if (GameState.partyRole == 0) {
				Player player = Player.current();
				// Invite mode needs a logged-in player, whose name becomes the leader. Without one
				// the method returns with the form still shown and nothing persisted.
				if (player == null || player.name == null) {
					GameState.showMessage("Vào game trước khi lưu");
					return;
				}
				GameState.leaderName = player.name;
				GameState.memberNames.removeAllElements();
				if (memberFields != null) {
					for (int i = 0; i < memberFields.length; i++) {
						String name = memberFields[i].getString().trim();
						// Blank fields are skipped, so the member list holds only non-empty
						// trimmed names, at most five.
						if (name.length() > 0) GameState.memberNames.addElement(name);
					}
				}
			} else {
				if (leaderField == null || leaderField.getString().trim().length() == 0) {
					GameState.showMessage("Chưa nhập tên trưởng nhóm");
					return;
				}
				GameState.leaderName = leaderField.getString().trim();
				GameState.memberNames.removeAllElements();
			}
			GameState.saveParty();
			GameState.restartParty();
			GameState.showMessage("Đã lưu Auto nhóm");
		}
		instance = null;
		Display.getDisplay(GameMidlet.instance).setCurrent(App.main);
	}
}
