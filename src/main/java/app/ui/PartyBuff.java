package app.ui;

public final class PartyBuff extends CombatController {
   private boolean buffEnabled;
   private boolean reviveEnabled;
   private int mode = 0;
   private String targetName = null;
   private long lastReviveTime = 0L;
   private static String lastTargetName;
   private static String lastLogMessage;
   private static long lastLogTime;

   public final void start(int pendingZone, int currentZone, boolean buffEnabled, boolean reviveEnabled) {
      this.startWithTarget(pendingZone, currentZone, buffEnabled, reviveEnabled, 0, (String)null);
   }

   public final void startWithTarget(int pendingZone, int currentZone, boolean buffEnabled, boolean reviveEnabled, int mode, String name) {
      super.prepareForZone();
      super.pendingZone = pendingZone;
      super.currentZone = currentZone;
      super.paused = WorldMap.isSpecialRoute(pendingZone);
      this.buffEnabled = buffEnabled;
      this.reviveEnabled = reviveEnabled;
      this.mode = mode == 1 ? 1 : 0;
      // a named target is only kept in mode 1
      this.targetName = this.mode == 1 && name != null ? name : null;
      super.hasTarget = true;
   }

   public boolean hasTarget() {
      if (super.hasTarget && GameState.actors.size() != 0) {
         MapActor leader;
         return (leader = (MapActor)GameState.actors.firstElement()) != null && leader.id != GameCharacter.current().id;
      } else {
         return false;
      }
   }

   private GameCharacter findTarget() {
      if (this.mode == 0) {
         if (GameState.actors.size() == 0) {
            return null;
         } else {
            MapActor leader;
            return (leader = (MapActor)GameState.actors.firstElement()) != null ? leader.character : null;
         }
      } else if (this.targetName != null && this.targetName.length() != 0) {
         GameCharacter found;
         if ((found = BotUtil.findPlayer(this.targetName)) != null) {
            return found;
         } else {
            for(int i = 0; i < GameState.actors.size(); ++i) {
               MapActor member;
               if ((member = (MapActor)GameState.actors.elementAt(i)) != null && member.character != null && member.character.name != null && member.character.name.equals(this.targetName)) {
                  return member.character;
               }
            }

            return null;
         }
      } else {
         return null;
      }
   }

