/*
 * Decodes one server packet whose first byte selects the handler. Subtype 0 replaces an actor's
 * five item slots, 1 attaches or removes a mob on an actor, and 2 creates or updates a floating
 * label. Subtypes 0 and 1 resolve the actor to the current player when the id matches, and
 * otherwise look it up in AnimationTable. If no actor is found, the rest of the packet is left
 * unread. Read errors are swallowed within each case and again around the whole switch, so a bad
 * packet only leaves partial state.
 */
package unnamed;

public final class PacketHandler2 {
    public final void handle(Packet packet) {
        try {
            switch (packet.getInput().readByte()) {
                case 0:
                    Packet slotPacket = packet;
                    try {
                        Object owner = null;
                        int ownerId = slotPacket.getInput().readInt();
                        if (Actor.getCurrent().id == ownerId)
                            owner = Actor.getCurrent();
                        else
                            owner = AnimationTable.findPlayerById(ownerId);
                        if (owner != null) {
                            ((Actor) (owner)).itemSlots = new ItemSlot[5];
                            for (int slot = 0; slot < ((Actor) (owner)).itemSlots.length; slot++) {
                                short itemId;
                                // Each slot starts with a short item id. A value below 0 marks an
                                // empty slot, and no further fields are read for it.
                                if ((itemId = slotPacket.getInput().readShort()) > -1) {
                                    ((Actor) (owner)).itemSlots[slot] = new ItemSlot();
                                    ((Actor) (owner)).itemSlots[slot].index = slot;
                                    ((Actor) (owner)).itemSlots[slot].kind = 51;
                                    ((Actor) (owner)).itemSlots[slot].item = ItemDatabase.getItem(itemId);
                                    ((Actor) (owner)).itemSlots[slot].count = slotPacket.getInput().readByte();
                                    ((Actor) (owner)).itemSlots[slot].expiry = slotPacket.getInput().readLong();
                                    ((Actor) (owner)).itemSlots[slot].grade = slotPacket.getInput().readByte();
                                    int optionCount = slotPacket.getInput().readByte();
                                    ((Actor) (owner)).itemSlots[slot].options = new SyncVector();
                                    for (int option = 0; option < optionCount; option++)
                                        ((Actor) (owner)).itemSlots[slot].options.addElement(new IntPair(slotPacket.getInput().readUnsignedByte(), slotPacket.getInput().readInt()));

                                }
                            }

                        }
                    } catch (Exception e) {

                        break;
                    }
                    break;

                case 1:
                    Packet mobPacket = packet;
                    try {
                        Object owner = null;
                        int ownerId = mobPacket.getInput().readInt();
                        if (Actor.getCurrent().id == ownerId)
                            owner = Actor.getCurrent();
                        else
                            owner = AnimationTable.findPlayerById(ownerId);
                        if (owner != null) {
                            // The mob id and flag byte are always read, whether or not a mob is
                            // created.
                            short mobId = mobPacket.getInput().readShort();
                            short flagByte = (short) mobPacket.getInput().readByte();
                            // A positive id creates a mob placed at the actor's x and 40 px above
                            // its y, in mode 5, with the flag passed as a boolean. Zero or below
                            // removes the actor's mob.
                            if (mobId > 0) {
                                short posX = (short) ((Actor) (owner)).x;
                                short posY = (short) (((Actor) (owner)).y - 40);
                                ((Actor) (owner)).mob = new Mob((short) -1, false, false, false, false, false, mobId, 1, 0, 0, 0, posX, posY, (byte) 4, (byte) 0, flagByte != 0, false);
                                ((Actor) (owner)).mob.mode = 5;
                            } else {
                                ((Actor) (owner)).mob = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    Packet labelPacket = packet;
                    try {
                        short labelId = labelPacket.getInput().readShort();
                        String text = labelPacket.getInput().readUTF();
                        int duration = labelPacket.getInput().readInt();
                        short targetId = labelPacket.getInput().readShort();
                        byte state = labelPacket.getInput().readByte();
                        // A negative duration discards the label update entirely.
                        if (duration >= 0) {
                            short searchId = labelId;
                            FloatingLabel label = null;
                            // An existing label is matched by comparing its itemId with the
                            // packet's label id. Only the first match is updated.
                            for (int i = 0; i < AnimationTable.floatingLabels.size(); i++) {
                                FloatingLabel candidate;
                                if ((candidate = (FloatingLabel) AnimationTable.floatingLabels.elementAt(i)) != null && candidate.itemId == searchId) {
                                    label = candidate;
                                    break;
                                }
                            }

                            if (label == null) {
                                label = new FloatingLabel((short) labelId, targetId, duration, text, (byte) state);
                                AnimationTable.floatingLabels.addElement(label);
                            }
                            if (label != null) {
                                label.text = text;
                                label.targetId = targetId;
                                // The duration is in seconds and is multiplied in long arithmetic:
                                // 30 gives an expiry 30000 ms from now.
                                label.expireAt = System.currentTimeMillis() + duration * 1000L;
                                // State -2 marks the label as finished.
                                if (state == -2)
                                    label.finished = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }
}
