/*
 * Declares static native entry points whose work is done in the native library loaded by the
 * static initializer; their behaviour is not visible from the Java side.
 */
package fm.anon.player;

public class Decoder
{
	static
	{
		// Runs once, when the class is first initialized; if the library cannot be loaded the call
		// throws and no method here can be used.
		System.loadLibrary("radio");
	}
	public static native int fillBuffer(short[] buffer,int poOffset);
	public static native int initMount(String filename);
	public static native int getFileOffset();
	public static native void setFileOffset(int newOne);
	public static native int getFileSize();
	public static native void getLights(int[] data,int fromPoint,int pointsCount);
	public static native void initLights(int[] rmsl,int fromPoint,int samplesPerPoint);
	public static native int initFile(String file);
	public static native void setVolume(int volume);
	public static native void setOutPath(String newPath);
	public static native int feedbackSend(String fname);
	public static native String getTag();
	public static native int isNewTag();
	public static native int isOut();
}
