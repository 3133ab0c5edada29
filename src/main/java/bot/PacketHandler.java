/*
 * Decodes server packets by reading a one-byte type from the packet input and passing the rest to
 * the equipment, buff or timed-label handler. Each handler reads its fields in a fixed order from
 * the same stream. It then updates the matching Player or the shared GameCanvas.timedLabels list.
 * Read errors are swallowed, so a truncated packet keeps whatever fields were already applied.
 */
package bot;

/**
 * Processes incoming binary packets from the game server.
 *
 * Each packet starts with 1-byte packetId followed by payload.
 */
public final class PacketHandler {

    public final void handlePacket(Packet packet) {
        try {
            // Type bytes other than 0, 1 and 2 are read and ignored.
            switch (packet.getInput().readByte()) {
                case 0: handleEquipment(packet); break;
                case 1: handleBuff(packet);      break;
                case 2: handleEffect(packet);    break;
            }
        } catch (Exception e) {
            // silently ignore malformed packets
        }
    }

    // ─── Packet 0: Equipment Update ────────────────────────────────────

    private static void handleEquipment(Packet packet) {
        try {
            int playerId = packet.getInput().readInt();
            Player player = null;
            // The id is checked against the current player first, then looked up among other
            // players; an unknown id means the rest of the packet is not read.
            if (Player.current().id == playerId) {
                player = Player.current();
            } else {
                player = GameCanvas.findPlayer(playerId);
            }
            if (player != null) {
                // The slot array is replaced outright, so any slot whose item id is negative stays
                // null.
                player.equipSlots = new EquipSlot[5];
                for (int i = 0; i < player.equipSlots.length; i++) {
                    short itemId;
                    // Each slot starts with a short item id, and a negative value marks it empty
                    // with no more fields. Otherwise level, an expiry long, enchant and a counted
                    // list of stat pairs (unsigned byte, int) follow.
                    if ((itemId = packet.getInput().readShort()) > -1) {
                        player.equipSlots[i] = new EquipSlot();
                        player.equipSlots[i].slotIndex = i;
                        player.equipSlots[i].slotType = 51;
                        player.equipSlots[i].item = ItemLookup.lookup(itemId);
                        player.equipSlots[i].level = packet.getInput().readByte();
                        player.equipSlots[i].expiresAt = packet.getInput().readLong();
                        player.equipSlots[i].enchant = packet.getInput().readByte();
                        byte optionCount = packet.getInput().readByte();
                        player.equipSlots[i].options = new SyncVector();
                        for (int j = 0; j < optionCount; j++) {
                            player.equipSlots[i].options.addElement(
                                    new StatEntry(packet.getInput().readUnsignedByte(),
                                            packet.getInput().readInt()));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // ─── Packet 1: Buff/Status ─────────────────────────────────────────

    private static void handleBuff(Packet packet) {
        try {
            int playerId = packet.getInput().readInt();
            Player player = null;
            if (Player.current().id == playerId) {
                player = Player.current();
            } else {
                player = GameCanvas.findPlayer(playerId);
            }
            if (player != null) {
                short statusValue = packet.getInput().readShort();
                short statusDirection = (short) packet.getInput().readByte();
                // A positive status value creates a buff shown 40 pixels above the player with
                // remaining set to 5, while zero or negative removes it. The direction byte is
                // used only as a boolean flag.
                if (statusValue > 0) {
                    short sx, sy;
                    player.buff = new BuffState((short) -1, false, false, false, false, false,
                            (short) statusValue, 1, 0, 0, 0,
                            sx = (short) player.x, sy = (short) (player.y - 40),
                            (byte) 4, (byte) 0, statusDirection != 0, false);
                    player.buff.remaining = 5;
                } else {
                    player.buff = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ─── Packet 2: Visual Effect / Timed Label ─────────────────────────

    private static void handleEffect(Packet packet) {
        try {
            short iconId = packet.getInput().readShort();
            String label = packet.getInput().readUTF();
            int duration = packet.getInput().readInt();
            short slotIndex = packet.getInput().readShort();
            byte labelType = packet.getInput().readByte();
            // A negative duration drops the packet after all its fields have been read.
            if (duration >= 0) {
                short key = (short) iconId;
                TimedLabel entry = null;
                int i = 0;
                // Looks for an existing label with the same icon id so repeated packets update it
                // instead of adding a duplicate; null elements are skipped.
                while (i < GameCanvas.timedLabels.size()) {
                    TimedLabel aux = (TimedLabel) GameCanvas.timedLabels.elementAt(i);
                    if (aux == null || aux.iconId != key) { i++; continue; }
                    entry = aux;
                    break;
                }
                if (entry == null) {
                    entry = new TimedLabel((short) iconId, slotIndex, duration, label, (byte) labelType);
                    GameCanvas.timedLabels.addElement(entry);
                }
                if (entry != null) {
                    entry.label = label;
                    entry.slot = slotIndex;
                    // Expiry is the current time plus duration seconds; e.g. 30 puts it 30000 ms
                    // ahead. The long multiplier keeps large durations from overflowing int.
                    entry.expiry = System.currentTimeMillis() + duration * 1000L;
                    // Label type -2 marks the entry expired at once, even though its text and
                    // expiry were just updated.
                    if (labelType == -2) {
                        entry.expired = true;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
