/*
 * Shows a list of clips as tiles, each with a title and either one or three Picasso-loaded
 * thumbnails. getView inflates the row layout only when no recycled view is offered, caches its
 * subviews in a CollectionItemHolder kept as the view's tag, and refills them for each position.
 * The showCascade flag picks between filling all three image slots and filling only the third slot
 * plus a lock badge. The tile's own cascade setting is copied from that flag only at inflate time,
 * so setShowCascade takes full effect only for rows created after it is called. replaceClips swaps
 * the contents in place and does not notify observers itself.
 */
package unnamed;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.widget.CascadedTile;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.util.List;

public class ClipTileAdapter extends BaseAdapter {

    private static final String TAG = ClipTileAdapter.class.getSimpleName();

    /**
     * Stored as passed, without a copy, so replaceClips also changes the caller's list and any
     * container list it came from.
     */
    private List<Clip> clips;

    private boolean showCascade = true;
    private Container container;
    /**
     * Stays null when the list-only constructor is used; it is passed to Picasso for every
     * thumbnail load.
     */
    private Context context;

    public ClipTileAdapter(List<Clip> clips) {
        this.clips = clips;
    }

    public ClipTileAdapter(Container container, Context context) {
        // Adopts the container's clip list by reference before recording the container and
        // context.
        this(container.getClip());
        this.container = container;
        this.context = context;
    }

    public void setShowCascade(boolean showCascade) {
        this.showCascade = showCascade;
    }

    @Override
    public int getCount() {
        return clips.size();
    }

    @Override
    public Object getItem(int position) {
        return clips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CollectionItemHolder holder;
        // A null convertView means nothing can be recycled, so the layout is inflated and its
        // subviews are looked up once and cached in the holder.
        if (convertView == null) {
            holder = new CollectionItemHolder();
            convertView = ObbenoPrime.getInstance().getLayoutInflater(null).inflate(R.layout.collection_item, parent, false);
            holder.tile = (CascadedTile) convertView.findViewById(R.id.collection_tile);
            // Applied only to freshly inflated tiles, so a recycled tile keeps the mode it was
            // built with even if showCascade has changed since.
            holder.tile.setShowCascade(showCascade);
            holder.title = (TextView) convertView.findViewById(R.id.collection_title);

            holder.lockBadge = (ImageView) convertView.findViewById(R.id.tile_badge_lock);

            convertView.setTag(holder);
        }

        // Read back for new and recycled views alike, since the new holder was just stored as the
        // tag.
        holder = (CollectionItemHolder) convertView.getTag();

        Clip clip = null;

        // Any failure in getItem, such as a position outside the list, leaves clip null, and the
        // row is returned with whatever content it already held.
        try {
            clip = (Clip) getItem(position);
        } catch (Exception e) {
        }

        // Set thumbs
        if (clip != null) {
            if (!showCascade) {
                //Set the single thumbs
                String existingUrl = null;
                // If building the URL hits a null clip field, null is handed to the loader, which
                // clears the view.
                try {
                    existingUrl = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 5, clip.getType(), clip.getTcid());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // If the URL build failed, existingUrl is still null at this point.
                Picasso.with(context).load(existingUrl).into(holder.tile.getImageView3());
                try {
                    // The lock badge is shown only when the current user is expired and the clip's
                    // paid field equals "true" in any letter case. Any exception here, such as a
                    // null paid field, leaves the badge as the recycled view last had it.
                    if (ObbenoPrime.getInstance().getCurrentUser().isExpired()) {
                        if (clip.getPaid().equalsIgnoreCase("true")) {
                            holder.lockBadge.setVisibility(View.VISIBLE);
                        } else {
                            holder.lockBadge.setVisibility(View.GONE);
                        }
                    } else {
                        holder.lockBadge.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            } else {
                // All three slots are built from identical arguments. A failed build leaves "" for
                // that slot, and the outer catch keeps a failed load from skipping the title
                // below.
                try {
                    String thumbURL1 = "";
                    try {
                        thumbURL1 = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 5, clip.getType(), clip.getTcid());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Picasso.with(context).load(thumbURL1).into(holder.tile.getImageView1());
                    String thumbURL2 = "";
                    try {
                        thumbURL2 = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 5, clip.getType(), clip.getTcid());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Picasso.with(context).load(thumbURL2).into(holder.tile.getImageView2());
                    String thumbURL3 = "";
                    try {
                        thumbURL3 = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 5, clip.getType(), clip.getTcid());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Picasso.with(context).load(thumbURL3).into(holder.tile.getImageView3());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set Title
            holder.title.setText(clip.getTitle());
        }

        return convertView;
    }

    /**
     * Clears and refills the existing list object rather than replacing the reference, so the list
     * shared with the caller changes too.
     */
    public void replaceClips(List<Clip> newClips) {
        clips.clear();
        clips.addAll(newClips);
    }

    class CollectionItemHolder {
        CascadedTile tile;
        TextView title;
        ImageView lockBadge;

        private CollectionItemHolder() {
        }
    }
}
