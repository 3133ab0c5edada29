/*
 * Decodes incoming game packets; the first byte selects the kind. Kind 0 replaces a player's five
 * item slots, kind 1 sets or clears the item shown above a player, and kind 2 adds or refreshes a
 * timed buff. Each kind reads its fields in a fixed order. Read failures are swallowed, so a bad
 * packet keeps whatever was updated before it failed.
 */
package app.auto;

public final class PacketHandler {
	public final void handleMessage(objpacket packet) {
		try {
			switch (packet.getReader().readByte()) {
			case 0: {	
				objpacket _msg = packet;
				try {
					Player _p = null;
					int _id = _msg.getReader().readInt();
					// Targets the local player when the id matches, otherwise a known remote
					// player. An unknown id leaves the rest of the packet unread.
					if(Player.current().id == _id) _p = Player.current();
					else _p = Game2.findPlayer(_id);
					if(_p != null) {
						// The array is replaced, so every slot starts empty. An id below zero
						// leaves that slot null, and no further fields are read for it.
						_p.itemSlots = new ItemSlot[5];
						for(int s = 0; s < _p.itemSlots.length; s++) {
							short _itemId = _msg.getReader().readShort();
							if(_itemId > -1) {
								_p.itemSlots[s] = new ItemSlot();
								_p.itemSlots[s].index = s;
								_p.itemSlots[s].type = 51;
								_p.itemSlots[s].itemId = ItemId.fromId(_itemId);
								_p.itemSlots[s].quality = _msg.getReader().readByte();
								_p.itemSlots[s].timeLeft = _msg.getReader().readLong();
								_p.itemSlots[s].flag = _msg.getReader().readByte();
								byte _optionsCount = _msg.getReader().readByte();
								_p.itemSlots[s].options = new SyncVector();
								for(int o = 0; o < _optionsCount; o++) {
									// Each option is an unsigned byte followed by an int, repeated
									// the number of times given by the count byte.
									_p.itemSlots[s].options.addElement(new slotEntry(_msg.getReader().readUnsignedByte(), _msg.getReader().readInt()));
								}
							}
						}
					}
				} catch(Exception _e) {
				}
			}
			break;
			case 1: {	
				objpacket _msg = packet;
				try {
					Player _p = null;
					int _id = _msg.getReader().readInt();
					if(Player.current().id == _id) _p = Player.current();
					else _p = Game2.findPlayer(_id);
					if(_p != null) {
						short _itemId = _msg.getReader().readShort();
						short _slot = _msg.getReader().readByte();
						// An id of zero or less clears the shown item. Otherwise the item appears
						// 40 pixels above the player with a ttl of 5, and a non-zero slot byte
						// sets its flag.
						if(_itemId > 0) {
							_p.dropItem = new ItemEntry2((short)-1, false, false, false, false, false,
							_itemId,
							1,
							0,
							0,
							0,
							(short)(_p.posX),
							(short)(_p.posY-40),
							(byte)4,
							(byte)0,
							_slot != 0,
							false);
							_p.dropItem.ttl = 5;
						} else {
							_p.dropItem = null;
						}
					}
				} catch(Exception e) {
				e.printStackTrace();
				}
			}
			break;
			case 2: {	
				objpacket _msg = packet;
				try {
					short	_itemId = _msg.getReader().readShort();
					String	_txt = _msg.getReader().readUTF();
					int	_expireSecs = _msg.getReader().readInt();
					short	_iconIndex = _msg.getReader().readShort();
					byte	_type = _msg.getReader().readByte();
					// A negative duration ends handling before any buff is touched.
					if(_expireSecs < 0) return;
					TimedLabel _buff = null;
					// Buffs are matched by item id, so a repeated id updates the existing entry
					// instead of adding a second one.
					for(int b = 0; b < Game2.buffs.size(); b++) {
						TimedLabel _t2 = ((TimedLabel)Game2.buffs.elementAt(b));
						if(
						_t2 == null ||
						_t2.itemId != _itemId
						) continue;
						_buff = _t2; break;
					}
					if(_buff == null) {
						_buff = new TimedLabel(_itemId, _iconIndex, _expireSecs, _txt, _type);
						Game2.buffs.addElement(_buff);
					}
					if(_buff != null) {
						_buff.text = _txt;
						_buff.iconIndex = _iconIndex;
						// The seconds are multiplied as a long, so large durations do not overflow
						// int before being added to the clock.
						_buff.expireTime = System.currentTimeMillis() + (_expireSecs * 1000L);
						// Type -2 marks the buff expired, and its other fields are still updated.
						if(_type == -2) _buff.expired = true;
					}
				} catch(Exception e) {
				}
			}
			break;
			}
		} catch(Exception e) { }
	}
}
