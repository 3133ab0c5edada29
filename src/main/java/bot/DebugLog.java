/*
 * Writes category-tagged debug lines to standard output and forwards each one to GameLogger. Every
 * category is switched on by a JVM system property read once when the class loads. The public log
 * methods check their switches and then go through the synchronized writeLog, which keeps the last
 * nickname and last write time for each category. The master switch mapLogOn gates every category
 * except locdo. A separate trace window lets one thread mark itself as traced for eight seconds.
 */
package bot;

// Ghi log ra console theo tung nhom (map/mob/item/buff/...), bat tat qua system property pb.log.*.
// Cac nhom tru locdo chi ghi khi cong tac chung pb.log.on dang bat.
public final class DebugLog {

    /**
     * Master switch: logCategory, logTask, logFashion, logLogin and the trace checks all return
     * early while it is false. These fields are public and not final, so code can flip them at run
     * time after the initial property read.
     */
    public static boolean mapLogOn=readBooleanProperty("pb.log.on", false);

    
    public static boolean mapLogEnabled=readBooleanProperty("pb.log.map", false); 
    public static boolean mobLogEnabled=readBooleanProperty("pb.log.mob", false);  
    public static boolean itemLogEnabled=readBooleanProperty("pb.log.item", false); 
    public static boolean buffLogEnabled=readBooleanProperty("pb.log.buff", false);  
    public static boolean taskLogEnabled=readBooleanProperty("pb.log.task1011", false); 
    public static boolean fashionLogEnabled=readBooleanProperty("pb.log.fashion", false);  
    public static boolean loginLogEnabled=readBooleanProperty("pb.log.login", false);  
    public static boolean locdoLogEnabled=readBooleanProperty("pb.log.locdo", false); 
    
   
 
    /**
     * Gives the index order used by every writeLog call: logMap passes 0, logMob 1, and so on up
     * to logLocdo at 7. A new category must be appended at the matching index. lastNicks and
     * lastWriteTimes take their length from this array.
     */
    private static final String[] categoryNames=new String[]{"map","mob","item","buff","task1011","fashion","login","locdo"};
    private static final boolean[] categoryEnabled=new boolean[]{true,true,true,true,true,true,true,true};

   
    public static String logPath="System.out";


    /**
     * Both arrays are indexed by category. lastNicks starts null, so the first write in each
     * category prints a nick header. In lastWriteTimes, 0 means no line yet, and writeLog turns
     * that into a gap of 0.
     */
    private static final String[] lastNicks=new String[categoryNames.length];
    private static final long[] lastWriteTimes=new long[categoryNames.length];


    /**
     * Trims the value and accepts "true" or "false" in any case, or "1" or "0". Any other text, a
     * missing key, or any Throwable from the lookup yields defaultValue. For example, " TRUE "
     * gives true and "yes" gives the default.
     */
    static boolean readBooleanProperty(String key,boolean defaultValue){
        try{
            java.lang.String value=System.getProperty(key);
            if(value==null){
                return defaultValue;
            }
            value=value.trim();
            if(value.equalsIgnoreCase("true")||value.equals("1")){
                return true;
            }
            if(value.equalsIgnoreCase("false")||value.equals("0")){
                return false;
            }
            return defaultValue;
        }catch(java.lang.Throwable ignore){
            return defaultValue;
        }
    }

    /**
     * logMap, logMob, logItem and logBuff only pass the master-switch test in logCategory. Their
     * own per-category fields are not read on this path.
     */
    public static void logMap(String message){
        logCategory(0,message);
    }

    public static void logMob(String message){
        logCategory(1,message);
    }

    public static void logItem(String message){
        logCategory(2,message);
    }

    public static void logBuff(String message){
        logCategory(3,message);
    }


    /**
     * Trace state is one shared slot, so a beginTrace from another thread replaces the owner, tag
     * and deadline. The fields are volatile but are written one by one, so a reader can briefly
     * see a mix of old and new values.
     */
    private static volatile Thread traceThread;
    private static volatile boolean traceActive;
    private static volatile long traceDeadline;
    private static volatile String traceTag="";

