/*
 * Lets the user edit the auto-buff settings held in static fields of BotActions, then saves them
 * and starts or stops the feature. show builds a new form each time, so the controls always start
 * from the current BotActions values. On save, commandAction corrects the choices before writing
 * them back, then calls saveAutoBuff and then startAutoBuff or stopAutoBuff. Every command clears
 * the static instance and returns to the main menu screen.
 */
package app.ui;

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
    private final TextField nameField;
    private final Command saveCommand;
    private final Command cancelCommand;

    private AutoBuffForm() {
        super("Auto buff");
        this.saveCommand = new Command("Lưu", 4, 1);
        this.cancelCommand = new Command("Thoát", 3, 2);
        this.statusGroup = new ChoiceGroup("Trạng thái:", 1, new String[]{"Bật auto buff", "Tắt auto buff"}, null);
        // Index 0 means enabled, so a false flag selects index 1.
        this.statusGroup.setSelectedIndex(BotActions.autoBuffOn ? 0 : 1, true);
        this.append(this.statusGroup);
        this.optionGroup = new ChoiceGroup("Tùy chọn:", 2, new String[]{"Buff", "Hồi sinh"}, null);
        // The group has type 2 (multiple choice), so each box is set on its own: index 0 follows
        // buffOption and index 1 follows reviveOption.
        this.optionGroup.setSelectedIndex(0, BotActions.buffOption);
        this.optionGroup.setSelectedIndex(1, BotActions.reviveOption);
        this.append(this.optionGroup);
        this.targetGroup = new ChoiceGroup("Mục tiêu:", 1, new String[]{"Trưởng nhóm", "Theo tên"}, null);
        // Only targetMode 1 selects the by-name entry; any other stored value shows index 0.
        this.targetGroup.setSelectedIndex(BotActions.targetMode == 1 ? 1 : 0, true);
        this.append(this.targetGroup);
        // A null stored name is shown as empty, and the field holds at most 32 characters with no
        // input constraint.
        this.nameField = new TextField("Tên nhân vật mục tiêu (khi chọn Theo tên):",
                BotActions.targetName == null ? "" : BotActions.targetName, 32, 0);
        this.append(this.nameField);
        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public static void show() {
        instance = new AutoBuffForm();
        Display.getDisplay(GameMidlet.instance).setCurrent((Displayable) instance);
    }

    public void commandAction(Command cmd, Displayable item) {
        // Cancel skips straight to closing the form without touching BotActions.
        if (cmd == this.saveCommand) {
            boolean on = this.statusGroup.getSelectedIndex() == 0;
            int targetMode = this.targetGroup.getSelectedIndex();
            String name = this.nameField.getString().trim();
            boolean doBuff = this.optionGroup.isSelected(0);
            boolean doRevive = this.optionGroup.isSelected(1);
            // If the feature is enabled with both options unticked, buff is forced on. With the
            // feature off, the empty selection is saved unchanged.
            if (on && !doBuff && !doRevive) {
                doBuff = true;
                BotActions.log("Chưa chọn loại — bật Buff");
            }
            // By-name targeting needs a name, so a blank or all-space entry (length 0 after
            // trimming) falls back to mode 0. The empty name is still stored below.
            if (on && targetMode == 1 && name.length() == 0) {
                targetMode = 0;
                BotActions.log("Chưa nhập tên — chuyển sang Trưởng nhóm");
            }
            BotActions.autoBuffOn = on;
            BotActions.targetMode = targetMode;
            BotActions.targetName = name;
            BotActions.buffOption = doBuff;
            BotActions.reviveOption = doRevive;
            // The values are written to BotActions first, so saveAutoBuff stores the corrected
            // values rather than the raw form state.
            BotActions.saveAutoBuff();
            if (on) {
                BotActions.startAutoBuff();
            } else {
                BotActions.stopAutoBuff();
            }
        }
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent((Displayable) MainMenu.mainScreen);
    }
}
