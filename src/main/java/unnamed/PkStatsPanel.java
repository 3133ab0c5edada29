package unnamed;

public final class PkStatsPanel {
    public static int drawStats(Graphics graphics, int startX, int startY) {
        int monsterCount = 0;
        int taCount = 0;
        int tlCount = 0;
        SyncVector mobList = AnimationTable.mobs;
        if (graphics != null && mobList != null) {
            int idx;
            int newStartY;
            for(idx = 0; idx < mobList.size(); ++idx) {
                Mob mob;
                // Counts only living mobs whose type is neither 0 nor 1, split by mobClass 0, 1
                // and 2. Other classes are ignored.
                if ((mob = safeElementAt(mobList, idx)) != null && mob.hp > 0 && mob.type != 0 && mob.type != 1) {
                    if (mob.mobClass == 0) {
                        ++monsterCount;
                    } else if (mob.mobClass == 1) {
                        ++taCount;
                    } else if (mob.mobClass == 2) {
                        ++tlCount;
                    }
                }
            }

            StringBuffer buffer = new StringBuffer("Quái/TA/TL: ");
            buffer.append(monsterCount).append(" / ");
            buffer.append(taCount).append(" / ");
            buffer.append(tlCount);
            newStartY = startY + 12;
            Fonts.textRenderer.draw(graphics, buffer.toString(), startX, newStartY, 0, Fonts.font);
            Actor current = Actor.current();
            Actor partner = current == null ? null : current.partner;
            if (partner != null) {
                int ptlCount = 0;
                if (current.items != null) {
                    for(idx = 0; idx < current.items.length; ++idx) {
                        ItemSlot slot;
                        // PTL is the summed quantity of every stack with spec id 545 in the
                        // current actor's items.
                        if ((slot = current.items[idx]) != null && slot.spec != null && slot.spec.id == 545) {
                            ptlCount += slot.quantity;
                        }
                    }
                }

                int taRemaining = 0;
                int nowSeconds = (int)(System.currentTimeMillis() / 1000L);
                if (partner.effects != null) {
                    for(idx = 0; idx < partner.effects.size(); ++idx) {
                        Effect effect;
                        if ((effect = (Effect)partner.effects.elementAt(idx)) != null && effect.kind != null && effect.kind.group == 0) {
                            // A startTime below 1000000000 is taken as seconds elapsed and
                            // overwritten in place with now minus that value. Later frames then
                            // skip this step, e.g. 30 becomes now - 30.
                            if (effect.startTime < 1000000000) {
                                effect.startTime = nowSeconds - effect.startTime;
                            }

                            // Remaining time is duration minus elapsed, clamped at 0. Only the
                            // first group-0 effect counts, e.g. duration 600 started 120 s ago
                            // gives 480.
                            taRemaining = effect.duration - (nowSeconds - effect.startTime);
                            if (taRemaining < 0) {
                                taRemaining = 0;
                            }
                            break;
                        }
                    }
                }

                newStartY = startY + 24;
                Fonts.textRenderer.draw(graphics, new StringBuffer().append("PTL: ").append(ptlCount).toString(), startX, newStartY, 0, Fonts.font);
                newStartY = startY + 36;
                Fonts.textRenderer.draw(graphics, new StringBuffer().append("HP PT: ").append(partner.hp).append("/").append(partner.maxHp).toString(), startX, newStartY, 0, Fonts.font);
                newStartY = startY + 48;
                Fonts.textRenderer.draw(graphics, new StringBuffer().append("TA PT: ").append(RandomUtil.formatTime(taRemaining)).toString(), startX, newStartY, 0, Fonts.font);
            }

            return newStartY;
        } else {
            return startY;
        }
    }

    /**
     * A runtime error reading idx yields null, so the loop skips that slot instead of aborting the
     * draw.
     */
    private static Mob safeElementAt(SyncVector mobList, int idx) {
        try {
            return (Mob)mobList.elementAt(idx);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
