/*
 * Decodes one packet whose first byte selects the message. Message 0 replaces a player's five
 * equipment slots. Message 1 sets or removes a floating effect Choice above a player. Message 2
 * adds or refreshes a TimedLabel in GameState2.buffs, matched by iconId. Player messages use the
 * local player when the id matches and GameState2.findPlayer otherwise. Read errors end handling
 * silently, except in message 1, which prints the stack trace.
 */
package game.core;

public final class PacketHandler {
    public final void handlePacket(Packet packet) {
        try {
            // first byte selects the sub-message: 0 = equipment, 1 = effect, 2 = timed label
            switch (packet.input().readByte()) {
                case 0:
                    Packet data = packet;
                    try {
                        Player player = null;
                        // When no player matches the id, the rest of the message is left unread.
                        int playerId = data.input().readInt();
                        if (Player.current().id == playerId) {
                            player = Player.current();
                        } else {
                            player = GameState2.findPlayer(playerId);
                        }

                        if (player != null) {
                            // The old equipment is replaced before reading, so a read error leaves
                            // a partly filled array.
                            player.equips = new Item2[5];

                            for (int i = 0; i < player.equips.length; i++) {
                                short itemCode;
                                // A negative code leaves the slot null with no further fields. A
                                // present item carries an upgrade byte, an expiry long, a grade
                                // byte and a count-prefixed list of (unsigned byte, int) options.
                                if ((itemCode = data.input().readShort()) > -1) {
                                    player.equips[i] = new Item2();
                                    player.equips[i].slot = i;
                                    player.equips[i].kind = 51;
                                    player.equips[i].itemId = ItemTable.lookup(itemCode);
                                    player.equips[i].upgrade = data.input().readByte();
                                    player.equips[i].expiry = data.input().readLong();
                                    player.equips[i].grade = data.input().readByte();
                                    byte optionCount = data.input().readByte();
                                    player.equips[i].options = new ObjectList();

                                    for (int j = 0; j < optionCount; j++) {
                                        player.equips[i].options.addElement(new IntPair(data.input().readUnsignedByte(), data.input().readInt()));
                                    }
                                }
                            }
                        }
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                case 1:
                    Packet data1 = packet;

                    try {
                        Player player = null;
                        int playerId = data1.input().readInt();
                        if (Player.current().id == playerId) {
                            player = Player.current();
                        } else {
                            player = GameState2.findPlayer(playerId);
                        }

                        if (player != null) {
                            short effectId = data1.input().readShort();
                            short flag = (short)data1.input().readByte();
                            // A positive effect id places a Choice 40 px above the player with ttl
                            // 5; zero or less removes it.
                            if (effectId > 0) {
                                short x = (short)player.posX;
                                short y = (short)(player.posY - 40);
                                player.choice = new Choice((short)-1, false, false, false, false, false, effectId, 1, 0, 0, 0, x, y, (byte)4, (byte)0, flag != 0, false);
                                player.choice.ttl = 5;
                            } else {
                                player.choice = null;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                case 2:
                    Packet data2 = packet;

                    try {
                        short iconId = data2.input().readShort();
                        String label = data2.input().readUTF();
                        int duration = data2.input().readInt();
                        short rowId = data2.input().readShort();
                        byte category = data2.input().readByte();
                        // A negative duration ends handling with no change to buffs.
                        if (duration < 0) {
                            break;
                        }

                        TimedLabel buff = null;

                        // A buff is matched by iconId; a new one is appended only when none
                        // matches.
                        for (int i = 0; i < GameState2.buffs.size(); i++) {
                            TimedLabel candidate;
                            if ((candidate = (TimedLabel)GameState2.buffs.elementAt(i)) != null && candidate.iconId == iconId) {
                                buff = candidate;
                                break;
                            }
                        }

                        if (buff == null) {
                            buff = new TimedLabel(iconId, rowId, duration, label, category);
                            GameState2.buffs.addElement(buff);
                        }

                        // label, rowId and expiry are refreshed on both new and found buffs; e.g.
                        // a duration of 30 sets expireTime 30000 ms from now. category is used
                        // only at creation, except -2, which marks the buff expired.
                        if (buff != null) {
                            buff.label = label;
                            buff.rowId = rowId;
                            buff.expireTime = System.currentTimeMillis() + (long)duration * 1000L;
                            if (category == -2) {
                                buff.expired = true;
                            }
                        }
                    } catch (Exception ex) {

                    }
                default:
            }
        } catch (Exception ex) {

        }
    }
}