    // Bat theo doi tren luong hien tai trong 8 giay
    public static void beginTrace(String tag){
        if(!mapLogOn||!buffLogEnabled){
            return;
        }
        traceThread=java.lang.Thread.currentThread();
        traceActive=true;
        traceTag=(tag==null?"?":tag);
        traceDeadline=java.lang.System.currentTimeMillis()+8000L;
        logBuff(new java.lang.StringBuffer().append("[QTRACE] BEGIN ").append(traceTag).toString());
    }

    public static boolean isTracing(){
        // True only on the thread that called beginTrace, before endTrace and before the deadline.
        // Both switches are re-read, so turning either off ends tracing at once.
        return mapLogOn&&buffLogEnabled&&traceActive&&java.lang.Thread.currentThread()==traceThread&&java.lang.System.currentTimeMillis()<=traceDeadline;
    }

    public static void endTrace(){
        // Calls from other threads are ignored. The deadline is kept, so isTraceWindowOpen stays
        // true until it expires.
        if(java.lang.Thread.currentThread()==traceThread){
            traceActive=false;
        }
    }

    public static boolean isTraceWindowOpen(){
        // Unlike isTracing, this ignores the owning thread and traceActive, and answers for any
        // caller.
        return mapLogOn&&buffLogEnabled&&java.lang.System.currentTimeMillis()<=traceDeadline;
    }

    public static String getTraceTag(){
        return traceTag;
    }


    public static void logTask(String message){
        if(!mapLogOn||!taskLogEnabled){
            return;
        }
        writeLog(4,message);
    }

    public static void logFashion(String message){
        if(!mapLogOn||!fashionLogEnabled){
            return;
        }
        writeLog(5,message);
    }

    public static void logLogin(String message){
        if(!mapLogOn||!loginLogEnabled){
            return;
        }
        writeLog(6,message);
    }

    public static void logLocdo(String message){
        // Locdo checks only its own switch, so it logs even while mapLogOn is false.
        if(!locdoLogEnabled){
            return;
        }
        writeLog(7,message);
    }

    /**
     * Produces text such as "m12 k0 (340,220)" from the TileMap statics and the current player.
     * Any failure, such as no current player, returns the placeholder.
     */
    public static String describeCharacter(){
        try{
            Player me=Player.current();
            return new java.lang.StringBuffer().append("m").append(TileMap.currentMapId).append(" k").append(TileMap.spawnType).append(" (").append(me.x).append(",").append(me.y).append(")").toString();
        }catch(java.lang.Throwable t){
            return "m? k? (?,?)";
        }
    }

    /**
     * Counts monsters that are non-null, have hp above zero, and have a state other than 0 or 1.
     * An exception mid-loop is swallowed and the count reached so far is returned.
     */
    public static int countActiveItems(){
        int count=0;
        try{
            for(int i=0;i<GameCanvas.monsters.size();i++){
                Monster mob=(Monster)GameCanvas.monsters.elementAt(i);
                if(mob==null){
                    continue;
                }
                if(mob.hp<=0||mob.state==0||mob.state==1){
                    continue;
                }
                count++;
            }
        }catch(java.lang.Throwable t){
        }
        return count;
    }

    
    /**
     * Left time is durationSeconds minus the seconds elapsed since startSeconds. For example, a
     * 60-second effect started 20 s ago shows "con 40s", and an overrun effect shows a negative
     * number. Entries that are null or lack a template are skipped, and if none remain the
     * empty-list text is returned.
     */
    public static String describeEffects(Player character){
        try{
            if(character==null){
                return "(char null)";
            }
            if(character.effects.size()==0){
                return "(khong co hieu ung)";
            }
            java.lang.StringBuffer sb=new java.lang.StringBuffer();
            long nowSeconds=java.lang.System.currentTimeMillis()/1000L;
            for(int i=0;i<character.effects.size();i++){
                StatusEffect e=(StatusEffect)character.effects.elementAt(i);
                if(e==null||e.template==null){
                    continue;
                }
                if(sb.length()>0){
                    sb.append("; ");
                }
                long left=e.durationSeconds-(nowSeconds-e.startSeconds);
                sb.append("tpl=").append(e.template.firstValue).append(" loai=").append(e.template.secondValue).append(" con ").append(left).append("s");
            }
            if(sb.length()==0){
                return "(khong co hieu ung)";
            }
            return sb.toString();
        }catch(java.lang.Throwable t){
            return "(loi doc hieu ung)";
        }
    }

