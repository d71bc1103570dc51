package unnamed;

/**
 * Page ids, origins and triggers of the screen views that CollectionsActivity and EarningActivity
 * report through AnalyticsTracker.reportPageView.
 */
public class AnalyticsConstants {
	public static String CATEGORY_COLLECTIONS = TrackingConstants.COLLECTIONS;
	public static String CATEGORY_EARNINGS = "earnings";
	public static String ACTION_EARNINGS_VIEW = "earningsview";
	public static String LABEL_SCREEN_VIEW = "screenview";
}
