/*
 * Edits the scheduled ON and OFF times kept in BotActions, rebuilds both schedules and saves them
 * under the "autoOnOff" key. The form is a singleton created on first use. Its controls are filled
 * from BotActions only once, at first construction, and later openings reuse the same fields with
 * whatever text they last held. On save, both time lists are parsed and each flag is kept only if
 * its list is non-empty. The schedules are then rebuilt, and the state tied to a disabled flag is
 * cleared.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class AutoOnOffForm extends Form implements CommandListener {
    private static AutoOnOffForm instance;
    private final ChoiceGroup statusGroup;
    private final TextField onTimeField;
    private final TextField offTimeField;
    private final Command saveCommand = new Command("Lưu", 4, 1);
    private final Command cancelCommand = new Command("Hủy", 3, 2);

    /**
     * Creates the form on the first call only; the caller must put it on screen.
     */
    public static AutoOnOffForm getInstance() {
        if (instance == null) instance = new AutoOnOffForm();
        return instance;
    }

    private AutoOnOffForm() {
        super("Auto On-Off");
        // The two checkboxes are independent: index 0 is the ON schedule and index 1 is the OFF
        // schedule.
        statusGroup = new ChoiceGroup("Auto On/Off", ChoiceGroup.MULTIPLE,
                new String[]{"Hẹn giờ ON", "Hẹn giờ OFF"}, null);
        statusGroup.setSelectedIndex(0, BotActions.onEnabled);
        statusGroup.setSelectedIndex(1, BotActions.offEnabled);
        append(statusGroup);
        onTimeField = new TextField("Giờ ON (cách nhau dấu ,):", formatTimes(BotActions.onTimes), 120, TextField.ANY);
        append(onTimeField);
        offTimeField = new TextField("Giờ OFF (cách nhau dấu ,):", formatTimes(BotActions.offTimes), 120, TextField.ANY);
        append(offTimeField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static String formatTimes(int[] times) {
        // An empty array shows as an empty field instead of being passed to timesToText.
        return times.length == 0 ? "" : BotActions.timesToText(times);
    }

    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == saveCommand) {
            BotActions.onTimes = BotActions.parseTimes(onTimeField.getString());
            BotActions.offTimes = BotActions.parseTimes(offTimeField.getString());
            // A ticked box with no parseable times is saved as disabled, so an enabled schedule
            // always has at least one time.
            BotActions.onEnabled = statusGroup.isSelected(0) && BotActions.onTimes.length > 0;
            BotActions.offEnabled = statusGroup.isSelected(1) && BotActions.offTimes.length > 0;
            BotActions.onSchedule = BotActions.buildSchedule(BotActions.onTimes);
            BotActions.offSchedule = BotActions.buildSchedule(BotActions.offTimes);
            // The record is stored as "v2;onFlag;offFlag;onTimes;offTimes", with each flag as 1 or
            // 0 and "-" for an empty list. For example, ON enabled and OFF unticked with no times
            // gives "v2;1;0;<ON times text>;-".
            SettingsStore.save("autoOnOff",
                    new StringBuffer().append("v2;").append(BotActions.onEnabled ? "1" : "0")
                            .append(";").append(BotActions.offEnabled ? "1" : "0")
                            .append(";").append(BotActions.onTimes.length == 0 ? "-" : BotActions.timesToText(BotActions.onTimes))
                            .append(";").append(BotActions.offTimes.length == 0 ? "-" : BotActions.timesToText(BotActions.offTimes))
                            .toString());
            // Disabling ON also clears onRunning, and disabling OFF clears
            // ReconnectTask.scheduledOff.
            if (!BotActions.onEnabled) {
                BotActions.onRunning = false;
            }
            if (!BotActions.offEnabled) {
                ReconnectTask.scheduledOff = false;
            }
            BotActions.log(new StringBuffer().append("Auto On-Off: ON ").append(BotActions.onEnabled ? BotActions.timesToText(BotActions.onTimes) : "tắt")
                    .append(" | OFF ").append(BotActions.offEnabled ? BotActions.timesToText(BotActions.offTimes) : "tắt").toString());
        }
        // Both save and cancel return to the main screen, and the instance is kept for the next
        // opening.
        Display.getDisplay(GameMidlet.instance).setCurrent((Displayable) MainMenu.mainScreen);
    }
}
