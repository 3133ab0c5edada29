package game.core;

public final class StatsOverlay {

    /**
     * Draws a counts line, plus three target lines when there is a target; each line moves baseY
     * down 12 and the last y is returned. startY is passed as x.
     */
    public static int drawStats(Graphics g, int startY, int baseY) {
        int quaiCount = 0, tangCount = 0, tlCount = 0;
        ObjectList monsters = GameState2.monsters;
        if (g == null || monsters == null) return baseY;
        for (int i = 0; i < monsters.size(); i++) {
            // The list can change while drawing; an index that throws is skipped.
            Monster monster = safeElementAt(monsters, i);
            if (monster == null || monster.hp <= 0) continue;
            // Dead monsters and those in state 0 or 1 are left out of the counts.
            if (monster.state == 0 || monster.state == 1) continue;
            if (monster.kind == 0) quaiCount++;
            else if (monster.kind == 1) tangCount++;
            else if (monster.kind == 2) tlCount++;
        }
        StringBuffer sb = new StringBuffer("Quái/TA/TL: ");
        sb.append(quaiCount).append(" / ").append(tangCount).append(" / ").append(tlCount);
        baseY += 12;
        TextRenderer.renderer.drawString(g, sb.toString(), startY, baseY, 0, TextRenderer.font);

        Player player = Player.current();
        Player target = player == null ? null : player.target;
        if (target != null) {
            int ptl = 0;
            if (player.items != null) {
                for (int i = 0; i < player.items.length; i++) {
                    Item2 item = player.items[i];
                    if (item == null || item.type == null) continue;
                    // PTL is the total count over every stack with type id 545.
                    if (item.type.id == 545) {
                        ptl += item.count;
                    }
                }
            }
            int ta = 0;
            // Whole seconds since the epoch, cut to int.
            int now = (int) (System.currentTimeMillis() / 1000);
            if (target.effects != null) {
                for (int i = 0; i < target.effects.size(); i++) {
                    StatusEffect effect = (StatusEffect) target.effects.elementAt(i);
                    if (effect == null || effect.info == null) continue;
                    if (effect.info.kind == 0) {
                        // A small start value is an elapsed time; turn it into an absolute time once.
                        if (effect.startTime < 1000000000) {
                            effect.startTime = now - effect.startTime;
                        }
                        // Remaining time is duration minus elapsed, floored at 0; e.g. duration 60
                        // started 45 s ago gives 15. Only the first kind-0 effect counts.
                        ta = effect.duration - (now - effect.startTime);
                        if (ta < 0) ta = 0;
                        break;
                    }
                }
            }
            baseY += 12;
            TextRenderer.renderer.drawString(g, new StringBuffer("PTL: ").append(ptl).toString(), startY, baseY, 0, TextRenderer.font);
            baseY += 12;
            TextRenderer.renderer.drawString(g, new StringBuffer("HP PT: ").append(target.hp).append("/").append(target.maxHp).toString(), startY, baseY, 0, TextRenderer.font);
            baseY += 12;
            TextRenderer.renderer.drawString(g, new StringBuffer("TA PT: ").append(Random2.formatTime(ta)).toString(), startY, baseY, 0, TextRenderer.font);
        }
        return baseY;
    }

    private static Monster safeElementAt(ObjectList list, int index) {
        try {
            return (Monster) list.elementAt(index);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
