/*
 * Draws status lines for the bot starting 12 pixels below y, one line every 12 pixels, and returns
 * the y of the last line drawn so callers can draw below it. It counts live monsters in
 * GameState.monsters by kind. If the current character has a base character, it adds up item 545
 * counts over the current character's equipped slots and reads the time left on the base
 * character's first kind-0 effect. If g or the monster list is null, nothing is drawn and y comes
 * back unchanged.
 */
package app.ui;

/**
 * Renders the bot statistics panel.
 */
public final class StatsRenderer {

    public static int renderStats(Graphics g, int x, int y) {
        int monsterCount = 0;
        int taCount = 0;
        int tlCount = 0;
        SyncVector monsters = GameState.monsters;

        if (g != null && monsters != null) {
            for (int i = 0; i < monsters.size(); i++) {
                MapMarker m = getEntry(monsters, i);
                // Only entries with hp above 0 and a state other than 0 or 1 are counted, and
                // kinds other than 0, 1 and 2 are skipped.
                if (m != null && m.hp > 0 && m.state != 0 && m.state != 1) {
                    if (m.kind == 0) {
                        monsterCount++;
                    } else if (m.kind == 1) {
                        taCount++;
                    } else if (m.kind == 2) {
                        tlCount++;
                    }
                }
            }

            // ── Quái / TA / TL ──────────────────────────────────────────────────
            StringBuffer m = new StringBuffer("Quái/TA/TL: ");
            m.append(monsterCount).append(" / ");
            m.append(taCount).append(" / ");
            m.append(tlCount);
            y += 12;
            Fonts.renderer.drawString(g, m.toString(), x, y,
                    0, Fonts.labelFont);

            // ── Đếm PTL từ vật dụng trang bị (id 545) ───────────────────────────
            GameCharacter l = GameCharacter.current();
            // The three lines below are drawn only when the current character has a non-null base;
            // equipped items come from the current character, effects and HP from its base.
            GameCharacter c = l == null ? null : l.base;

            if (c != null) {
                int ptlTotal = 0;
                if (l.equipped != null) {
                    for (int i = 0; i < l.equipped.length; i++) {
                        BagSlot s = l.equipped[i];
                        if (s != null && s.item != null && s.item.id == 545) {
                            ptlTotal += s.count;
                        }
                    }
                }

                // ── Thời gian TA còn lại (hiệu ứng kind 0) ───────────────────────
                int taLeft = 0;
                int now = (int) (System.currentTimeMillis() / 1000L);
                if (c.effects != null) {
                    for (int i = 0; i < c.effects.size(); i++) {
                        StatusEffect e = (StatusEffect) c.effects.elementAt(i);
                        if (e != null && e.def != null && e.def.kind == 0) {
                            // A startTime below 1000000000 is taken as relative and made absolute,
                            // and it is written back into the effect so later frames skip this
                            // step. For example, startTime 30 becomes now - 30, and with duration
                            // 600 taLeft is 600 - 30 = 570, floored at 0.
                            if(e.startTime < 1000000000)e.startTime = now - e.startTime;
                            taLeft = e.duration - (now - e.startTime);
                            if (taLeft < 0)
                                taLeft = 0;
                            break;
                        }
                    }
                }

                // ── PTL ──────────────────────────────────────────────────────────
                y += 12;
                Fonts.renderer.drawString(g, "PTL: " + ptlTotal, x, y,
                        0, Fonts.labelFont);

                // ── HP PT ────────────────────────────────────────────────────────
                y += 12;
                Fonts.renderer.drawString(g,
                        "HP PT: " + c.hp + "/" + c.maxHp,
                        x, y, 0, Fonts.labelFont);

                // ── TA PT ────────────────────────────────────────────────────────
                y += 12;
                Fonts.renderer.drawString(g,
                        "TA PT: " + GameUtil.formatDuration(taLeft),
                        x, y, 0, Fonts.labelFont);
            }
        }
        return y;
    }

    /**
     * Any runtime exception from the read, such as an index that no longer exists or an entry of
     * another type, gives null, and the counting loop skips that entry.
     */
    private static MapMarker getEntry(SyncVector list, int i) {
        try {
            return (MapMarker) list.elementAt(i);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
