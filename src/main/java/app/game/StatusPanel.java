/*
 * Draws status text lines going down from y, 12 pixels apart, and returns the y of the last line
 * drawn so the caller can continue below. The first line counts living monsters by kind. The next
 * three lines show the total of item 545 in the inventory, the player's HP and maximum HP, and the
 * time left on the first kind-0 effect. Nothing is drawn when graphics or the monster list is
 * null, and only the counter line is drawn when there is no self player.
 */
package app.game;

public final class StatusPanel {
    public static int drawStatusPanel(GraphicsCanvas graphics, int x, int y) {
        int mobCount = 0, taCount = 0, tlCount = 0;
        SyncVector monsters = ActorList.monsters;

        if (graphics == null || monsters == null) {
            return y;
        }

        for (int j = 0; j < monsters.size(); j++) {
            // getMob turns any RuntimeException from elementAt, such as an index that no longer
            // exists, into null, so that entry is skipped.
            BuffState monster = getMob(monsters, j);
            // Dead monsters and those with status 0 or 1 are excluded. Kinds other than 0 to 2 are
            // not counted anywhere.
            if (monster == null || monster.hp <= 0 || monster.status == 0 || monster.status == 1) {
                continue;
            }
            if (monster.kind == 0) {
                mobCount++;
            } else if (monster.kind == 1) {
                taCount++;
            } else if (monster.kind == 2) {
                tlCount++;
            }
        }

        StringBuffer counter = new StringBuffer("Quái/TA/TL: ");
        counter.append(mobCount).append(" / ").append(taCount).append(" / ").append(tlCount);
        // Starting at y = 100, lines are drawn at 112, 124, 136 and 148, and 148 is returned.
        y += 12;
        TextDrawer.drawer.drawText(graphics, counter.toString(), x, y, 0, TextDrawer.style);

        PlayerState state = PlayerState.current();
        PlayerState player = state == null ? null : state.self;
        if (player == null) {
            return y;
        }

        int ptlCount = 0;
        if (state.items != null) {
            for (int j = 0; j < state.items.length; j++) {
                ActionSlot item = state.items[j];
                if (item != null && item.item != null && item.item.id == 545) {
                    // Counts from every slot holding item 545 are summed.
                    ptlCount += item.count;
                }
            }
        }

        int taLeft = 0;
        if (player.effects != null) {
            for (int j = 0; j < player.effects.size(); j++) {
                Effect effect = (Effect) player.effects.elementAt(j);
                if (effect != null && effect.buff != null && effect.buff.kind == 0) {
                    // Only the first group-0 effect counts.
                    taLeft = effect.secondsLeft();
                    break;
                }
            }
        }

        y += 12;
        TextDrawer.drawer.drawText(graphics, new StringBuffer().append("PTL: ").append(ptlCount).toString(), x, y,
                0, TextDrawer.style);
        y += 12;
        TextDrawer.drawer.drawText(graphics, new StringBuffer().append("HP PT: ").append(player.hp).append("/")
                .append(player.maxHp).toString(), x, y, 0, TextDrawer.style);
        y += 12;
        // taLeft stays 0 when no kind-0 effect exists.
        TextDrawer.drawer.drawText(graphics, new StringBuffer().append("TA PT: ").append(GameUtil.formatDuration(taLeft)).toString(),
                x, y, 0, TextDrawer.style);

        return y;
    }

    private static BuffState getMob(SyncVector list, int index) {
        try {
            return (BuffState) list.elementAt(index);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
