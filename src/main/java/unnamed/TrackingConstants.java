/*
 * Holds the lowercase string values used as tracking event names, page ids, sources, player states
 * and network labels. Every field is a public static non-final String, so any value can be
 * reassigned at run time. PushHandler passes PLAYER, NOTIF_PAGE and NOTIF from here.
 */
package unnamed;

public class TrackingConstants {
	public static String APP_STOPPED = "appstopped";
	public static String PLAY_STOPPED = "playstopped";
	public static String PAGE_VIEWED = "pageviewed";
	public static String SEARCHED = "searched";
	public static String SAVED = "saved";
	public static String DELETED = "deleted";
	public static String LOGIN_FAILED = "loginfailed";
	public static String NEW_SESSION = "newsession";
	public static String EXITED = "exited";
	public static String HEARTBEAT = "heartbeat";
	public static String KILLED = "killed";
	public static String STREAM = "stream";
	public static String DOWNLOAD = "download";
	public static String PLAY = "play";
	/**
	 * Holds the same value as DEFAULT_ALT, so the two cannot be told apart once sent.
	 */
	public static String DEFAULT="default" ;

	public static String SIGNUP = "signup";
	public static String SIGNIN = "signin";
	public static String EMAIL = "email";
	public static String GOOGLE = "google";
	public static String FACEBOOK = "facebook";
	public static String HOMEPAGE = "homepage";
	/**
	 * MOVIES, TV_SHOWS and SONGS repeat the ContentType values of the same names, so a content
	 * type key equals the matching page id.
	 */
	public static String MOVIES = "movies";
	public static String TV_SHOWS = "tvshows";
	public static String SONGS = "songs";
	public static String COLLECTIONS = "collections";
	public static String LIST_PAGE = "listpage";
	public static String SETTINGS = "settings";
	public static String TUTORIAL = "tutorial";
	public static String RECENT_VIDEOS = "recentvideos";
	public static String SUBSCRIPTION = "subscription";
	public static String BILLING_PAGE = "billingpage";
	public static String CARRIER = "carrier";
	public static String VIDEO_INFO = "videoinfo";
	public static String MENU = "menu";
	public static String SPLASH = "splash";
	public static String MY_PROFILE = "myprofile";
	public static String SAVED_MOVIES = "savedmovies";
	public static String SAVED_TV_SHOWS = "savedtvshows";
	public static String SAVED_SONGS = "savedsongs";
	public static String FULL_PLAYER = "fullplayer";
	public static String ABOUT = "about";
	public static String CONTACT_US = "contactus";
	public static String RATE_US = "rateus";
	/**
	 * PushHandler passes PLAYER as the source when it starts a download, and NOTIF_PAGE when it
	 * hands a clip to BillingManager for playback.
	 */
	public static String PLAYER = "player";
	public static String NOTIF_PAGE = "notifpage";
	public static String LOGIN = "login";
	public static String PROMO_CODE = "promocode";
	public static String GOOGLE_BILLING = "googlebilling";
	public static String QUALITY_POPUP = "qualitypopup";
	public static String SEARCH="search";
	public static String SEARCH_RESULTS="searchresults";
	public static String WATCHLIST="watchlist";

	/**
	 * Every value here is a lowercase word except CLEAR_HISTORY, whose value keeps an underscore.
	 */
	public static String INVITE_FRIENDS="invitefriends";
	public static String FACEBOOK_MESSENGER="facebookmessenger";
	public static String WHATSAPP="whatsapp";
	public static String SMS="sms";
	public static String CLIPBOARD="clipboard";
	public static String INVITE_FRIENDS_STATUS="invitefriendsstatus";
	public static String DISMISS_RATE_US = "dismissrateus";
	public static String SUBMIT_RATING = "submitrating";
	public static String SKIP_RATE_US = "skiprateus";
	public static String CLEAR_HISTORY = "clear_history";
	public static String DEFAULT_ALT="default";
	public static String BACK_PRESS="backpress";
	public static String CLOSE_BUTTON="closebutton";
	/**
	 * Equal to SEARCHED and SEARCH_EVENT, so all three report the same name.
	 */
	public static String SEARCHED_ALT="searched";
	public static  String TYPED_IN= "typedin";
	public static  String AUTO_CORRECT= "autocorrect";
	public static  String AUTO_COMPLETE= "autocomplete";
	public static  String AUTO_POPULATE= "autopopulate";
	public static  String CONTENT_TAG= "contenttag";
	/**
	 * PushHandler puts NOTIF on local playback of a downloaded clip as its page id.
	 */
	public static String NOTIF="notif";
	public static String SHARE="share";
	public static String TRAIN="train";
	public static String RECOMMEND="recomm";
	public static String AUTO="auto";
	public static String GIFT="gift";
	public static String MORE="more";
	public static String RELATED="related";
	public static String SCROLL="scroll";
	/**
	 * MENU_ALT and WATCHLIST_ALT repeat MENU and WATCHLIST, and WATCHLIST_LIST repeats WATCHLIST
	 * once more.
	 */
	public static String MENU_ALT = "menu";
	public static String SUBMIT = "submit";
	public static String RECENT = "recent";
	public static String WATCHLIST_ALT = "watchlist";
	public static String RICH_NOTIF = "richnotif ";
	public static String INTER_NOTIF = "internotif";
	public static String IN_APP_NOTIF = "inappnotif";

	public static String SEARCH_EVENT ="searched";

	/**
	 * Player state values, followed by network labels for 2G, 3G, 4G, Wi-Fi, unknown and offline.
	 */
	public static String POLLING = "polling";
	public static String LOADING ="loading";
	public static String PLAYING  = "playing";
	public static String BUFFERING = "buffering";
	public static String CLIP_ENDED = "clipended";
	public static String ABORT = "abort";
	public static String NET_2G = "2g";
	public static String NET_3G = "3g";
	public static String NET_4G = "4g";
	public static String WIFI = "wifi";
	public static String UNKNOWN = "unknown";
	public static String OFFLINE = "offline";

	/**
	 * ADD_TO_WATCHLIST keeps underscores in its value, while WATCHLIST_LIST is the plain
	 * "watchlist" also held by WATCHLIST.
	 */
	public static String ADD_TO_WATCHLIST = "add_to_watchlist";
	public static String WATCHLIST_LIST = "watchlist";

	/**
	 * Page ids of the pages that report downloads, recommendations and the video page.
	 */
	public static String PAGE_DOWNLOADS = "downloads";
	public static String PAGE_VIEW = "pageview";
	public static String VIDEO_PAGE = "videopage";
	public static String RECOMMENDED = "recommended";
}
