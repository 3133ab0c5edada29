package app.auto;

/**
 * Kiểm tra tin nhắn có chứa từ nào trong danh sách chặn không.
 */
public class ChatFilter {

	public static boolean containsBlockedWord(String text) {
		if (ImageDecoder.blockedWords.size() > 0) {
			for (int i = 0; i < ImageDecoder.blockedWords.size(); i++) {
				String word = (String) ImageDecoder.blockedWords.elementAt(i);
				// Only the text is lowercased, not the word, so blocked words must be stored in
				// lowercase to match; a null text throws here.
				if (text.toLowerCase().indexOf(word) != -1) {
					return true;
				}
			}
		}
		return false;
	}
}
