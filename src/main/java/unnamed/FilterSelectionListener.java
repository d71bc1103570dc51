package unnamed;

/**
 * Told by FilterPopup which genre and language were chosen for the container or clip id.
 */
public interface FilterSelectionListener {
    void onFilterApplied(String id, String genreId, String languageId);
}
