/*
 * A settings form for auto party whose lower fields follow the chosen role: five member name
 * fields for inviting, or one leader name field for joining. show builds a fresh form, and
 * itemStateChanged rebuilds the fields whenever the role changes. Saving validates the input,
 * fills GameData.leaderName and memberNames, then persists and refreshes the party. A failed check
 * shows a message and stays on the form, while success or cancel returns to Screens.main.
 */
package bot;

import javax.microedition.lcdui.Choice;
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
    private final Command cancelCommand = new Command("Thoát", Command.CANCEL, 2);

    private AutoPartyForm() {
        super("Auto nhóm");
        statusGroup = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE,
                new String[]{"Bật auto nhóm", "Tắt auto nhóm"}, null);
        statusGroup.setSelectedIndex(GameData.partyOn ? 0 : 1, true);
        append(statusGroup);
        roleGroup = new ChoiceGroup("Vai trò:", Choice.EXCLUSIVE,
                new String[]{"Mời vào nhóm", "Xin vào nhóm"}, null);
        // Any role other than 0 shows as index 1.
        roleGroup.setSelectedIndex(GameData.role == 0 ? 0 : 1, true);
        append(roleGroup);
        rebuildFields(GameData.role);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public static void show() {
        instance = new AutoPartyForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    /**
     * Deletes every item after the first two, statusGroup and roleGroup, so only the fields for
     * this role follow them; both field references are nulled so commandAction sees only the
     * current role's fields.
     */
    private void rebuildFields(int role) {
        while (size() > 2) {
            delete(size() - 1);
        }
        memberFields = null;
        leaderField = null;
        if (role == 0) {
            memberFields = new TextField[5];
            for (int i = 0; i < 5; i++) {
                // Fields are prefilled from the saved member names in order; slots past the stored
                // count stay empty, and names beyond the fifth are not shown.
                String s = i < GameData.memberNames.size()
                        ? (String) GameData.memberNames.elementAt(i) : "";
                memberFields[i] = new TextField("Thành viên " + (i + 1) + ":", s, 32, TextField.ANY);
                append(memberFields[i]);
            }
        } else {
            // The saved leader name appears only when the saved role is join; switching to join
            // from invite shows an empty field.
            String leader = GameData.leaderName != null && GameData.role == 1
                    ? GameData.leaderName : "";
            leaderField = new TextField("Tên trưởng nhóm:", leader, 32, TextField.ANY);
            append(leaderField);
        }
    }

    public void itemStateChanged(Item item) {
        if (item == roleGroup) {
            rebuildFields(roleGroup.getSelectedIndex());
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            // partyOn and role are written before validation, so a save that fails still keeps
            // them.
            GameData.partyOn = statusGroup.getSelectedIndex() == 0;
            GameData.role = roleGroup.getSelectedIndex();
            if (GameData.role == 0) {
                Player player = Player.current();
                if (player == null || player.name == null) {
                    GameData.showMessage("Vào game trước khi lưu");
                    return;
                }
                // In invite mode the leader is the current player, which is why saving needs a
                // player with a name.
                GameData.leaderName = player.name;
                GameData.memberNames.removeAllElements();
                if (memberFields != null) {
                    for (int i = 0; i < memberFields.length; i++) {
                        String s = memberFields[i].getString().trim();
                        // Blank fields are skipped, so memberNames holds only the filled names in
                        // field order; e.g. filling fields 1 and 4 stores two names.
                        if (s.length() > 0) {
                            GameData.memberNames.addElement(s);
                        }
                    }
                }
            } else {
                if (leaderField == null || leaderField.getString().trim().length() == 0) {
                    GameData.showMessage("Chưa nhập tên trưởng nhóm");
                    return;
                }
                GameData.leaderName = leaderField.getString().trim();
                // Joining stores only the leader name and clears any member list.
                GameData.memberNames.removeAllElements();
            }
            GameData.persistParty();
            GameData.refreshParty();
            GameData.showMessage("Đã lưu Auto nhóm");
        }
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.main);
    }
}
