/*
 * Automatically drops or sells bag items according to a persisted filter mode, and runs a
 * return-to-safe-zone routine so that sells can happen, since scanSlots only issues them inside a
 * safe zone. A scan (runReturn) classifies each slot through SellDecision. recordAction then sends
 * drop or sell requests and notes each one in a per-slot ledger guarded by lock, and ackAction
 * frees the entry when the server confirms it. tryStartReturn begins a return when free slots run
 * low, and tickReturn is then polled until nothing is left to sell, or until a guard, a mode
 * change or a 30 s timeout ends it. All state is static and shared by every caller.
 */
package app.game;

public final class FilterController {
    private static final Object lock = new Object();
    /**
     * Mode values are 0 drop in place, 1 sell in a safe zone, 2 filtering off and 3 the VIP path;
     * only 1 and 3 use the return routine. The default is 2.
     */
    private static volatile int mode = 2;
    /**
     * returning stays true from tryStartReturn until clearReturn. returnPending is set at start so
     * that tickReturn reports busy while the player is dead, and it is cleared on the first tick
     * that finds the player alive or absent.
     */
    private static volatile boolean returning,returnPending;
    /**
     * returnStart times the walk to safety and safeStart the stay inside it, where 0 means the
     * player has not arrived yet. lastScan limits refreshIfIdle to once per second.
     */
    private static long returnStart,safeStart,lastScan;
    private static boolean infoSent;
    // Per-slot ledger of drop/sell requests still waiting for a server acknowledgement
    private static ActionSlot[] slotItems;
    private static short[] slotTypes;
    /**
     * slotActions decides whether a slot is pending: 0 free, 1 drop, 2 sell. slotSources records
     * who asked: 0 a filter scan, 1 requestDrop.
     */
    private static byte[] slotActions;
    private static byte[] slotSources;
    private static long[] slotSentAt;
    private static int[] slotSeqs;
    /**
     * Set once a pending entry passes 10 s without acknowledgement, so ACK_TIMEOUT is logged only
     * once per request.
     */
    private static boolean[] slotAckWarned;
    /**
     * Last classification code and item id logged for each slot, used by logClassify to suppress
     * repeats; -1 means nothing has been logged yet.
     */
    private static int[] lastClassTypes,lastClassIds;
    private static int lastSkipCode=-1,lastSkipSlot=-1;
    private static long lastSkipTime;
    /**
     * Per-interval counters; logSummary zeroes all of them except errorCount.
     */
    private static int scanCount,infoCount,dropCount,sellCount,keepCount,skipCount,errorCount;
    private static long lastSummaryTime;
    private static int actionSeq;
    public static int getMode() {return mode;}
    public static boolean isValidMode(int value) {return value>=0&&value<=3;}
    public static String modeLabel(int value) {
        if(value==0) return "Vứt tại chỗ";
        if(value==1) return "Bán ở trường/làng";
        if(value==2) return "Tắt lọc đồ";
        if(value==3) return "Vứt 5 yên/Bán nhiều yên";
        return "Tắt lọc đồ";
    }
    public static String currentModeLabel() {return modeLabel(mode);}
    /**
     * Gives shorter labels than modeLabel for modes 2 and 3; an unknown value reads as off.
     */
    public static String getModeName() {if(mode==0) return "Vứt tại chỗ";if(mode==1) return "Bán ở trường/làng";if(mode==2) return "Tắt";if(mode==3) return "Lọc vip";return "Tắt";}
    public static void loadMode() {
        int raw=ConfigStore.readInt("filterMode"),schema=ConfigStore.readInt("filterModeSchema");
        // A schema marker other than 1 or an out-of-range stored value resets the mode to 2 and
        // rewrites both keys, so the next load takes the else branch.
        if(schema!=1||!isValidMode(raw)) {mode=2;ConfigStore.writeInt("filterMode",2);ConfigStore.writeInt("filterModeSchema",1);}
        else mode=raw;
        if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=CONFIG_LOAD rawMode="+raw+" rawSchema="+schema+" mode="+mode);
    }
    public static void setMode(int value) {
        // Invalid input falls back to 2. Switching to a mode without a return routine (0 or 2)
        // ends any return in progress, but pending ledger entries stay.
        if(!isValidMode(value)) value=2;int old=mode;mode=value;if(!isReturnMode(value)) clearReturn("MODE_CHANGE");
        ConfigStore.writeInt("filterMode",value);ConfigStore.writeInt("filterModeSchema",1);
        if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=CONFIG_CHANGE old="+old+" new="+value+" label="+modeLabel(value));
    }
    public static boolean isInSafeZone() {return MapManager.isSpawnTile(MapManager.mapId)||MapManager.isRoadTile(MapManager.mapId);}
    /**
     * These entry points run a scan only when the mode matches their path, so mode 2 never scans
     * through them.
     */
    public static void requestReturnSafe() {if(mode==0||mode==1) runReturn(false);}
    public static void requestReturnVip() {if(mode==3) runReturn(true);}
    /**
     * Polled while a return runs. The steps come in this order: wait while the player is dead,
     * check the guards, travel (false until the player is in the safe zone), then scan for at most
     * 30 s inside it. Each tick in the zone scans once and stays busy while work or a blocking
     * request remains. For example, a sell sent at t=0 and never acknowledged keeps the return
     * alive until t=30 s.
     */
    public static boolean tickReturn() {
        if(returnPending) {PlayerState p=PlayerState.current();if(p!=null&&p.hp<=0) {refreshIfIdle();return true;}returnPending=false;}
        if(!returning) return false;int m=mode;if(!isReturnMode(m)||blockingCode()!=-1) {clearReturn("MODE_OR_GUARD");return false;}
        if(m==3&&!(GameClient.bot instanceof AutoMassacre)) {clearReturn("NOT_TANSAT");return false;}if(!isInSafeZone()) return false;
        long now=System.currentTimeMillis();if(safeStart==0) {safeStart=now;if(!infoSent) {infoSent=true;if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=RETURN_AT_SAFE "+describeContext());}}
        // The 30 s limit counts from first arrival in the zone, not from the start of the return.
        if(now-safeStart>30000) {clearReturn("TIMEOUT");return false;}boolean vip=m==3;runReturn(vip);PlayerState p=PlayerState.current();ActionSlot[] items=p!=null?p.items:null;
        // This check runs after the tick's scan, so slots just sent are pending and canReturn
        // skips them; only hasBlockingInFlight keeps the return alive for those slots.
        if(items!=null) synchronized(lock){resizeLedger(items.length);if(canReturn(items,vip,now)||hasBlockingInFlight(vip)) return true;}
        clearReturn("DONE");return false;
    }
    /**
     * When already returning, this gives true, except that more than 30 s since returnStart with
     * the player alive outside the safe zone cancels the return. A new return starts only if every
     * gate passes: a return mode, no blocking handler, the AutoMassacre bot for VIP, a live player
     * with a bag, a position outside both safe and portal tiles, at most 4 free slots, and work
     * found by canReturn.
     */
    public static boolean tryStartReturn() {
        if(returning) {PlayerState p=PlayerState.current();if(p!=null&&p.hp>0&&!isInSafeZone()&&System.currentTimeMillis()-returnStart>30000) {clearReturn("TIMEOUT_OUTSIDE_SAFE");return false;}return true;}
        int m=mode;if(!isReturnMode(m)||blockingCode()!=-1) return false;
        if(m==3&&!(GameClient.bot instanceof AutoMassacre)) return false;PlayerState p=PlayerState.current();if(p==null) return false;
        ActionSlot[] items=p.items;if(items==null||p.hp<=0) return false;if(isInSafeZone()||MapManager.isPortalTile(MapManager.mapId)) return false;
        if(GameClient.freeSlots()>4) return false;long now=System.currentTimeMillis();boolean vip=m==3;
        synchronized(lock){resizeLedger(items.length);if(!canReturn(items,vip,now)) return false;}
        returning=true;returnStart=now;safeStart=0;lastScan=0;returnPending=true;infoSent=false;
        if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=RETURN_START mode="+m+" free="+GameClient.freeSlots()+" "+describeContext());
        // refreshIfIdle does anything only if the player is dead at this moment.
        CombatBot.returnToSafeSpot();refreshIfIdle();return true;
    }
    public static boolean isReturning() {return returning;}
    /**
     * Records a drop on behalf of another caller (source 1, labelled VPSK) with reason code 2. The
     * ledger is sized first because recordAction refuses slots beyond its length.
     */
    public static boolean requestDrop(int slot,ActionSlot item) {
        long now=System.currentTimeMillis();
        synchronized(lock){PlayerState p=PlayerState.current();if(p==null||p.items==null) return false;resizeLedger(p.items.length);}
        return recordAction((byte)1,(byte)1,slot,item,2,now);
    }
    public static void logInfoAck(int type,int slot,ActionSlot item) {if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=INFO_ACK typeUI="+type+" slot="+slot+" "+describeItem(item)+" "+describeOptions(item));}
    /**
     * The boolean from ackAction is discarded here.
     */
    public static void acknowledgeDrop(int slot,ActionSlot item) {ackAction((byte)1,slot,item);}
    /**
     * Acknowledges a pending sell. It returns true when the slot's entry came from a filter scan
     * (source 0), whether or not the acknowledgement matched, and false when nothing was pending.
     */
    public static boolean requestSell(int slot,ActionSlot item) {return ackAction((byte)2,slot,item);}
    /**
     * Clears the return state, the pending flag and every ledger slot, so requests sent before the
     * reset are no longer tracked.
     */
    public static void resetSession(String reason) {synchronized(lock){clearReturn("SESSION_"+reason);returnPending=false;lastScan=0;if(slotActions!=null) for(int i=0;i<slotActions.length;i++) clearSlot(i);}if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=RESET_SESSION reason="+reason);}
    /**
     * Returns -1 when nothing blocks filtering, otherwise the skip reason code later passed to
     * logSkip.
     */
    static int blockingCode() {if(GameClient.bot instanceof ScanHandler) return 23;if(GameClient.isSpecialState()) return 24;return -1;}
    private static boolean isReturnMode(int value) {return value==1||value==3;}
    private static void runReturn(boolean vip) {
        // Any Throwable from the scan is counted and logged, not rethrown. The ledger is
        // reconciled before scanning so that entries for items that left their slot are freed
        // before recordAction checks them.
        try {int block=blockingCode();if(block!=-1){logSkip(block);return;}PlayerState p=PlayerState.current();if(p==null)return;ActionSlot[] items=p.items;if(items==null)return;
        long now=System.currentTimeMillis();boolean safe=isInSafeZone();synchronized(lock){resizeLedger(items.length);reconcileLedger(items,now);}
        if(vip) scanSlotsVip(items,safe,now);else scanSlots(items,safe,now);logSummary(now);
        } catch(Throwable t){errorCount++;if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=ERROR "+t.getClass().getName()+": "+t.getMessage());}
    }
    // Classification 9 means the item's details must be requested first
    private static void scanSlots(ActionSlot[] items,boolean safe,long now) {
        int m=mode;for(int i=0;i<items.length;i++) {ActionSlot item=items[i];if(item==null||item.item==null) continue;scanCount++;int d=SellDecision.classifyItem(item,now);logClassify(i,item,d);
        if(SellDecision.isKeepCategory(d)) {item.keep=true;keepCount++;}else if(d==9) logInfoRequest(item,now);else if(!SellDecision.isFilterCategory(d)) skipCount++;else if(m==1) {if(!safe) logSkip(21);else recordAction((byte)2,(byte)0,i,item,d,now);}else if(!item.locked) recordAction((byte)1,(byte)0,i,item,d,now);else logActionSkip(i,item,22);}
    }
    /**
     * Makes two passes. The first drops items that classifyLockedItem rates 13, wherever the
     * player is. The second, only in a safe zone, sells items that classifyNonCandidate rates 29.
     * A slot dropped in the first pass is already pending, so recordAction refuses to sell it in
     * the second.
     */
    private static void scanSlotsVip(ActionSlot[] items,boolean safe,long now) {
        // Without the AutoMassacre bot nothing is scanned, and reason 25 is logged.
        if(!(GameClient.bot instanceof AutoMassacre)) {logSkip(25);return;}
        for(int i=0;i<items.length;i++) {ActionSlot item=items[i];if(item==null||item.item==null) continue;scanCount++;int d=SellDecision.classifyLockedItem(item,now);logClassify(i,item,d);
        if(d==9) logInfoRequest(item,now);else if(d==13) recordAction((byte)1,(byte)0,i,item,d,now);}
        if(!safe) return;
        for(int i=0;i<items.length;i++) {ActionSlot item=items[i];if(item==null||item.item==null||SellDecision.classifyNonCandidate(item)!=29) continue;recordAction((byte)2,(byte)0,i,item,29,now);}
    }
    /**
     * Requests details at most once per 5 s per item and never once its info is loaded; for
     * example, a request at t=0 blocks retries until t=5001.
     */
    private static void logInfoRequest(ActionSlot item,long now) {if(item==null||item.infoLoaded) return;if(now-item.infoRequestAt<=5000) return;item.infoRequestAt=now;infoCount++;if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=INFO_REQ typeUI="+item.type+" slot="+item.index+" "+describeItem(item));ActionSender.getInstance().requestInfo(item.type,item.index);}
    /**
     * Reallocates every ledger array whenever the bag size differs, which discards all pending
     * entries; the same size keeps them.
     */
    private static void resizeLedger(int size) {if(slotActions!=null&&slotActions.length==size) return;slotItems=new ActionSlot[size];slotTypes=new short[size];slotActions=new byte[size];slotSources=new byte[size];slotSentAt=new long[size];slotSeqs=new int[size];slotAckWarned=new boolean[size];lastClassTypes=new int[size];lastClassIds=new int[size];for(int i=0;i<size;i++){lastClassTypes[i]=-1;lastClassIds[i]=-1;}}
    private static void reconcileLedger(ActionSlot[] items,long now) {
        // A pending entry is freed when its slot no longer exists or holds a different object than
        // the one recorded. Otherwise an entry older than 10 s is reported once as an ack timeout
        // but stays pending.
        if(slotActions==null) return;for(int i=0;i<slotActions.length;i++){if(slotActions[i]==0) continue;if(i>=items.length||items[i]!=slotItems[i]){if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=LEDGER_SLOT_CHANGED slot="+i+" seq="+slotSeqs[i]+" action="+slotActions[i]);clearSlot(i);}else if(now-slotSentAt[i]>10000&&!slotAckWarned[i]){slotAckWarned[i]=true;if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=ACK_TIMEOUT slot="+i+" seq="+slotSeqs[i]+" action="+slotActions[i]+" elapsed="+(now-slotSentAt[i])+"ms");}}
    }
    private static boolean recordAction(byte action,byte source,int slot,ActionSlot item,int reason,long now) {
        // The item must still be the object in that slot and report the same index. A slot with a
        // request already pending is refused, so at most one request per slot is in flight.
        synchronized(lock){if(item==null||slotActions==null) return false;ActionSlot[] items;try{items=PlayerState.current().items;}catch(Throwable t){return false;}if(items==null||slot<0||slot>=items.length||slot>=slotActions.length) return false;
        if(items[slot]!=item||item.index!=slot){if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=SLOT_MISMATCH slot="+slot+" "+describeItem(item));return false;}if(slotActions[slot]!=0){if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=IN_FLIGHT slot="+slot+" seq="+slotSeqs[slot]+" "+describeItem(item));return false;}
        // The ledger entry, including a fresh sequence number, is written before the packet goes
        // out.
        int seq=++actionSeq;slotItems[slot]=item;slotTypes[slot]=item.item!=null?item.item.id:0;slotActions[slot]=action;slotSources[slot]=source;slotSentAt[slot]=now;slotSeqs[slot]=seq;slotAckWarned[slot]=false;item.lastActionTime=now;if(action==1)dropCount++;else sellCount++;
        if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event="+(action==1?"DROP_REQ":"SELL_REQ")+" slot="+slot+" seq="+seq+" src="+actionLabel(source)+" d="+SellDecision.reasonName(reason)+" "+describeItem(item));
        if(action==1) ActionSender.getInstance().sendDrop(slot);else ActionSender.getInstance().sendSell(slot,1);return true;}
    }
    private static boolean ackAction(byte type,int slot,ActionSlot item) {
        synchronized(lock) {
            // With no pending entry there is nothing to acknowledge, and the result is false.
            if(slotActions==null||slot<0||slot>=slotActions.length||slotActions[slot]==0) return false;boolean filterOwned=slotSources[slot]==0;
            // A null item matches any object in the slot; a different action type or object leaves
            // the entry pending.
            boolean matches=slotActions[slot]==type&&(item==null||slotItems[slot]==item);
            if(matches){if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=ACK_OK action="+(type==1?"DROP":"SELL")+" slot="+slot+" seq="+slotSeqs[slot]+" src="+actionLabel(slotSources[slot]));clearSlot(slot);}
            else if(DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=ACK_UNMATCHED action="+(type==1?"DROP":"SELL")+" slot="+slot+" seq="+slotSeqs[slot]+" giu_inflight=true ledger_action="+slotActions[slot]);
            return filterOwned;
        }
    }
    private static void clearSlot(int slot) {if(slotActions==null||slot<0||slot>=slotActions.length) return;slotItems[slot]=null;slotTypes[slot]=0;slotActions[slot]=0;slotSources[slot]=0;slotSentAt[slot]=0;slotSeqs[slot]=0;slotAckWarned[slot]=false;}
    /**
     * Work remains if any slot that is not pending still qualifies: for VIP only items with loaded
     * info rated 29, otherwise any filter category. Callers hold lock, since this resizes and
     * reconciles the ledger.
     */
    private static boolean canReturn(ActionSlot[] items,boolean vip,long now) {resizeLedger(items.length);reconcileLedger(items,now);for(int i=0;i<items.length;i++){ActionSlot item=items[i];if(item==null||item.item==null||slotActions!=null&&i<slotActions.length&&slotActions[i]!=0) continue;if(vip){if(item.infoLoaded&&SellDecision.classifyNonCandidate(item)==29) return true;}else if(SellDecision.isFilterCategory(SellDecision.classifyItem(item,now))) return true;}return false;}
    /**
     * Only filter-owned (source 0) entries count: a pending sell always blocks, and a pending drop
     * blocks only in VIP mode.
     */
    private static boolean hasBlockingInFlight(boolean vip) {if(slotActions==null) return false;for(int i=0;i<slotActions.length;i++){if(slotActions[i]==0||slotSources[i]!=0)continue;if(slotActions[i]==2)return true;if(vip&&slotActions[i]==1)return true;}return false;}
    /**
     * Resets the travel timers and the arrival log flag; returnPending is left for tickReturn to
     * clear.
     */
    private static void clearReturn(String reason) {if(returning&&DebugLog2.logLocdo) DebugLog2.logLocdoMessage("event=RETURN_CLEAR reason="+reason+" "+describeContext());returning=false;returnStart=0;safeStart=0;infoSent=false;}
    /**
     * Runs only while the player is dead, at most once per second.
     */
    private static void refreshIfIdle() {PlayerState p=PlayerState.current();if(p==null||p.hp>0)return;long now=System.currentTimeMillis();if(now-lastScan<1000L)return;lastScan=now;CombatBot.processZoneState(false);}
    /**
     * A repeat of the same code within 5 s is suppressed; a different code logs at once and
     * becomes the one to suppress.
     */
    private static void logSkip(int code) {if(!DebugLog2.logLocdo) return;long now=System.currentTimeMillis();if(code==lastSkipCode&&now-lastSkipTime<5000L) return;lastSkipCode=code;lastSkipTime=now;DebugLog2.logLocdoMessage("event=SKIP reason="+SellDecision.reasonName(code)+" "+describeContext());}
    /**
     * Logs a slot only when its code or item id differs from the last logged pair, so an unchanged
     * bag produces one line per slot.
     */
    private static void logClassify(int slot,ActionSlot item,int code) {if(!DebugLog2.logLocdo) return;if(lastClassTypes==null||slot<0||slot>=lastClassTypes.length)return;short id=item!=null&&item.item!=null?item.item.id:(short)-1;if(lastClassTypes[slot]==code&&lastClassIds[slot]==id)return;lastClassTypes[slot]=code;lastClassIds[slot]=id;DebugLog2.logLocdoMessage("event=CLASSIFY slot="+slot+" d="+SellDecision.reasonName(code)+" "+describeItem(item));}
    private static void logActionSkip(int slot,ActionSlot item,int code) {if(!DebugLog2.logLocdo) return;DebugLog2.logLocdoMessage("event=ACTION_SKIP slot="+slot+" reason="+SellDecision.reasonName(code)+" "+describeItem(item));}
    /**
     * Emits once every 5 s and zeroes every counter except errorCount, so most figures cover one
     * interval while errors accumulate.
     */
    private static void logSummary(long now) {if(!DebugLog2.logLocdo) return;if(now-lastSummaryTime<5000L) return;lastSummaryTime=now;DebugLog2.logLocdoMessage("event=SUMMARY scan="+scanCount+" info="+infoCount+" drop="+dropCount+" sell="+sellCount+" keep="+keepCount+" skip="+skipCount+" err="+errorCount+" "+describeContext());skipCount=keepCount=sellCount=dropCount=infoCount=scanCount=0;}
    private static String describeItem(ActionSlot item) {if(item==null)return"item=null";StringBuffer b=new StringBuffer();b.append("id=").append(item.item!=null?(int)item.item.id:-1);b.append(" type=").append(item.item!=null?(int)item.item.type:-1);b.append(" up=").append(item.upgradeLevel);b.append(" lock=").append(item.locked?1:0);b.append(" price=").append(item.price);b.append(" info=").append(item.infoLoaded?1:0);b.append(" keep=").append(item.keep?1:0);b.append(" ui=").append(item.index);return b.toString();}
    private static String describeOptions(ActionSlot item) {if(item==null||item.options==null||item.options.size()==0)return"opts=[]";StringBuffer b=new StringBuffer("opts=[");for(int i=0;i<item.options.size();i++){if(i>0)b.append(',');ItemOption o=(ItemOption)item.options.elementAt(i);if(o==null||o.definition==null)b.append('?');else b.append(o.definition.id).append('/').append(o.amount);}b.append(']');return b.toString();}
    /**
     * Any failure while building the context yields ctx_err instead of breaking the log call.
     */
    private static String describeContext() {try{StringBuffer b=new StringBuffer();b.append("map=").append(MapManager.mapId);b.append(" zone=").append(MapManager.zoneId);b.append(" auto=").append(currentHandlerName());b.append(" free=").append(GameClient.freeSlots());b.append(" nhatDa=").append(PlayerState.pickPotions?1:0);b.append(" nhatTbi=").append(PlayerState.pickEquipment?1:0);b.append(" daLoc=0..3");return b.toString();}catch(Throwable t){return"ctx_err";}}
    /**
     * Returns the bot's class name without its package.
     */
    private static String currentHandlerName() {CombatBot bot=GameClient.bot;if(bot==null)return"null";String n=bot.getClass().getName();int p=n.lastIndexOf('.');return p>=0?n.substring(p+1):n;}
    private static String actionLabel(byte action) {return action==1?"VPSK":"FILTER";}
}
