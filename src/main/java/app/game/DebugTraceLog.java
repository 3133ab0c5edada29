package app.game;

/**
 * Diagnostic-only logger for item-info request/ack pairs and relogin sessions. Every public logger
 * returns early when DebugLog2.logTask is false.
 */
public final class DebugTraceLog {

	// ===========================================================
	// Theo doi request/ack item info de chan doan; chi ghi log.
	// Hang doi giu toi da QUEUE_SIZE request chua co ack,
	// day thi bo request cu nhat.
	// ===========================================================
	private static int requestSeq=0;
	/**
	 * Time of the previous request per group. A value of 0 means there has been none yet, and it
	 * is logged as sinceGroupPrev=-1.
	 */
	private static long lastTlRequestTime=0,lastEquipRequestTime=0;
	/**
	 * The five parallel arrays below form one FIFO of unacknowledged requests. Entries
	 * 0..pendingCount-1 are live with the oldest at index 0, and the arrays must always be shifted
	 * together.
	 */
	private static final int QUEUE_SIZE=64;
	/**
	 * A pending request older than this many ms is logged as a timeout and removed.
	 */
	private static final long DRY_TIME=5000;
	private static final int[]
		seqs=new int[QUEUE_SIZE],
		typesUI=new int[QUEUE_SIZE],
		indexesUI=new int[QUEUE_SIZE];
	private static final String[] groups=new String[QUEUE_SIZE];
	private static final long[] requestTimes=new long[QUEUE_SIZE];
	private static int pendingCount=0;
	private static long lastTimeoutCheck=0;
	
