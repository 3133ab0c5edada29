/*
 * Decodes one packet kind whose first byte picks a sub-message. Sub-type 0 replaces a player's
 * equipment, 1 sets or clears the effect marker above a player, and 2 adds or refreshes a timed
 * badge in GameState.badges. Fields are read in sequence from the packet's input, so the read
 * order must match the sender's layout exactly. Each case catches its own exceptions and keeps
 * changes made before the failure; other sub-types are ignored.
 */
package app.ui;

public final class PacketDispatcher
{
    
    public final void handlePacket(Packet packet)
    {
        try
        {
            switch(packet.getInput().readByte())
            {
            case 0: // '\0'
                try
                {
                    Packet pack = packet;
                    GameCharacter player = null;
                    
                    // The id is matched against the current character first, then looked up among
                    // other players; if nobody matches, the rest of the packet is left unread.
                    int playerId = pack.getInput().readInt();
                    
                    if(GameCharacter.getCurrent().id == playerId)
                    {
                        player = GameCharacter.getCurrent();
                    } else
                    {
                        player = GameState.findPlayer(playerId);
                    }
                    
                    if(player != null)
                    {
                        // The five slots are rebuilt from scratch, so any slot not filled below
                        // ends up null.
                        player.equipment = new BagSlot[5];
                        for(int j = 0; j < player.equipment.length; j++)
                        {
                            short itemCode;
                            // An item code of -1 or lower marks an empty slot with no further
                            // fields. Otherwise the slot carries enhancement, expiry, grade, and a
                            // counted list of options.
                            if((itemCode = pack.getInput().readShort()) > -1)
                            {
                                player.equipment[j] = new BagSlot();
                                player.equipment[j].index = j;
                                player.equipment[j].slotType = 51;
                                player.equipment[j].itemId = ItemId.of(itemCode);
                                player.equipment[j].enhanceLevel = pack.getInput().readByte();
                                player.equipment[j].expireTime = pack.getInput().readLong();
                                player.equipment[j].grade = pack.getInput().readByte();
                                byte optionCount = pack.getInput().readByte();
                                player.equipment[j].options = new SyncVector();
                                // Each option is read as an unsigned byte followed by an int.
                                for(int k = 0; k < optionCount; k++)
                                {
                                    player.equipment[j].options.addElement(new ItemOption(pack.getInput().readUnsignedByte(), pack.getInput().readInt()));
                                }

                            }
                        }

                    }
                }
                catch(Exception e)
                {
                }
                break;

            case 1: // '\001'
                
                try
                {
                    Packet pack1 = packet;
                    GameCharacter player1 = null;
                    
                    int playerId = pack1.getInput().readInt();
                    
                    if(GameCharacter.getCurrent().id == playerId)
                    {
                        player1 = GameCharacter.getCurrent();
                    } else
                    {
                        player1 = GameState.findPlayer(playerId);
                    }
                    
                    if(player1 != null)
                    {
                        short effectId = pack1.getInput().readShort();
                        
                        // The flag is read before the effect check, so both fields are consumed
                        // either way.
                        short showFlag = (short)pack1.getInput().readByte();
                        
                        // A positive effect id places a marker at the player's x and 40 pixels
                        // above the player's y, with the flag passed on as a boolean; zero or a
                        // negative id removes the marker.
                        if(effectId > 0)
                        {
                            short markerX = (short)player1.posX;
                            
                            short markerY = (short)(player1.posY - 40);
                            
                            player1.marker = new MapMarker((short)-1, false, false, false, false, false, effectId, 1, 0, 0, 0, markerX, markerY, (byte)4, (byte)0, showFlag != 0, false);
                            player1.marker.frames = 5;
                        } else
                        {
                            player1.marker = null;
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                
                break;

            case 2: // '\002'
                try
                    {
                        Packet pack2 = packet;
                
                        // Field order is icon id, text, duration in seconds, kind, then one
                        // trailing byte.
                        short animationId = pack2.getInput().readShort();
                
                        String badgeText = pack2.getInput().readUTF();
                
                        int durationSec = pack2.getInput().readInt();  
                        
                        short kind = pack2.getInput().readShort();
                
                        byte duration = pack2.getInput().readByte();
                
                        // A negative duration discards the message without touching any badge.
                        if (durationSec >= 0)
                        {
                    
                            Badge badge = null;
                    
                            // A badge with the same icon id is reused; otherwise a new one is
                            // created and appended, so this path adds each icon id at most once.
                            for (int i = 0; i < GameState.badges.size(); i++)
                            {
                               Badge element = (Badge) GameState.badges.elementAt(i);
                       
                               if (element != null && element.iconId == animationId)
                               {
                                      badge = element;
                                      break;
                               }
                            }
                    
                            if (badge == null)
                            {
                                badge = new Badge(animationId, kind, durationSec, badgeText, duration);
                        
                                GameState.badges.addElement(badge);
                            }
                    
                        if (badge != null)
                        {
                   
                           badge.text = badgeText;
                           badge.kind = kind;
                            
                            // The 1000L factor makes the product a long, so large second counts
                            // cannot overflow an int; 30 seconds gives an expiry 30,000 ms from
                            // now.
                            badge.expireTime = System.currentTimeMillis() + durationSec * 1000L;  
                                
                            // A trailing byte of -2 marks the badge expired. The same byte is also
                            // passed to the constructor when a new badge is created.
                            if (duration == -2)
                               {
                               
                                badge.expired = true;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                
                break;
            }
        }
        catch(Exception x)
        {
        }
    }
}
