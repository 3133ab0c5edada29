/*
 * Shows an edit form over BossSchedule's static fields: two check boxes, two hour:minute texts and
 * two plain numbers. The form is filled from the current values when it is built. On save it
 * parses each field, writes the results into BossSchedule, persists them and shows a summary. Both
 * commands then return to GameScreen.screen.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/** Giờ boss (giờ Việt Nam): BossSchedule's switches and times, saved under "bossSchedule". */
public final class BossScheduleForm extends Form implements CommandListener {
    private final ChoiceGroup statusGroup;
    private final TextField handOverField;
    private final TextField itemField;
    private final TextField startHourField;
    private final TextField endMinuteField;

    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

    /** Built anew at each open, so the fields show the current values. */
    public static void show() {
        Display.getDisplay(GameMidlet.instance).setCurrent(new BossScheduleForm());
    }

    /**
     * Each time is passed to formatTimeList packed as hour*100+minute, so 19:55 goes in as 1955.
     * The same packing is undone in commandAction.
     */
    private BossScheduleForm() {
        super("Giờ boss");
        statusGroup = new ChoiceGroup("Giờ boss (giờ VN)", ChoiceGroup.MULTIPLE,
                new String[]{"Chuyển săn boss", "Dùng item 280"}, null);
        statusGroup.setSelectedIndex(0, BossSchedule.enabled);
        statusGroup.setSelectedIndex(1, BossSchedule.altEnabled);
        append(statusGroup);
        handOverField = new TextField("Giờ chuyển săn boss (giờ:phút):",
                GameClient.formatTimeList(new int[]{BossSchedule.hour * 100 + BossSchedule.minute}), 5, TextField.ANY);
        append(handOverField);
        itemField = new TextField("Giờ dùng item 280 (giờ:phút):",
                GameClient.formatTimeList(new int[]{BossSchedule.altHour * 100 + BossSchedule.altMinute}), 5, TextField.ANY);
        append(itemField);
        startHourField = new TextField("Chờ boss từ giờ:", String.valueOf(BossSchedule.startZone), 2, TextField.NUMERIC);
        append(startHourField);
        endMinuteField = new TextField("Đến phút (giờ sau):", String.valueOf(BossSchedule.endMinute), 2, TextField.NUMERIC);
        append(endMinuteField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /** The number in field when it is 0..max, else the value kept so far. */
    private static int readNumber(TextField field, int kept, int max) {
        try {
            // Blank or non-numeric text throws and falls back to kept. An in-range parse that is
            // out of bounds, such as 25 for an hour with max 23, also keeps the old value.
            int n = Integer.parseInt(field.getString().trim());
            return n >= 0 && n <= max ? n : kept;
        } catch (Exception e) {
            return kept;
        }
    }

    /**
     * Any command other than save skips this block, so cancel discards every edit and only
     * switches the screen back.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            int[] handOver = GameClient.parseTimes(handOverField.getString());
            int[] item = GameClient.parseTimes(itemField.getString());
            // As in "Hẹn giờ On-Off", a checked box with no valid time saves as off; the old time stays.
            BossSchedule.enabled = statusGroup.isSelected(0) && handOver.length > 0;
            if (handOver.length > 0) {
                // Only the first parsed time is used, decoded from hour*100+minute; 2030 gives
                // hour 20 and minute 30.
                BossSchedule.hour = handOver[0] / 100;
                BossSchedule.minute = handOver[0] % 100;
            }
            BossSchedule.altEnabled = statusGroup.isSelected(1) && item.length > 0;
            if (item.length > 0) {
                BossSchedule.altHour = item[0] / 100;
                BossSchedule.altMinute = item[0] % 100;
            }
            // The hour is limited to 0..23 and the minute to 0..59; any other entry leaves the
            // stored value unchanged.
            BossSchedule.startZone = readNumber(startHourField, BossSchedule.startZone, 23);
            BossSchedule.endMinute = readNumber(endMinuteField, BossSchedule.endMinute, 59);
            // The fields are already assigned above, so the new times are in effect in memory even
            // before this write.
            BossSchedule.save();
            // The message repeats the raw field text, not the parsed time, so it shows whatever
            // the user typed when that entry is on.
            GameClient.showMessage("Giờ boss: săn " + (BossSchedule.enabled ? handOverField.getString() : "tắt")
                    + " | item 280 " + (BossSchedule.altEnabled ? itemField.getString() : "tắt"));
        }
        // This runs for both commands, closing the form either way.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
    }
}
