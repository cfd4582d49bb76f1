/*
 * Holds shared static radio status: text lists, two counters, the current DJ and song, and a
 * splash image address.
 */
package fm.anon.player;

public class RadioState
{
	static String[] answers;	
	static String[] djchat;	
	static String[] radiochan;
	static String[] records;	
	static String[] news;	
	static int rate,butthurt;
	static String skype;
	static String currentDj;
	static String currentSong;
	static String splashURL;
}
