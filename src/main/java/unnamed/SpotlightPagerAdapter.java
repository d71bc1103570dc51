/*
 * Serves a ViewPager with one cover page per clip of a Container, and each page shows a thumbnail,
 * a lock badge and a tap action. instantiateItem maps a pager position through wrapPosition to a
 * clip index, inflates the page, tags it with that clip and the container, and adds it to the
 * pager; destroyItem removes it. A tap reads the clip back from the page's tags and either plays
 * it through BillingManager or opens PlaylistActivity, depending on its type.
 */
package unnamed;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Category;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.util.List;

/**
 * Carousel pager over the container's clips, with two pages beyond the clip count when there are clips.
 */
public class SpotlightPagerAdapter extends PagerAdapter {

	Context context;
	Container container;
	private Category category;
	LayoutInflater inflater;
	private static final String TAG = SpotlightPagerAdapter.class
			.getSimpleName();
	private List<Clip> clips;

	public SpotlightPagerAdapter(Container container, Category category,
			Context context) {
		this.context = context;
		this.category = category;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.container = container;
		this.clips = container.getClip();
	}

	@Override
	public int getCount() {
		// Three clips give five pages; an empty list gives none, so instantiateItem is never asked
		// for a page.
		return clips.isEmpty() ? 0 : clips.size() + 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated page itself, so page object and view are the same;
		// the cast needs the spot_light_view root to be a RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		int pos = wrapPosition(position);
		int clipindex;
		View itemView;
		itemView = inflater.inflate(R.layout.spot_light_view, container, false);

		ImageView coverView = (ImageView) itemView
				.findViewById(R.id.tile_image);
		ImageView lockBadge = (ImageView) itemView
				.findViewById(R.id.tile_badge_lock);

		// With clips A, B, C: position 0 gives pos 0 and shows C; positions 1 and 2 show A and B;
		// position 3 wraps to 0 and shows C; position 4 wraps to 1 and shows A.
		if (pos == 0)
			clipindex = clips.size() - 1;
		else if (pos == getCount())
			clipindex = 0;
		else
			clipindex = pos - 1;

		String thumbnailUrl = ObbenoPrime.getInstance().buildThumbnailUrl(
				clips.get(clipindex).getId(),
				clips.get(clipindex).getTver(),
				4,
				clips.get(clipindex).getType(),
				clips.get(clipindex).getTcid());

		try {
			Picasso.with(context).load( thumbnailUrl ).into( coverView );
		} catch (Exception e) {
			DebugLog.logWarningTag(TAG, TAG + ": " + e.getMessage());
		}
		itemView.setTag(R.id.clip_tag, clips.get(clipindex));
		itemView.setTag(R.id.clip_recommendations, this.container);
		// With this id on the page, findViewById in the click handler returns the page itself, so
		// its tags are read back.
		itemView.setId(R.id.cover_thumb_id);
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The offline path casts the context to HomeActivity.
				if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
					((HomeActivity) context).showInternetOffDialog();
				} else {
					View clipscover = view;
					Clip clip = (Clip) clipscover.findViewById(
							R.id.cover_thumb_id).getTag(R.id.clip_tag);
					if( "clip".equals(clip.getType()) ){
					// Passes the clip's 1-based index in the list.
					ObbenoPrime.getInstance().setScreenSize(1,
							getClips().indexOf(clip) + 1);
					Container clips = (Container) clipscover.findViewById(
							R.id.cover_thumb_id).getTag(
							R.id.clip_recommendations);
					BillingManager.getInstance().playClipWithoutCallback(context,
							clip, false, clips, TrackingConstants.HOMEPAGE);
					} else if ( "playlist".equals(clip.getType()) ) {

								Intent intent = new Intent(context, PlaylistActivity.class);
								intent.putExtra("clip", clip);
								intent.putExtra("isEpisodic", true);
								// A title of "Top Picks" gives the page id "toppicks".
								String pageId = category.getTitle().toLowerCase();
								if (pageId != null) {
									pageId = pageId.replace(" ", "");
								} else {
									pageId = "";
								}
								intent.putExtra(
										"pageid",
										pageId);
								context.startActivity(intent);

					}

				}
			}
		});

		try {
			if (ObbenoPrime.getInstance().getCurrentUser().isExpired()) {
				if (clips.get(clipindex).getPaid().equalsIgnoreCase("true")) {
					lockBadge.setVisibility(View.VISIBLE);
				} else {
					lockBadge.setVisibility(View.GONE);
				}
			} else {
				lockBadge.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((RelativeLayout) object);
	}

	public List<Clip> getClips() {
		return clips;
	}

	public int wrapPosition(int position) {
		// Positions at or past the clip count wrap modulo the count; smaller ones pass through
		// unchanged.
		return position >= clips.size() ? position % clips.size() : position;
	}
	
}
