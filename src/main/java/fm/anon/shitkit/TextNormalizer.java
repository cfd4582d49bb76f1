package fm.anon.shitkit;

/**
 * Makes a tag speakable for text to speech.
 */
public class TextNormalizer {

	public static String normalize(String text) {
		return text.replaceAll("(https?://|www\\.)\\S*", " ")
				.replaceAll("[<>\\[\\]{}*_#~|^`=\\\\/]", " ")
				.replaceAll("[\\s\\-–—]+", " ")
				.trim();
	}
}
