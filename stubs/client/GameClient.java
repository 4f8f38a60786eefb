/*
 * Stand-in for the Gartavia game client, a host program that is not rebuilt here.
 * Packed by the build as the sample build's client.jar (and served as the launcher
 * installer too): it prints what it was started with and ends.
 */
public class GameClient {
    public static void main(String[] args) {
        System.out.println("Game client stand-in started with arguments " + java.util.Arrays.toString(args));
        System.out.println("launcherJar=" + System.getProperty("launcherJar"));
    }
}