   public final void updateTick() {
      GameCharacter self;
      if ((self = GameCharacter.current()) == null || self.job == null) {
         return;
      }

      if (CombatController.isSafeState(self)) {
         CombatController.handleZoneLoad(true);
      } else if (WorldMap.currentMapId == this.getPendingZone() && (this.isMapBlocked() || this.getCurrentZone() == WorldMap.mapRegion)) {
         BotActions.reset();
         GameCharacter player = self;
         if (this.reviveEnabled && GameState.actors.size() > 1 && player.job.classId == 6) {
            for(int skillIndex = 0; skillIndex < player.skills.size(); ++skillIndex) {
               SkillSlot reviveSlot;
               if ((reviveSlot = (SkillSlot)player.skills.elementAt(skillIndex)) != null && reviveSlot.skill != null && reviveSlot.skill.type == 4) {
                  if (!reviveSlot.isReady() && System.currentTimeMillis() - this.lastReviveTime > 3000L) {
                     for(int actorIndex = 0; actorIndex < GameState.actors.size(); ++actorIndex) {
                        MapActor member;
                        if ((member = (MapActor)GameState.actors.elementAt(actorIndex)) != null && member.id != player.id && member.character != null && member.character.hp <= 0) {
                           int homeX = player.posX;
                           int homeY = player.posY;
                           GameCharacter fallen = member.character;
                           GameCharacter.walkTo(fallen.posX, fallen.posY);
                           BotUtil.sleep(500L);
                           if (CombatController.isSafeState(fallen)) {
                              this.lastReviveTime = System.currentTimeMillis();
                              PacketSender.instance().revive(member.id);
                              if (DebugLog2.buffLogEnabled) {
                                 DebugLog2.logBuff("HOI SINH " + member.name + "#" + member.id + " tai (" + fallen.posX + "," + fallen.posY + ") | quat se ve (" + homeX + "," + homeY + ")");
                              }

                              reviveSlot.lastCastTime = System.currentTimeMillis();
                              reviveSlot.cooling = true;
                              player.useKey(GameState.skillKeys[reviveSlot.skill.id], 0);
                              BotUtil.sleep(1000L);
                           }

                           GameCharacter.walkTo(homeX, homeY);
                           return;
                        }
                     }
                  }
                  break;
               }
            }
         }

         GameCharacter target = this.findTarget();
         PartyBuff.lastTargetName = target != null ? target.name : this.targetName;
         boolean canBuff = this.mode == 1 ? target != null : this.hasTarget() && target != null;
         if (this.buffEnabled && canBuff && player.job.classId == 6) {
            for(int skillIndex = 0; skillIndex < player.skills.size(); ++skillIndex) {
               SkillSlot slot;
               if ((slot = (SkillSlot)player.skills.elementAt(skillIndex)) != null && slot.skill != null && !slot.isReady() && slot.skill.type == 2 && (slot.skill.id < 67 || slot.skill.id > 72)) {
                  int homeX = player.posX;
                  int homeY = player.posY;
                  int anchorX = target.serverX;
                  int anchorY = target.serverY;
                  // fall back to the visual position when no server position is known
                  if (anchorX == 0 && anchorY == 0) {
                     anchorX = target.posX;
                     anchorY = target.posY;
                  }

                  long castStart = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] BEGIN skill=" + slot.skill.id + " cd=" + slot.cooldown + " selfHome=(" + homeX + "," + homeY + ") targetVisual=(" + target.posX + "," + target.posY + ") targetPacket=(" + target.serverX + "," + target.serverY + ") moveRequest=(" + anchorX + "," + anchorY + ") targetEffects=" + target.effects.size());
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("CAST bat dau | skill=" + slot.skill.id + " \"" + slot.skill.name + "\" cd=" + slot.cooldown + "ms | muc tieu " + target.name + "#" + target.id + " tai (" + target.posX + "," + target.posY + ") neo packet (" + anchorX + "," + anchorY + ") | quat tai (" + homeX + "," + homeY + ") cach " + Trig.distance(homeX, homeY, target.posX, target.posY) + "px | " + DebugLog2.describeClient());
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("  hieu ung muc tieu TRUOC cast: " + DebugLog2.describeEffects(target));
                  }

                  DebugLog2.traceBegin("TO_LEADER_1 skill=" + slot.skill.id + " home=(" + homeX + "," + homeY + ") target.visual=(" + target.posX + "," + target.posY + ") target.server=(" + target.serverX + "," + target.serverY + ") anchor=(" + anchorX + "," + anchorY + ")");
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] MOVE_BEGIN phase=TO1 request=(" + anchorX + "," + anchorY + ")");
                  }

                  GameCharacter.walkTo(anchorX, anchorY);
                  DebugLog2.traceEnd();
                  long moveEnd1 = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] MOVE_END phase=TO1 elapsed=" + (moveEnd1 - castStart) + " self=(" + player.posX + "," + player.posY + ") targetVisual=(" + target.posX + "," + target.posY + ") targetPacket=(" + target.serverX + "," + target.serverY + ") targetEffects=" + target.effects.size());
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("  bay toi mat " + (moveEnd1 - castStart) + "ms -> quat (" + player.posX + "," + player.posY + ") cach muc tieu " + Trig.distance(player.posX, player.posY, anchorX, anchorY) + "px den neo packet");
                  }

                  BotUtil.sleep(200L);
                  long waitEnd = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] WAIT_END phase=BETWEEN_MOVES requested=200 actual=" + (waitEnd - moveEnd1));
                  }

                  int anchorX2 = target.serverX;
                  int anchorY2 = target.serverY;
                  if (anchorX2 == 0 && anchorY2 == 0) {
                     anchorX2 = target.posX;
                     anchorY2 = target.posY;
                  }

                  DebugLog2.traceBegin("TO_LEADER_2 skill=" + slot.skill.id + " target.visual=(" + target.posX + "," + target.posY + ") target.server=(" + target.serverX + "," + target.serverY + ") anchor=(" + anchorX2 + "," + anchorY2 + ")");
                  long moveStart2 = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] MOVE_BEGIN phase=TO2 request=(" + anchorX2 + "," + anchorY2 + ") targetVisual=(" + target.posX + "," + target.posY + ") targetPacket=(" + target.serverX + "," + target.serverY + ")");
                  }

                  GameCharacter.walkTo(anchorX2, anchorY2);
                  DebugLog2.traceEnd();
                  long moveEnd2 = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] MOVE_END phase=TO2 elapsed=" + (moveEnd2 - moveStart2) + " self=(" + player.posX + "," + player.posY + ") targetVisual=(" + target.posX + "," + target.posY + ") targetPacket=(" + target.serverX + "," + target.serverY + ") targetEffects=" + target.effects.size());
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("  cho 200ms + bay lai mat " + (System.currentTimeMillis() - moveEnd1) + "ms -> quat (" + player.posX + "," + player.posY + ") neo packet (" + anchorX2 + "," + anchorY2 + ") cach " + Trig.distance(player.posX, player.posY, anchorX2, anchorY2) + "px");
                  }

                  long selectStart = System.currentTimeMillis();
                  PacketSender.instance().castSkill(slot.skill.id);
                  long selectEnd = System.currentTimeMillis();
                  PacketSender.instance().selectSkill();
                  long castSent = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] CAST_SEND select41=" + (selectEnd - selectStart) + " use74AfterSelect=" + (castSent - selectEnd) + " self=(" + player.posX + "," + player.posY + ")");
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff(">>> GUI selectSkill(" + slot.skill.id + ") + sendUseSkillMyBuff (packet 74) — doi chieu dong nay voi file buff cua nick truong");
                  }

                  slot.lastCastTime = System.currentTimeMillis();
                  slot.cooling = true;
                  player.useKey(GameState.skillKeys[slot.skill.id], 0);
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] CAST_STATE cooldownSetAfter=" + (System.currentTimeMillis() - castSent) + " paintSet=true");
                  }

                  BotUtil.sleep(1000L);
                  long postCastEnd = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] WAIT_END phase=POST_CAST requested=1000 actual=" + (postCastEnd - castSent) + " self=(" + player.posX + "," + player.posY + ") targetVisual=(" + target.posX + "," + target.posY + ") targetPacket=(" + target.serverX + "," + target.serverY + ") targetEffects=" + target.effects.size());
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("  sau " + (System.currentTimeMillis() - castSent) + "ms tu luc cast | hieu ung muc tieu SAU: " + DebugLog2.describeEffects(target));
                  }

                  DebugLog2.traceBegin("RETURN_HOME skill=" + slot.skill.id + " home=(" + homeX + "," + homeY + ")");
                  long returnStart = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] MOVE_BEGIN phase=RETURN request=(" + homeX + "," + homeY + ")");
                  }

                  GameCharacter.walkTo(homeX, homeY);
                  DebugLog2.traceEnd();
                  long returnEnd = System.currentTimeMillis();
                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] MOVE_END phase=RETURN elapsed=" + (returnEnd - returnStart) + " self=(" + player.posX + "," + player.posY + ")");
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("[BTRACE] END total=" + (returnEnd - castStart) + " skill=" + slot.skill.id);
                  }

                  if (DebugLog2.buffLogEnabled) {
                     DebugLog2.logBuff("CAST xong | ve cho cu (" + homeX + "," + homeY + ") | tong " + (System.currentTimeMillis() - castStart) + "ms");
                  }

                  PartyBuff.lastLogMessage = null;
                  return;
               }
            }

            logSkip("het skill buff san sang (loc type=2, bo id 67-72)");
         } else {
            logSkip(!this.buffEnabled ? "cau hinh dang tat buff" : (player.job.classId != 6 ? "khong phai class 6 (dao si) - class=" + player.job.classId : (target == null ? (this.mode == 1 ? "khong thay nick \"" + this.targetName + "\" trong map/nhom" : "nhom rong hoac chua co truong nhom") : "minh dang la truong nhom nen khong tu buff (che do buff truong nhom)")));
         }

      } else {
         this.handleMapChange(this.getPendingZone(), this.getCurrentZone(), -1, -1);
      }
   }

   public static boolean isInRange(GameCharacter character) {
      if (character == null) {
         return false;
      } else {
         try {
            for(int i = 0; i < GameState.actors.size(); ++i) {
               MapActor member;
               if ((member = (MapActor)GameState.actors.elementAt(i)) != null && member.id == character.id) {
                  return true;
               }
            }

            return lastTargetName != null && lastTargetName.equals(character.name);
         } catch (Throwable e) {
            return false;
         }
      }
   }

   // logs a skip reason, repeating the same reason at most every 10 seconds
   private static void logSkip(String reason) {
      if (DebugLog2.buffLogEnabled) {
         long now = System.currentTimeMillis();
         if (!reason.equals(lastLogMessage) || now - lastLogTime >= 10000L) {
            lastLogMessage = reason;
            lastLogTime = now;
            DebugLog2.logBuff("BO LUOT: " + reason + " | " + DebugLog2.describeClient());
         }
      }
   }

   public final String toString() {
      if (this.buffEnabled && this.reviveEnabled) {
         return "Buff HS Xa";
      } else {
         return this.reviveEnabled ? "HSinh Xa" : "Buff Xa";
      }
   }
}
