/*
 * Reports whether the message, lowercased, contains any entry of the banned-word list as a
 * substring. Entries are not lowercased, so only lowercase entries can match.
 */
package game.core;

public class ChatFilter {
    public static boolean containsBannedWord(String s) {
        // An empty list returns false without touching the message; a null message throws on
        // lowercasing once the list has entries.
        if (ImageLoader.bannedWords.size() > 0) {
            for(int i = 0; i < ImageLoader.bannedWords.size(); i++) {
                String banned = (String) ImageLoader.bannedWords.elementAt(i);
                // Kiểm tra chuỗi cấm trong tin nhắn
                if (s.toLowerCase().indexOf(banned) != -1) {
                    return true;
                }
            }
        }
        return false;
    }
}
