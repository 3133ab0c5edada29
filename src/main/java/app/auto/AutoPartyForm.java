package app.auto;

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

/** Cau hinh tu dong nhom: bat/tat, vai tro (moi vao nhom / xin vao nhom)
 *  va cac o ten theo vai tro:
 *   - Vai tro moi vao nhom: 5 o ten THANH VIEN.
 *   - Vai tro xin vao nhom: 1 o ten TRUONG NHOM. */
public final class AutoPartyForm extends Form implements CommandListener, ItemStateListener {
    private static AutoPartyForm instance;
    private final ChoiceGroup statusGroup;
    private final ChoiceGroup roleGroup;
    /** Vai tro moi vao nhom: 5 o ten THANH VIEN. Vai tro xin vao: 1 o ten
     *  TRUONG NHOM. Xay lai khi doi vai tro. */
    private TextField[] memberFields;
    private TextField leaderField;
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command exitCommand = new Command("Thoát", Command.CANCEL, 2);

    private AutoPartyForm() {
        super("Auto nhóm");
        statusGroup = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE,
                new String[] { "Bật auto nhóm", "Tắt auto nhóm" }, null);
        statusGroup.setSelectedIndex(GameState.autoPartyEnabled ? 0 : 1, true);
        append(statusGroup);
        roleGroup = new ChoiceGroup("Vai trò:", Choice.EXCLUSIVE,
                new String[] { "Mời vào nhóm", "Xin vào nhóm" }, null);
        // Any non-zero stored role shows as "Xin vào nhóm".
        roleGroup.setSelectedIndex(GameState.partyRole == 0 ? 0 : 1, true);
        append(roleGroup);
        // Must come after the two fixed items, because buildFields keeps only the first two.
        buildFields(GameState.partyRole);
        addCommand(saveCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public static void show() {
        instance = new AutoPartyForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    /** Xay lai cac o theo vai tro (sau 2 o dau: trang thai + vai tro). */
    private void buildFields(int role) {
        while (size() > 2) delete(size() - 1);
        // Clearing both references means commandAction sees only the fields of the current role.
        memberFields = null;
        leaderField = null;
        if (role == 0) {
            memberFields = new TextField[5];
            for (int i = 0; i < 5; i++) {
                // Stored members past the fifth are not shown, and missing slots start empty.
                String v = i < GameState.partyMembers.size()
                        ? (String) GameState.partyMembers.elementAt(i) : "";
                memberFields[i] = new TextField("Thành viên " + (i + 1) + ":", v, 32, TextField.ANY);
                append(memberFields[i]);
            }
        } else {
            // Prefilled only when the saved role is 1. In role 0, partyLeader holds the player's
            // own name.
            String v = (GameState.partyLeader != null && GameState.partyRole == 1)
                    ? GameState.partyLeader : "";
            leaderField = new TextField("Tên trưởng nhóm:", v, 32, TextField.ANY);
            append(leaderField);
        }
    }

    /** Doi vai tro -> xay lai cac o tuong ung. */
    public void itemStateChanged(Item item) {
        // Rebuilding reloads the fields from saved GameState, so text typed before switching role
        // is lost.
        if (item == roleGroup) buildFields(roleGroup.getSelectedIndex());
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            GameState.autoPartyEnabled = statusGroup.getSelectedIndex() == 0;
            GameState.partyRole = roleGroup.getSelectedIndex();
            if (GameState.partyRole == 0) {
                // Moi vao nhom: truong nhom = nhan vat hien tai.
                PlayerState ps = PlayerState.current();
                // Returning here keeps the form open and skips saveAutoParty, although status and
                // role are already assigned.
                if (ps == null || ps.name == null) {
                    GameState.showMessage("Vào game trước khi lưu");
                    return; // giu nguyen form
                }
                GameState.partyLeader = ps.name;
                // The list is rebuilt from the non-empty trimmed fields, so it can hold fewer than
                // five names, and duplicates are kept.
                GameState.partyMembers.removeAllElements();
                if (memberFields != null)
                    for (int i = 0; i < memberFields.length; i++) {
                        String n = memberFields[i].getString().trim();
                        if (n.length() > 0) GameState.partyMembers.addElement(n);
                    }
            } else {
                // Xin vao nhom: can ten truong nhom de xin.
                if (leaderField == null || leaderField.getString().trim().length() == 0) {
                    GameState.showMessage("Chưa nhập tên trưởng nhóm");
                    return;
                }
                GameState.partyLeader = leaderField.getString().trim();
                // The asking role keeps no member list.
                GameState.partyMembers.removeAllElements();
            }
            // The settings are stored before being applied.
            GameState.saveAutoParty();
            GameState.applyAutoParty();
            GameState.showMessage("Đã lưu Auto nhóm");
        }
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
    }
}
