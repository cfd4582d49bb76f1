/*
 * Holds a fixed, circular list of 34 stream mount ids with their display names, plus one shared
 * static cursor. next and previous move the cursor with wraparound and return the id it lands on.
 */
package fm.anon.player;

/**
 * The mounts that PlaybackService steps through, in the order onLoadChildren lists them.
 */
public class MountList {

    static String[] ids = new String[34];
    static String[] names = new String[34];
    static int index = 0;

    static {
        String[] fixed = {"radio", "Основной поток", "radio-low", "Низкое качество", "radio.aac", "Бомжвей поток",
                "timeback-10min", "Смещение на 10 минут", "timeback-10min-low", "Смещение на 10 минут, низкое качество",
                "timeback.10min.aac", "Смещение на 10 минут, бомжвей поток", "timeback", "Смещение на 12 часов",
                "timeback-low", "Смещение на 12 часов, низкое качество", "timeback.aac", "Смещение на 12 часов, бомжвей поток"};
        // Nine pairs from fixed fill slots 0 to 8; fixed alternates ids and names, so pair i sits
        // at 2i and 2i+1.
        for (int i = 0; i < 9; i++) {
            ids[i] = fixed[2 * i];
            names[i] = fixed[2 * i + 1];
        }
        // Hourly offsets take slots 9 to 31: i = 1 gives ids[9] = timeback-1, and i = 23 gives
        // ids[31] = timeback-23.
        for (int i = 1; i <= 23; i++) {
            ids[8 + i] = "timeback-" + i;
            names[8 + i] = "Эфир -" + i + " часов";
        }
        ids[32] = "meditation.mp3";
        names[32] = "Часы";
        ids[33] = "meditation.aac";
        names[33] = "Часы бомжвей";
    }

    public static String current() {
        return ids[index];
    }

    public static String currentName() {
        return names[index];
    }

    public static String next() {
        index = (index + 1) % ids.length;
        return current();
    }

    public static String previous() {
        // Adding ids.length before the modulo keeps the result non-negative: from index 0 it gives
        // 33, the last mount.
        index = (index + ids.length - 1) % ids.length;
        return current();
    }
}
