/*
 * Reports whether chat text contains any word from the shared blocked-word list in
 * DefaultRegistrations.
 */
package app.game;

public class ChatFilter {
    public ChatFilter() {
    }

    public static boolean containsBlockedWord(String text) {
        if (DefaultRegistrations.blockedWords.size() > 0) {
            for(int i = 0; i < DefaultRegistrations.blockedWords.size(); ++i) {
                String word = (String)DefaultRegistrations.blockedWords.elementAt(i);
                // The text is lowercased and searched by substring, so a listed word also matches
                // inside a longer word.
                if (text.toLowerCase().indexOf(word) != -1) {
                    return true;
                }
            }
        }

        return false;
    }
}
