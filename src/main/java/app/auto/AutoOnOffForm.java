/*
 * Shows a form for scheduled ON and OFF times, where each time list is typed as a comma-separated
 * list. On save it parses both fields, enables each schedule only if its box is ticked and its
 * list is not empty, and recomputes both schedules. It then persists one "v2;" record and clears
 * the running flags of any disabled schedule. getInstance keeps a single form, built from
 * GameState when it is first requested.
 */
package app.auto;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/** Hẹn giờ tự động ON/OFF: hai checkbox riêng (Hẹn giờ ON / Hẹn giờ OFF)
 *  + hai danh sách giờ nhập tay "H1,H2,..." (cách nhau dấu ','). */
public final class AutoOnOffForm extends Form implements CommandListener {
    private static AutoOnOffForm instance;
    private final ChoiceGroup statusGroup;
    private final TextField onTimeField;
    private final TextField offTimeField;
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

    public static AutoOnOffForm getInstance() {
        // The form is created lazily and the reference is never cleared here, so later calls reuse
        // the same form with whatever text it last held.
        if (instance == null) instance = new AutoOnOffForm();
        return instance;
    }

    private AutoOnOffForm() {
        super("Auto On-Off");
        statusGroup = new ChoiceGroup("Auto On/Off", Choice.MULTIPLE,
                new String[] { "Hẹn giờ ON", "Hẹn giờ OFF" }, null);
        statusGroup.setSelectedIndex(0, GameState.onEnabled);
        statusGroup.setSelectedIndex(1, GameState.offEnabled);
        append(statusGroup);
        onTimeField = new TextField("Giờ ON (cách nhau dấu ,):",
                formatTimes(GameState.onHours), 120, TextField.ANY);
        append(onTimeField);
        offTimeField = new TextField("Giờ OFF (cách nhau dấu ,):",
                formatTimes(GameState.offHours), 120, TextField.ANY);
        append(offTimeField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static String formatTimes(int[] hs) {
        // An empty hour array shows as an empty field without calling formatTimeList.
        return hs.length == 0 ? "" : GameState.formatTimeList(hs);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            // Giờ để rỗng -> không hẹn giờ tương ứng (hẹn giờ riêng ON/OFF).
            GameState.onHours = GameState.parseTimes(onTimeField.getString());
            GameState.offHours = GameState.parseTimes(offTimeField.getString());
            // Example: box ticked but field left empty gives onHours.length 0, so onEnabled
            // becomes false.
            GameState.onEnabled = statusGroup.isSelected(0) && GameState.onHours.length > 0;
            GameState.offEnabled = statusGroup.isSelected(1) && GameState.offHours.length > 0;
            // Both schedules are recomputed even for a disabled side, so they always match the
            // hour lists that were just parsed.
            GameState.onSchedule = GameState.computeSchedule(GameState.onHours);
            GameState.offSchedule = GameState.computeSchedule(GameState.offHours);
            // The record is "v2;<on flag>;<off flag>;<on list>;<off list>", where "-" stands for
            // an empty list.
            SettingStore.save("autoOnOff", "v2;"
                    + (GameState.onEnabled ? "1" : "0") + ";"
                    + (GameState.offEnabled ? "1" : "0") + ";"
                    + (GameState.onHours.length == 0 ? "-" : GameState.formatTimeList(GameState.onHours)) + ";"
                    + (GameState.offHours.length == 0 ? "-" : GameState.formatTimeList(GameState.offHours)));
            // This clears the state flags so a disabled schedule leaves nothing pending.
            if (!GameState.onEnabled) GameState.onActive = false;   // tắt hẹn giờ ON -> nhả cờ
            if (!GameState.offEnabled) ReloginTask.scheduledOff = false; // tắt hẹn giờ OFF -> nhả cờ
            GameState.showMessage("Auto On-Off: ON "
                    + (GameState.onEnabled ? GameState.formatTimeList(GameState.onHours) : "tắt")
                    + " | OFF " + (GameState.offEnabled ? GameState.formatTimeList(GameState.offHours) : "tắt"));
        }
        // Both commands return to the main screen without resetting the form's fields.
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
    }
}