	// ===========================================================
	// PHAN 2: Log request/ack item info
	// CHI DE CHAN DOAN — KHONG GOI REQUEST
	// ===========================================================
	/**
	 * Log khi gui request item info.
	 * @param group   "TL" hoac nhom equipment
	 * @param source  noi goi request
	 */
	public static synchronized void logRequest(String group,String source,int type,int index) {
		if(!DebugLog2.logTask)return;
		// This counts items that still lack options in game state, not entries in the queue, and
		// it is logged as pending.
		int pendingBefore="TL".equals(group)?countMissingTlOptions():countMissingEquipmentOptions();
		// Dem request cho cung typeUI+indexUI vao buffer
		int duplicate=countPending(type,index);
		boolean dupPending=duplicate>0;
		long now=System.currentTimeMillis();
		long last=("TL".equals(group)?lastTlRequestTime:lastEquipRequestTime);
		long sinceGroup=(last==0)?-1:(now-last);
		if("TL".equals(group))lastTlRequestTime=now;
		else lastEquipRequestTime=now;
		++requestSeq;
		// When the queue is full, the oldest entry is logged as dropped and removed so the new one
		// fits at the end. With 64 slots, the 65th unacked request evicts the first.
		if(pendingCount>=QUEUE_SIZE){
			DebugLog2.logTaskMessage("ITEMINFO_DROP seq="+seqs[0]+" group="+groups[0]
				+" typeUI="+typesUI[0]+" indexUI="+indexesUI[0]+" lyDo=tran_bo_dem_debug");
			removePending(0);
		}
		seqs[pendingCount]=requestSeq;
		groups[pendingCount]=group;
		typesUI[pendingCount]=type;
		indexesUI[pendingCount]=index;
		requestTimes[pendingCount]=now;
		pendingCount++;
		DebugLog2.logTaskMessage("ITEMINFO_REQ seq="+requestSeq
			+" group="+group+" source="+source
			+" typeUI="+type+" indexUI="+index
			+" pending="+pendingBefore
			+" duplicatePending="+dupPending
			+" sinceGroupPrev="+sinceGroup+"ms");
	}
	/** Log khi nhan ack item info. */
	public static synchronized void logAck(int type,int index,SyncVector options) {
		if(!DebugLog2.logTask)return;
		// So option nhan duoc (-1 neu khong co danh sach)
		int count=(options==null)?-1:options.size();
		long now=System.currentTimeMillis();
		// This is checked before removal. More than one waiting request for the same key means the
		// ack cannot be tied to a single request.
		boolean ambiguous=countPending(type,index)>1;
		// Tim request tu pending buffer
		int idx=findPending(type,index);
		int seq=-1; long latency=-1;
		if(idx>=0){
			seq=seqs[idx];
			latency=now-requestTimes[idx];
			removePending(idx);
		}
		DebugLog2.logTaskMessage("ITEMINFO_ACK seq="+seq
			+" typeUI="+type+" indexUI="+index
			+" options="+count
			+" matchedReq="+(idx>=0)
			+" ambiguous="+ambiguous
			+" latency="+latency+"ms"
			+" pendingAfter="+pendingCount);
	}
	/** Goi dinh ky de kiem tra timeout va canh bao. */
	public static void periodicCheck() {
		if(!DebugLog2.logTask)return;
		checkTimeouts();
	}
	private static synchronized void checkTimeouts() {
		long now=System.currentTimeMillis();
		// Runs at most once every 5 s, however often periodicCheck is called.
		if(now-lastTimeoutCheck<5000)return; // Chi check moi 5s
		lastTimeoutCheck=now;
		// Loc ra timeouts
		for(int i=pendingCount-1;i>=0;i--){
			if(now-requestTimes[i]>DRY_TIME){
				DebugLog2.logTaskMessage("ITEMINFO_TIMEOUT seq="+seqs[i]
					+" group="+groups[i]+" typeUI="+typesUI[i]
					+" indexUI="+indexesUI[i]+" age="+(now-requestTimes[i])+"ms");
				removePending(i);
			}
		}
		// Thống kê
		int thieuTL=countMissingTlOptions();
		int thieuEQ=countMissingEquipmentOptions();
		DebugLog2.logTaskMessage("ITEMINFO_SUMMARY"
			+" choAck="+pendingCount
			+" thieuOptionsTL="+thieuTL
			+" thieuOptionsEquipment="+thieuEQ
			+" panel="+(ActorList.panelOpen?String.valueOf(ActorList.panelValue):"dong"));
	}
	private static int countPending(int type,int index) {
		int count=0;
		for(int i=0;i<pendingCount;++i)
			if(typesUI[i]==type&&indexesUI[i]==index)
				++count;
		return count;
	}
	private static int findPending(int type,int index) {
		for(int i=0;i<pendingCount;++i)
			if(typesUI[i]==type&&indexesUI[i]==index)
				return i;
		return -1;
	}
	/**
	 * Shifts later entries left by one to keep FIFO order. The caller must pass 0 <= idx <
	 * pendingCount.
	 */
	private static void removePending(int idx) {
		for(int i=idx;i<pendingCount-1;++i){
			seqs[i]=seqs[i+1]; groups[i]=groups[i+1];
			typesUI[i]=typesUI[i+1]; indexesUI[i]=indexesUI[i+1];
			requestTimes[i]=requestTimes[i+1];
		}
		pendingCount--;
	}
	/** Dem so entry TL chua co options. */
	public static int countMissingTlOptions() {
		int cnt=0;
		// Any exception from game state is swallowed and the partial count is returned, so logging
		// does not disturb the caller.
		try{
			for(int i=0;i<GameClient.actionSlots.size();++i){
				ActionSlot a=(ActionSlot)GameClient.actionSlots.elementAt(i);
				if(a!=null&&a.getState()==-1)
					cnt++;
			}
		}catch(Throwable e){}
		return cnt;
	}
	/** Dem so equipment chua co options. */
	public static int countMissingEquipmentOptions() {
		int cnt=0;
		try{
			PlayerState l=PlayerState.current();
			// Counts 16 equipment slots plus 5 bonus slots whose item has options == null. Empty
			// slots are not counted.
			for(int i=0;i<16;++i)
				if(l.equipment[i]!=null&&l.equipment[i].options==null)
					cnt++;
			for(int i=0;i<5;++i)
				if(l.bonusSlots[i]!=null&&l.bonusSlots[i].options==null)
					cnt++;
		}catch(Throwable e){}
		return cnt;
	}
	
