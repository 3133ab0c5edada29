/*
 * Checks a message against PacketHandler.bannedWords by lowercasing the message and looking for
 * each stored word as a substring; the first hit returns true, and an empty list returns false.
 */
package unnamed;

public class ChatFilter {
    public static boolean containsBannedWord(String message) {
        if (PacketHandler.bannedWords.size() > 0) {
            for (int i = 0; i < PacketHandler.bannedWords.size(); i++) {
                String word = (String) PacketHandler.bannedWords.elementAt(i);
                if (message.toLowerCase().indexOf(word) != -1) {
                    return true;
                }
            }
        }
        return false;
    }
}
