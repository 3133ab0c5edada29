/*
 * Edits the auto-party settings in BotActions: an on/off flag, a role, and either up to five
 * member names or one leader name. The status and role groups are fixed. rebuildFields replaces
 * every item after them with fields for the chosen role, once when the form is built and again
 * whenever itemStateChanged reports a new role. On save, commandAction checks the inputs, writes
 * BotActions, then calls saveAutoParty and applyAutoParty. A failed check logs a message and
 * returns with the form still shown, while cancel or a completed save clears the instance and
 * returns to the main menu.
 */
package app.ui;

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
    private TextField[] memberFields;  // mỗi slot 1 field
    private TextField leaderField;     // chế độ xin: 1 field tên trưởng

    private final Command saveCommand = new Command("Lưu", 4, 1);
    private final Command cancelCommand = new Command("Thoát", 3, 2);

    private AutoPartyForm() {
        super("Auto nhóm");
        statusGroup = new ChoiceGroup("Trạng thái:", ChoiceGroup.EXCLUSIVE,
                new String[]{"Bật auto nhóm", "Tắt auto nhóm"}, null);
        // Index 0 means enabled, so a false flag selects index 1.
        statusGroup.setSelectedIndex(BotActions.partyEnabled ? 0 : 1, true);
        append(statusGroup);

        roleGroup = new ChoiceGroup("Vai trò:", ChoiceGroup.EXCLUSIVE,
                new String[]{"Mời vào nhóm", "Xin vào nhóm"}, null);
        // Role 0 selects the invite entry, and any other stored role shows index 1.
        roleGroup.setSelectedIndex(BotActions.partyRole == 0 ? 0 : 1, true);
        append(roleGroup);

        rebuildFields(BotActions.partyRole);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public static void show() {
        instance = new AutoPartyForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    /** Xoá field cũ và dựng form theo vai trò. */
    private void rebuildFields(int role) {
        while (size() > 2) delete(size() - 1);
        // The loop above removes everything past the status and role groups. Both references are
        // then reset, so commandAction only sees the fields of the current role.
        memberFields = null;
        leaderField = null;
        if (role == 0) {
            // Trưởng nhóm: 5 slot cho 5 member
            memberFields = new TextField[5];
            for (int i = 0; i < 5; ++i) {
                // Slots beyond the stored names start empty, and stored names past the fifth are
                // not shown.
                String current = (i < BotActions.memberNames.size())
                        ? (String) BotActions.memberNames.elementAt(i) : "";
                memberFields[i] = new TextField("Thành viên " + (i + 1) + ":", current, 32, TextField.ANY);
                append(memberFields[i]);
            }
        } else {
            // Xin vào nhóm: 1 field tên trưởng nhóm
            String current = (BotActions.leaderName != null && BotActions.partyRole == 1)
                    ? BotActions.leaderName : "";
            // The stored leader name is filled in only when the saved role is already 1. A form
            // switched here from role 0 starts with an empty field.
            leaderField = new TextField("Tên trưởng nhóm:", current, 32, TextField.ANY);
            append(leaderField);
        }
    }

    public void itemStateChanged(Item item) {
        if (item == roleGroup) {
            // The new fields are refilled from BotActions, so unsaved text in the replaced fields
            // is discarded.
            rebuildFields(roleGroup.getSelectedIndex());
        }
    }

    public void commandAction(Command cmd, Displayable item) {
        if (cmd == saveCommand) {
            BotActions.partyEnabled = statusGroup.getSelectedIndex() == 0;
            BotActions.partyRole = roleGroup.getSelectedIndex();
            if (BotActions.partyRole == 0) {
                // Trưởng nhóm: leaderName = tên mình
                GameCharacter me = GameCharacter.current();
                // Role 0 stores the player's own character name as leader, so saving needs a
                // loaded character with a name. Without one it logs and returns, leaving the form
                // open.
                if (me == null || me.name == null) {
                    BotActions.log("Vào game trước khi lưu");
                    return;
                }
                BotActions.leaderName = me.name;
                // The list is cleared first so that names from an earlier save do not remain.
                BotActions.memberNames.removeAllElements();
                if (memberFields != null) {
                    for (int i = 0; i < memberFields.length; ++i) {
                        String name = memberFields[i].getString().trim();
                        // Blank slots are skipped and the rest are packed in order: slots "A", "",
                        // "B" give memberNames [A, B].
                        if (name.length() > 0) BotActions.memberNames.addElement(name);
                    }
                }
            } else {
                // Xin vào nhóm: leaderName = field
                if (leaderField == null || leaderField.getString().trim().length() == 0) {
                    // Joining needs a non-blank leader name; a missing or blank field logs and
                    // keeps the form open.
                    BotActions.log("Chưa nhập tên trưởng nhóm");
                    return;
                }
                BotActions.leaderName = leaderField.getString().trim();
                // No member list is kept for the joining role.
                BotActions.memberNames.removeAllElements();
            }
            BotActions.saveAutoParty();
            BotActions.applyAutoParty();
            BotActions.log("Đã lưu Auto nhóm");
        }
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainScreen);
    }
}