	// ===========================================================
	// PHAN 3: Diagnostic log cho relogin
	// CHI LOG — KHONG SUA FLOW
	// ===========================================================
	private static int sessionId=0;
	private static int reloginAttempt=0;
	private static boolean reloginActive=false;
	/**
	 * Log khi relogin: neu dang co session thi ghi dung lai,
	 * neu chua co thi mo session moi.
	 */
	public static synchronized void logReloginReuse(String reason) {
		if(!DebugLog2.logTask)return;
		if(reloginActive){
			DebugLog2.logTaskMessage("RELOGIN_SESSION_REUSE"
				+" session="+sessionId
				+" attempt="+reloginAttempt
				+" reason="+reason);
		}else{
			startSession(reason);
		}
	}
	/** Log khi cooldown restart (khong reset session). */
	public static synchronized void logCooldownRestart(int cooldownRemaining) {
		if(!DebugLog2.logTask)return;
		// An open session is kept, and one is opened only if none is active.
		if(!reloginActive){
			startSession("COOLDOWN_RESTART_KHONG_CO_SESSION_MO");
		}
		DebugLog2.logTaskMessage("RELOGIN_COOLDOWN_RESTART"
			+" session="+sessionId
			+" attempt="+reloginAttempt
			+" cooldown="+cooldownRemaining+"s");
	}
	/** Log khi dung lai thread relogin. */
	public static synchronized void logThreadReuse(){
		if(!DebugLog2.logTask)return;
		ensureSession();
		DebugLog2.logTaskMessage("RELOGIN_THREAD_REUSE session="+sessionId+" attempt="+reloginAttempt);
	}
	/**
	 * Log khi bat dau 1 attempt relogin.
	 * @param delaySec  delay truoc khi attempt (giay)
	 * @return attempt number, 0 neu log dang tat
	 */
	public static synchronized int logReloginAttempt(int delaySec) {
		if(!DebugLog2.logTask)return 0;
		ensureSession();
		// Attempts are numbered from 1 within a session, so the 0 returned when logging is off
		// never matches a real attempt.
		int attempt=++reloginAttempt;
		DebugLog2.logTaskMessage("RELOGIN_ATTEMPT"
			+" session="+sessionId
			+" attempt="+reloginAttempt
			+" delay="+delaySec+"s");
		return attempt;
	}
	/** Log khi chuyen vao backoff. */
	public static synchronized void logBackoff(int delaySec,boolean noServerText) {
		if(!DebugLog2.logTask)return;
		ensureSession();
		DebugLog2.logTaskMessage("RELOGIN_BACKOFF"
			+" session="+sessionId
			+" attempt="+reloginAttempt
			+" delay="+delaySec+"s"
			+" noServerText="+noServerText);
	}
	/** Log khi thoat khoi relogin (vao trong game hoac bo cuoc). */
	public static synchronized void logReloginExit(String reason) {
		if(!DebugLog2.logTask)return;
		ensureSession();
		DebugLog2.logTaskMessage("RELOGIN_EXIT"
			+" session="+sessionId
			+" attempt="+reloginAttempt
			+" reason="+reason);
		// Only these three reasons close the session. Any other reason leaves it open, so the next
		// attempt keeps the same session number.
		if("IN_GAME".equals(reason)||"ACCOUNT_REJECTED".equals(reason)||"USER_CANCEL".equals(reason))
			reloginActive=false;
	}
	private static void ensureSession(){
		// Events that arrive with no open session start one with a marker reason, so their
		// attempts are still grouped.
		if(!reloginActive)startSession("SUY_RA_TU_START");
	}
	private static void startSession(String reason){
		++sessionId;
		reloginAttempt=0;
		reloginActive=true;
		DebugLog2.logTaskMessage("RELOGIN_SESSION_START session="+sessionId+" reason="+reason);
	}
	// ===========================================================
	// PHAN 4: Log autoStart
	// CHI DE CHAN DOAN
	// ===========================================================
	/** Log khi autoStart() duoc goi. */
	public static void logAutoStart(Object nhiemVu) {
		if(!DebugLog2.logTask)return;
		// String.valueOf turns a null argument into "null" instead of throwing.
		String tenNhiemVu=String.valueOf(nhiemVu);
		DebugLog2.logTaskMessage("AUTO_START"
			+" mode="+tenNhiemVu
			+" fake_cao="+GameClient.fakeVerticalActual+"/"+GameClient.fakeVerticalMax
			+" fake_ngang="+GameClient.fakeHorizontalActual+"/"+GameClient.fakeHorizontalMax
			+" tele_quai="+GameClient.teleDelayMs+"ms");
	}
}
