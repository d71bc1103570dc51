/*
 * Keeps the string keys of the three content kinds and their display labels; movies is the default
 * kind.
 */
package unnamed;

public class ContentType {
	public static String MOVIES = "movies";
	public static String TV_SHOWS = "tvshows";
	public static String SONGS = "songs";

	public static String MOVIES_LABEL = "Movies";
	public static String TV_SHOWS_LABEL = "TV Shows";
	public static String SONGS_LABEL = "Songs";

	/**
	 * Takes the value MOVIES has when the class loads; reassigning MOVIES later leaves it
	 * unchanged.
	 */
	public static String DEFAULT_TYPE = MOVIES;
	
}
