/*
 * Logs in and picks a character automatically, using one entry from a bundled account file. On the
 * first autoLoginWith call, loadConfigOnce reads the /acc.txt resource and a slot setting, then
 * takes the slot-th non-blank line as user, password and a 1-based server number. If the given
 * login screen is current and the server number fits the loaded server names, the login fields are
 * filled and a login action is dispatched once. autoSelectCharacter is blocked until that has
 * started, and then picks the first filled character slot once.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class AutoLogin {
   /**
    * Set at the start of loadAccount, so the file is parsed at most once per run, even when
    * parsing fails.
    */
   private static boolean loaded;
   private static boolean enabled;
   private static String account = "";
   private static String password = "";
   /**
    * 1-based position among the non-blank lines of the file; parseSlot never leaves it below 1.
    */
   private static int slot = 1;
   /**
    * 1-based server number from the file, or -1 when none was parsed.
    */
   private static int server = -1;
   /**
    * Set before the login attempt, so an attempt that throws is not retried.
    */
   private static boolean started;
   /**
    * Set once selection has run, or once it has found no characters; either way no further auto
    * selection happens.
    */
   private static boolean selected;

   public static void autoLoginWith(AccountConfig screen) {
      if(started)
         return;
      // Loading comes after the started check but before the screen checks, so the file is read on
      // the first call even when the screen is not current yet.
      loadConfigOnce();
      if(!enabled)
         return;
      if(screen == null || Game.currentScreen != screen)
         return;
      // Server names are needed to check the server number; until they exist the call returns and
      // can succeed on a later call.
      if(GameMidlet.itemNames == null || GameMidlet.itemNames.length == 0)
         return;
      // Server 5 with 3 names fails here and turns auto login off for the rest of the run, because
      // the file is not loaded again.
      if(!isServerValid(GameMidlet.itemNames.length)) {
         disableAutoLogin(new StringBuffer().append("server ").append(server).append(" ngoai dai 1..").append(GameMidlet.itemNames.length).toString());
         return;
      }
      started = true;
      try {
         // Converts the 1-based file value to a 0-based index, so server 1 becomes 0.
         AccountConfig.setServerIndex(server - 1);
         AccountConfig.account = account;
         AccountConfig.password = password;
         System.out.println(new StringBuffer().append("[ACC] auto login user=\"").append(account).append("\" server=").append(server)
               .append(" slot=").append(slot).toString());
         // The account, password and server index are set before this dispatch so that the screen
         // handles action 1003 with them in place.
         screen.dispatch(1003, null);
      } catch(Throwable t) {
         System.out.println(new StringBuffer().append("[ACC] loi khi auto login: ").append(t.getClass().getName()).toString());
      }
   }

   public static void autoSelectCharacter(CharConfig screen) {
      if(isBlocked())
         return;
      if(screen == null || Game.currentScreen != screen)
         return;
      if(screen.names == null)
         return;
      // An account with no characters gives -1; selection is then marked done so that the
      // character creation flow is left alone.
      int index = findFirstFilled(screen.names);
      if(index < 0) {
         selected = true;
         System.out.println("[ACC] account chua co nhan vat -> giu flow tao nhan vat");
         return;
      }
      selected = true;
      try {
         // The slot is set before action 1000 is dispatched, so the screen acts on the chosen
         // entry.
         screen.slot = index;
         System.out.println(new StringBuffer().append("[ACC] auto chon nhan vat slot=").append(index).append(" ten=\"")
               .append(screen.names[index]).append("\"").toString());
         screen.dispatch(1000, null);
      } catch(Throwable t) {
         System.out.println(new StringBuffer().append("[ACC] loi khi auto chon nhan vat: ").append(t.getClass().getName()).toString());
      }
   }

   /**
    * True when selection already ran, login never started, auto login is off, or ReconnectTask
    * reports a disconnect.
    */
   static boolean isBlocked() {
      return selected || !started || !enabled || ReconnectTask.isDisconnect;
   }

   /**
    * {null, "A"} gives 1; a null or all-null array gives -1.
    */
   static int findFirstFilled(String[] names) {
      if(names == null)
         return -1;
      for(int i = 0; i < names.length; i++)
         if(names[i] != null)
            return i;
      return -1;
   }

   static boolean isServerValid(int count) {
      return server >= 1 && server <= count;
   }

   /**
    * Missing, blank, non-numeric and below-1 values all become 1: " 3 " gives 3 and "0" gives 1.
    */
   static int parseSlot(String value) {
      if(value == null)
         return 1;
      String trimmed = value.trim();
      if(trimmed.length() == 0)
         return 1;
      try {
         int parsed = Integer.parseInt(trimmed);
         return parsed < 1 ? 1 : parsed;
      } catch(Exception e) {
         return 1;
      }
   }

   static String getLine(String content, int line) {
      if(content == null || line < 1)
         return null;
      int found = 0;
      int start = 0;
      int len = content.length();
      // The loop runs one step past the end so that a last line without a newline is still
      // handled.
      for(int i = 0; i <= len; i++)
         if(i >= len || content.charAt(i) == 10) {
            String current = content.substring(start, i).trim();
            start = i + 1;
            if(current.length() != 0 && ++found == line)
               return current;
         }
      return null;
   }

   /**
    * Needs exactly two commas and three non-empty trimmed fields: " u , p , 2 " gives
    * {"u","p","2"}, while "u,p" and "u,p,2,x" give null, so a password cannot contain a comma.
    */
   static String[] splitAccount(String line) {
      if(line == null)
         return null;
      int c1 = line.indexOf(44);
      if(c1 < 0)
         return null;
      int c2 = line.indexOf(44, c1 + 1);
      if(c2 < 0)
         return null;
      if(line.indexOf(44, c2 + 1) >= 0)
         return null;
      String user = line.substring(0, c1).trim();
      String pass = line.substring(c1 + 1, c2).trim();
      String serverStr = line.substring(c2 + 1).trim();
      if(user.length() == 0 || pass.length() == 0 || serverStr.length() == 0)
         return null;
      return new String[] {user, pass, serverStr};
   }

   /**
    * Only the lower bound is checked here; isServerValid checks the upper bound against the server
    * names later.
    */
   static int parseServer(String value) {
      if(value == null)
         return -1;
      try {
         int parsed = Integer.parseInt(value.trim());
         return parsed < 1 ? -1 : parsed;
      } catch(Exception e) {
         return -1;
      }
   }

   /**
    * Every field is reset first, so a failed parse leaves auto login off with no leftover
    * credentials. Returns whether a usable entry was found.
    */
   static boolean loadAccount(String content, String slotProperty) {
      loaded = true;
      enabled = false;
      account = "";
      password = "";
      server = -1;
      slot = parseSlot(slotProperty);
      if(content == null) {
         disableAutoLogin("khong doc duoc /acc.txt");
         return false;
      }
      // The BOM is removed so that it does not end up at the start of the first user name.
      String line = getLine(stripBom(content), slot);
      if(line == null) {
         disableAutoLogin(new StringBuffer().append("/acc.txt khong co dong ").append(slot).toString());
         return false;
      }
      String[] parts = splitAccount(line);
      if(parts == null) {
         disableAutoLogin(new StringBuffer().append("dong ").append(slot).append(" sai dinh dang (can user,pass,so_server)").toString());
         return false;
      }
      int parsedServer = parseServer(parts[2]);
      if(parsedServer < 0) {
         disableAutoLogin(new StringBuffer().append("dong ").append(slot).append(" co so server khong hop le").toString());
         return false;
      }
      account = parts[0];
      password = parts[1];
      server = parsedServer;
      enabled = true;
      return true;
   }

   private static void loadConfigOnce() {
      if(loaded)
         return;
      loadAccount(readAccFile(), readSlotProperty());
   }

   private static String readSlotProperty() {
      String fromAppProperty = readAppSlot();
      // A non-blank app property wins; otherwise the system property is used, and any failure
      // while reading it counts as unset.
      if(fromAppProperty != null && fromAppProperty.trim().length() > 0)
         return fromAppProperty;
      try {
         return System.getProperty("mer.slot");
      } catch(Throwable t) {
         return null;
      }
   }

   private static String readAppSlot() {
      try {
         return GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty("mer.slot");
      } catch(Throwable t) {
         return null;
      }
   }

   /**
    * Returns the whole resource decoded as UTF-8, or null when the resource is absent or reading
    * fails; the stream is closed on every path.
    */
   private static String readAccFile() {
      InputStream in = null;
      try {
         in = "".getClass().getResourceAsStream("/acc.txt");
         if(in == null)
            return null;
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int count;
         while((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
         return new String(out.toByteArray(), "UTF-8");
      } catch(Throwable t) {
         return null;
      } finally {
         try {
            if(in != null)
               in.close();
         } catch(Throwable ignored) {
         }
      }
   }

   private static String stripBom(String value) {
      if(value != null && value.length() > 0 && value.charAt(0) == '\ufeff')
         return value.substring(1);
      return value;
   }

   /**
    * Only clears enabled and logs a message; loaded stays set, so the file is not read again.
    */
   private static void disableAutoLogin(String detail) {
      enabled = false;
      System.out.println(new StringBuffer().append("[ACC] tat auto login: ").append(detail).append(" -> giu man dang nhap tay").toString());
   }
}
