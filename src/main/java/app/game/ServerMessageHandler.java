/*
 * Decodes one kind of server packet whose first byte picks a subtype: 0 rebuilds an actor's five
 * bonus slots, 1 sets or clears an actor's buff effect, and 2 adds or refreshes a timed status
 * badge in ActorList.badges. Actors are matched against the current player first, then looked up
 * in ActorList. Fields are read in a fixed order, so each branch depends on the packet's exact
 * layout. A read error or an unknown subtype ends handling silently, and subtypes 0 and 1 read
 * nothing more when the actor is not found.
 */
package app.game;

public final class ServerMessageHandler {

    public final void handle(Packet pkt) {
        try {
            switch (pkt.getReader().readByte()) {
                case 0:
                    try {
                        PlayerState actor = null;
                        int actorID = pkt.getReader().readInt();
                        if (PlayerState.current().id == actorID) {
                            actor = PlayerState.current();
                        } else {
                            actor = ActorList.findById(actorID);
                        }
                        if (actor != null) {
                            // The array is replaced before reading, so an error part way through
                            // leaves the actor with the slots filled so far and nulls after them.
                            actor.bonusSlots = new ActionSlot[5];
                            for (int slot = 0; slot < actor.bonusSlots.length; slot++) {
                                short itemClass;
                                // a negative class id marks an empty slot
                                if ((itemClass = pkt.getReader().readShort()) > -1) {
                                    // A filled slot then reads a stack byte, an expiry as a long,
                                    // a grade byte and an option count, followed by each option as
                                    // an unsigned byte and an int.
                                    actor.bonusSlots[slot] = new ActionSlot();
                                    actor.bonusSlots[slot].index = slot;
                                    actor.bonusSlots[slot].type = 51;
                                    actor.bonusSlots[slot].item = ItemId.fromId(itemClass);
                                    actor.bonusSlots[slot].stack = pkt.getReader().readByte();
                                    actor.bonusSlots[slot].expiresAt = pkt.getReader().readLong();
                                    actor.bonusSlots[slot].grade = pkt.getReader().readByte();
                                    byte opc = pkt.getReader().readByte();
                                    actor.bonusSlots[slot].options = new SyncVector();
                                    for (int opt = 0; opt < opc; opt++) {
                                        actor.bonusSlots[slot].options.addElement(new ItemOption(pkt.getReader().readUnsignedByte(), pkt.getReader().readInt()));
                                    }
                                }
                            }
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 1:
                    try {
                        PlayerState actor = null;
                        int actorID = pkt.getReader().readInt();
                        if (PlayerState.current().id == actorID) {
                            actor = PlayerState.current();
                        } else {
                            actor = ActorList.findById(actorID);
                        }
                        if (actor != null) {
                            short buffID = pkt.getReader().readShort();
                            short isActive = pkt.getReader().readByte();
                            // Buff ids of 0 or below clear the buff. Other ids place a new effect
                            // at the actor's x and 40 px above its y, shown as active when the
                            // flag byte is non-zero, with a duration of 5.
                            if (buffID > 0) {
                                short buffX = (short) actor.x;
                                short buffY = (short) (actor.y - 0x28);
                                actor.buff = new BuffState((short) -1, false, false, false, false, false, buffID, 1, 0, 0, 0, buffX, buffY, (byte) 4, (byte) 0, isActive != 0, false);
                                actor.buff.duration = 5;
                                return;
                            }
                            actor.buff = null;
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    return;
                case 2:
                    try {
                        short classID = pkt.getReader().readShort();
                        String title = pkt.getReader().readUTF();
                        int duration = pkt.getReader().readInt();
                        short clr = pkt.getReader().readShort();
                        byte flag = pkt.getReader().readByte();
                        // A negative duration is ignored, with the rest of the packet already
                        // read.
                        if (duration >= 0) {
                            StatusBadge stat = null;
                            // Badges are matched by icon id, so a repeated id refreshes the
                            // existing badge instead of adding another.
                            for (int i = 0; i < ActorList.badges.size(); i++) {
                                StatusBadge tmpStat = (StatusBadge) ActorList.badges.elementAt(i);
                                if (tmpStat != null && tmpStat.iconId == classID) {
                                    stat = tmpStat;
                                    break;
                                }
                            }
                            if (stat == null) {
                                stat = new StatusBadge(classID, clr, duration, title, flag);
                                ActorList.badges.addElement(stat);
                            }
                            if (stat != null) {
                                stat.label = title;
                                stat.layout = clr;
                                // Duration is in seconds; multiplying by 1000L keeps the product
                                // in long, so e.g. 30 gives an expiry 30000 ms from now.
                                stat.expiresAt = System.currentTimeMillis() + duration * 1000L;
                                // A flag of -2 marks the badge as expired at once.
                                if (flag == -2) {
                                    stat.expired = true;
                                    return;
                                }
                            }
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }
                    return;
            }
        } catch (Exception e) {
            return;
        }
    }
}
