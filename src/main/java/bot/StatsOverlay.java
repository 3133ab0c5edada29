/*
 * Draws overlay text lines and returns the y of the last one. Living monsters are counted by side.
 * When the current player has a partner, three more lines follow: the quantity of item 545 in the
 * player's equipment, the partner's HP, and the time left on the partner's first kind-0 status
 * effect. Each line adds 12 to y before it is drawn. Nothing is drawn, and y comes back unchanged,
 * if g or the monster list is null.
 */
package bot;

public final class StatsOverlay {
    /**
     * Draws the stats lines. Returns the updated y coordinate so the
     * caller can continue below.
     */
    public static int drawStats(Graphics g, int x, int y) {
        int mobCount = 0;
        int changAnCount = 0;
        int changLuuCount = 0;
        final SyncVector monsters = GameCanvas.monsters;
        if (g != null && monsters != null) {
            for (int i = 0; i < monsters.size(); i++) {
                final BuffState d = getEntry(monsters, i);
                // Only living entries whose kind is neither 0 nor 1 are counted; sides 0, 1 and 2
                // go to the three counters, and any other side is ignored.
                if (d != null && d.hp > 0 && d.kind != 0 && d.kind != 1) {
                    if (d.side == 0) mobCount++;
                    else if (d.side == 1) changAnCount++;
                    else if (d.side == 2) changLuuCount++;
                }
            }
            final StringBuffer s5;
            (s5 = new StringBuffer("Quái/TA/TL: ")).append(mobCount).append(" / ").append(changAnCount).append(" / ").append(changLuuCount);
            y += 12;
            Font.renderer.drawText(g, s5.toString(), x, y, 0, Font.anchor);
            final Player player;
            final Player partner = (player = Player.current()) == null ? null : player.partner;
            if (partner != null) {
                int partnerChangLuuCount = 0;
                if (player.equipment != null) {
                    for (int i = 0; i < player.equipment.length; i++) {
                        EquipSlot s;
                        if ((s = player.equipment[i]) != null && s.item != null && s.item.id == 545) {
                            partnerChangLuuCount += s.quantity;
                        }
                    }
                }
                int timeLeft = 0;
                final int currentTimeSec = (int) (System.currentTimeMillis() / 1000);
                if (partner.statusEffects != null) {
                    for (int i = 0; i < partner.statusEffects.size(); i++) {
                        StatusEffect am1;
                        if ((am1 = (StatusEffect) partner.statusEffects.elementAt(i)) != null && am1.type != null && am1.type.kind == 0) {
                            // A start time below 1000000000 is taken as seconds already elapsed
                            // and is rewritten in place as an absolute time, so later draws skip
                            // this step; for example, a start of 30 becomes now − 30, and with a
                            // duration of 120 the time left is 120 − 30 = 90.
                            if (am1.startTime < 1000000000) {
                                am1.startTime = currentTimeSec - am1.startTime;
                            }
                            int n3 = am1.duration - (currentTimeSec - am1.startTime);
                            // A negative result is clamped to 0, and the break means only the
                            // first kind-0 effect is shown.
                            if ((timeLeft = n3) < 0) {
                                timeLeft = 0;
                            }
                            break;
                        }
                    }
                }
                y += 12;
                Font.renderer.drawText(g, new StringBuffer().append("PTL: ").append(partnerChangLuuCount).toString(), x, y, 0, Font.anchor);
                y += 12;
                Font.renderer.drawText(g, new StringBuffer().append("HP PT: ").append(partner.hp).append("/").append(partner.maxHp).toString(), x, y, 0, Font.anchor);
                y += 12;
                Font.renderer.drawText(g, new StringBuffer().append("TA PT: ").append(MiscUtil.formatDuration(timeLeft)).toString(), x, y, 0, Font.anchor);
            }
        }
        return y;
    }

    /**
     * Returns null instead of throwing if the index is out of range, for example because the
     * vector shrank after size() was read, or if the entry is not a BuffState.
     */
    private static BuffState getEntry(final SyncVector cv1, final int n) {
        try {
            return (BuffState) cv1.elementAt(n);
        } catch (RuntimeException runtimeException) {
            return null;
        }
    }
}
