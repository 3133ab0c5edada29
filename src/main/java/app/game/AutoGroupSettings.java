package app.game;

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

/**
 * Form cấu hình Auto nhóm. Lưu bằng command "Lưu" (không phải khi đóng).
 * Vai trò: nếu chọn "Mời vào nhóm" → 5 ô thành viên;
 * nếu chọn "Xin vào nhóm" → 1 ô tên trưởng nhóm.
 * Với "Mời vào nhóm", tên mình lấy từ PlayerState.current().name tại thời điểm Lưu — phải đang
 * ở trong game mới Lưu được.
 */
public final class AutoGroupSettings extends Form implements CommandListener, ItemStateListener {
    private static AutoGroupSettings instance;

    private final ChoiceGroup statusGroup;
    private final ChoiceGroup roleGroup;
    // role = 0 (mời vào): memberFields dài 5 — fields[i] cho thành viên thứ i+1.
    // role = 1 (xin vào): leaderField = ô tên trưởng nhóm.
    private TextField[] memberFields;
    private TextField leaderField;

    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Thoát", Command.CANCEL, 2);

    private AutoGroupSettings() {
        super("Auto nhóm");
        statusGroup = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE,
                new String[]{"Bật auto nhóm", "Tắt auto nhóm"}, null);
        statusGroup.setSelectedIndex(GameClient.groupEnabled ? 0 : 1, true);
        append(statusGroup);

        roleGroup = new ChoiceGroup("Vai trò:", Choice.EXCLUSIVE,
                new String[]{"Mời vào nhóm", "Xin vào nhóm"}, null);
        // Any groupRole other than 0 shows as the request role.
        roleGroup.setSelectedIndex(GameClient.groupRole == 0 ? 0 : 1, true);
        append(roleGroup);

        // Built after the two groups so that they stay at indices 0 and 1. rebuildFields deletes
        // only from index 2.
        rebuildFields(GameClient.groupRole);

        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public static void show() {
        instance = new AutoGroupSettings();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    private void rebuildFields(int role) {
        // Xóa item từ index 2 đến cuối (giữ status + role group).
        while (size() > 2) delete(size() - 1);
        memberFields = null;
        leaderField = null;
        if (role == 0) {
            // Mời vào: 5 ô tên thành viên (mỗi người 1 ô). Pre-fill khớp index.
            memberFields = new TextField[5];
            for (int i = 0; i < 5; i++) {
                // Names are prefilled by index. Fewer than 5 names leave blank fields, and names
                // past the fifth are not shown and are lost on save.
                String cur = i < GameClient.memberNames.size()
                        ? (String) GameClient.memberNames.elementAt(i) : "";
                memberFields[i] = new TextField("Thành viên " + (i + 1) + ":", cur, 32, TextField.ANY);
                append(memberFields[i]);
            }
        } else {
            // Xin vào: 1 ô tên trưởng nhóm.
            String cur = GameClient.leaderName == null || GameClient.groupRole != 1
                    ? "" : GameClient.leaderName;
            leaderField = new TextField("Tên trưởng nhóm:", cur, 32, TextField.ANY);
            append(leaderField);
        }
    }

    public void itemStateChanged(Item item) {
        // Switching role replaces the fields and discards any text typed in them.
        if (item == roleGroup) rebuildFields(roleGroup.getSelectedIndex());
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            // These two values are assigned before the checks below. If a check returns, they stay
            // changed in memory, saveConfig is not called, and the form stays open.
            GameClient.groupEnabled = statusGroup.getSelectedIndex() == 0;
            GameClient.groupRole = roleGroup.getSelectedIndex();
            if (GameClient.groupRole == 0) {
                PlayerState l = PlayerState.current();
                if (l == null || l.name == null) {
                    GameClient.showMessage("Vào game trước khi lưu");
                    // Returning here keeps the form on screen so the user can retry.
                    return;
                }
                GameClient.leaderName = l.name; // Mời vào → LEADER = mình
                GameClient.memberNames.removeAllElements();
                if (memberFields != null) {
                    for (int i = 0; i < memberFields.length; i++) {
                        String t = memberFields[i].getString().trim();
                        // Blank fields in the middle are dropped, so later names move up in the
                        // list.
                        if (t.length() > 0) GameClient.memberNames.addElement(t); // skip ô trống
                    }
                }
            } else {
                // Xin vào → chỉ cần tên trưởng nhóm.
                if (leaderField == null || leaderField.getString().trim().length() == 0) {
                    GameClient.showMessage("Chưa nhập tên trưởng nhóm");
                    return;
                }
                GameClient.leaderName = leaderField.getString().trim();
                // The request role keeps no member names.
                GameClient.memberNames.removeAllElements();
            }
            // Saves before refreshGroup, so the refresh sees the persisted values.
            GameClient.saveConfig();
            GameClient.refreshGroup();
            GameClient.showMessage("Đã lưu Auto nhóm");
        }
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
    }
}
