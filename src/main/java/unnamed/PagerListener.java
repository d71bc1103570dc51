package unnamed;

/**
 * A screen shown in (or stacked above) the home pager. startIdleCountDown reloads the screen's content;
 * a negative position in onPageSelected2 closes a stacked screen.
 */
public interface PagerListener {
    void startIdleCountDown();

    void onPageSelected2(int position);

    void resetConfiguration();
}