    public static void logClientStart(){
        logMap(new java.lang.StringBuffer().append("=== MO CLIENT (base) - thu muc log: ").append(logPath).append(" ===").toString());
    }

    public static void logP3Start(){
        if(!taskLogEnabled){
            return;
        }
        logTask(new java.lang.StringBuffer().append("=== MO CLIENT (base) - kenh P3-1 BAT - thu muc log: ").append(logPath).append(" ===").toString());
    }

    
    private static void logCategory(int categoryIndex,String message){
        if(!mapLogOn){
            return;
        }
        writeLog(categoryIndex,message);
    }

  
    /**
     * Synchronized because lastNicks and lastWriteTimes are shared by all callers. It prints a
     * nick header when needed, then "[cat] HH:mm:ss.SSS +ddddms | message", then sends the
     * category and message without the time to GameLogger. Every Throwable is swallowed, so
     * logging never throws into the caller.
     */
    private static synchronized void writeLog(int categoryIndex,String message){
        try{
            String nick=currentNickname();
            if(!nick.equals(lastNicks[categoryIndex])){
                lastNicks[categoryIndex]=nick;

                java.lang.System.out.println(new java.lang.StringBuffer().append("[").append(categoryNames[categoryIndex]).append("] --- NICK: ").append(nick).append(" ---").toString());
            }


            long now=java.lang.System.currentTimeMillis();
            // The gap is measured from the previous line of the same category: lines at 10,000 and
            // 10,250 ms print "+00250ms". Gaps longer than five digits print at full length, since
            // padNumber never truncates.
            long delta=(lastWriteTimes[categoryIndex]==0L?0L:now-lastWriteTimes[categoryIndex]);


            lastWriteTimes[categoryIndex]=now;
            String line=new java.lang.StringBuffer().append("[").append(categoryNames[categoryIndex]).append("] ").append(formatClock(now)).append(" +").append(padNumber(delta,5)).append("ms | ").append(message).toString();
 
            java.lang.System.out.println(line);

            GameLogger.log(new java.lang.StringBuffer().append("[").append(categoryNames[categoryIndex]).append("] ").append(message).toString());
        }catch(java.lang.Throwable t){
        }
    }

    /**
     * Keeps only ASCII letters and digits, so "Ab c_1" becomes "Abc1". A null or empty name, a
     * name with none of those characters, or any failure gives "x".
     */
    private static String currentNickname(){
        try{
            String nick=Player.current().nickname;
            if(nick==null||nick.length()<=0){
                return "x";
            }

            java.lang.StringBuffer sb=new java.lang.StringBuffer();
            for(int i=0;i<nick.length();i++){
                char ch=nick.charAt(i);
                if((ch>='a'&&ch<='z')||(ch>='A'&&ch<='Z')||(ch>='0'&&ch<='9')){
                    sb.append(ch);
                }
            }
            if(sb.length()>0){
                return sb.toString();
            }
            return "x";
        }catch(java.lang.Throwable t){
            return "x";
        }
    }

    // Gio trong ngay theo UTC+7, dang HH:mm:ss.SSS
    private static String formatClock(long nowMillis){
        // Shifts epoch millis by seven hours and keeps the remainder within one day. For example,
        // 0 ms gives 25,200,000, which prints as "07:00:00.000".
        long utc=(nowMillis+7L*3600L*1000L)%(24L*3600L*1000L);
        return new java.lang.StringBuffer().append(padNumber(utc/(3600L*1000L),2)).append(":").append(padNumber((utc/(60L*1000L))%60L,2)).append(":").append(padNumber((utc/1000L)%60L,2)).append(".").append(padNumber(utc%1000L,3)).toString();
    }

    private static String padNumber(long value,int width){
        java.lang.String text=java.lang.Long.toString(value);
        while(text.length()<width){
            text=new java.lang.StringBuffer().append("0").append(text).toString();
        }
        return text;
    }
}
