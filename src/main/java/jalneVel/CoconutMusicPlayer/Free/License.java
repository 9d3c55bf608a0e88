/*
 * An empty public class that declares no fields or methods.
 */
package jalneVel.CoconutMusicPlayer.Free;

public class License
{
}
