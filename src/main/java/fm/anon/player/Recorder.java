/*
 * Declares an empty class with no fields or methods.
 */
package fm.anon.player;

public class Recorder
{
}
