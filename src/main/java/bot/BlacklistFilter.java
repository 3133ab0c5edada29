/*
 * Reports whether the lowercased text contains any entry of ImageStore.blockedWords as a
 * substring; an empty list always gives false.
 */
package bot;

/**
 * Checks text against the blocked-word list.
 */
public class BlacklistFilter {
    public static boolean containsBlockedWord(String text) {
    	if (ImageStore.blockedWords.size() > 0) {
    		for (int i = 0; i < ImageStore.blockedWords.size(); i++) {
    			String word = (String) ImageStore.blockedWords.elementAt(i);
    			// Only the text is lowercased, so an entry is matched exactly as it is stored.
    			if (text.toLowerCase().indexOf(word) != -1)
    				return true;
    		}
    	}

    	return false;
    }
}
