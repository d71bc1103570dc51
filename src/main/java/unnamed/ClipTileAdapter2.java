/*
 * Binds a list of Clip objects to small tiles in an AdapterView and keeps each tile's download
 * button in step with the shared DownloadManager. getView fills a recycled tile through
 * TileViewHolder. It sets the thumbnail, lock badge, rating label, decoded title and favorite
 * state, and picks the download icon from the manager's status. Tile buttons route to onClick,
 * which reads the Clip from the view's tags to save a favorite, start or pause a download through
 * BillingManager's callback, or pass the clip to the selection listener. Download callbacks find
 * the tile through findTileView and the TileViewProvider, and share ObbenoPrime's timestamps map.
 */
package unnamed;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SignUpActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Random;

public class ClipTileAdapter2 extends BaseAdapter implements DownloadListener, View.OnClickListener {

    private static final String  TAG = ClipTileAdapter3.class.getSimpleName();
    /**
     * Receives the clip when the info button is tapped; when null, info taps do nothing.
     */
    private RecommendationFragment.ClipSelectionListener        clickListener;
    /**
     * Maps a list index to its on-screen tile; until setViewProvider is called, findTileView
     * returns null and the download callbacks leave every tile untouched.
     */
    private TileViewProvider                viewProvider;
    private AnimationDrawable               downloadAnimation;
    /**
     * The constructors register this adapter as a listener of the manager, and getView and onClick
     * query and drive it for each clip.
     */
    private DownloadManager downloadManager = DownloadManager.getInstance();
    
    /**
     * getViewAt receives the clip's index in clips, which equals its adapter position because
     * resolveIndex returns its input.
     */
    public interface                        TileViewProvider
    {
        View                    getViewAt( int position );
    }
    private List<Clip>        clips;
    private Context           context;

    private String[]          ratingLabels = { "3.4k", " 1.2k", "6.1k", "1.7k" };
    private int randomIndex;
    /**
     * Created on the thread that builds the adapter, so runnables posted from the billing callback
     * run on that thread's looper.
     */
    Handler handler = new Handler();
    /**
     * Set by every onClick from the tapped view's tags and read again when the billing callback
     * runs, so it holds the most recently tapped clip.
     */
    Clip selectedClip = null;
    private Resources resources = ObbenoPrime.getInstance().getResources();

    /**
     * Caches a tile's child views so a recycled tile skips findViewById; it is stored as the
     * tile's unkeyed tag.
     */
    class TileViewHolder
    {
        ImageView  thumbnail;
        ImageView  freeHighlight;
        ImageView  lockBadge;
        TextView   titleView;
        TextView   ratingView;
        ImageView  infoButton;
        ImageView  downloadButton;
        ImageView  favoriteButton;

        private TileViewHolder()
        {
        }
    }

    /**
     * The other constructors chain here, so every instance registers itself with the
     * DownloadManager.
     */
    public ClipTileAdapter2()
    {
        super();
        downloadManager.addListener( this );
    }

    public ClipTileAdapter2( Container clips, Context context )
    {
        this();
        this.context = context;
        clickListener = null;
    }

    public ClipTileAdapter2( List<Clip> clips, Context context, RecommendationFragment.ClipSelectionListener clipSelectionListener )
    {
        this();
        this.clips = clips;
        this.context = context;
        clickListener = clipSelectionListener;
    }

    @Override
    public int getCount()
    {
        return clips.size();
    }

    @Override
    public Object getItem( int position )
    {
        return getClipAt( position );
    }

    public Clip getClipAt( int position )
    {
        int clipIndex = resolveIndex( position );
        Clip clip = clips.get( clipIndex );
        return clip;
    }

    @Override
    public long getItemId( int position )
    {
        return 0;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        randomIndex = pickRandomIndex( 0, ratingLabels.length );

        TileViewHolder holder;
        // A null convertView means no tile can be recycled, so one is inflated and given a holder;
        // otherwise the earlier holder is reused and each field below must be reset.
        if ( convertView == null )
        {
            holder = new TileViewHolder();

            // With attachToRoot false the parent's layout params apply, while the AdapterView
            // attaches the tile itself.
            convertView = ObbenoPrime.getInstance().getLayoutInflater( ( Context )null ).inflate( R.layout.small_tile_view, parent, false );

            holder.ratingView = ( TextView )convertView.findViewById( R.id.rating );
            holder.thumbnail = ( ImageView )convertView.findViewById( R.id.tile_image );
            holder.freeHighlight = ( ImageView )convertView.findViewById( R.id.tile_free_highlight );
            holder.titleView = ( TextView )convertView.findViewById( R.id.tile_thumb_title );
            holder.downloadButton = ( ImageView )convertView.findViewById( R.id.tile_download_button );
            holder.lockBadge =( ImageView)convertView.findViewById( R.id.tile_badge_lock  );
            holder.infoButton =( ImageView)convertView.findViewById( R.id.tile_info  );
            holder.infoButton.setVisibility( View.VISIBLE );
            holder.favoriteButton =( ImageView)convertView.findViewById( R.id.tile_favorites  );

            convertView.setTag( holder );
        }
        else
        {
            holder = ( TileViewHolder )convertView.getTag();
        }

        // Indexes clips by position directly, which matches getClipAt because resolveIndex returns
        // its input.
        Clip clip = clips.get( position );
        try
        {
            ObbenoPrime obbenoPrime = ( ObbenoPrime )parent.getContext().getApplicationContext();
            String thumbnailUrl     = obbenoPrime.buildThumbnailUrl( clip.getId(), clip.getTver(), 3, clip.getType(),clip.getTcid() );

            // Picasso binds the request to the ImageView, so a load into a recycled thumbnail
            // replaces its earlier request; a failure while building the URL is printed and leaves
            // the image as it was.
            Picasso.with( context ).load( thumbnailUrl ).into( holder.thumbnail );
        }
        catch ( Exception e )
        {
        	e.printStackTrace();
        }
        
        try{

            // The badge shows only for an expired user on a clip whose paid flag equals "true"
            // ignoring case; an exception leaves the badge as the recycled tile had it.
            if( ObbenoPrime.getInstance().getCurrentUser().isExpired() ) {

                if(  clip.getPaid().equalsIgnoreCase( "true" ) ) {
                    holder.lockBadge.setVisibility( View.VISIBLE );

                }else {
                    holder.lockBadge.setVisibility( View.GONE );
                }
            }else{
                holder.lockBadge.setVisibility( View.GONE);
            }
        }catch (Exception ignored){}

        // The rating label is derived from the clip id.
        int ratingIndex = 0;
        try {
            // For id "10", 10 % 4 = 2 selects "6.1k"; an id that is not a number leaves the index
            // at 0 and shows "3.4k".
            ratingIndex = ( int )( Long.parseLong( clip.getId() ) % ratingLabels.length );
        }
        catch ( Exception ignored )
        {
        }
        holder.ratingView.setText( ratingLabels[ ratingIndex ] );

        try
        {
            // Titles arrive URL-encoded: "My%20Clip+One" decodes to "My Clip One".
            holder.titleView.setText( URLDecoder.decode( clip.getTitle(), "UTF-8" ) );
        }
        catch ( UnsupportedEncodingException e )
        {
            holder.titleView.setText( clip.getTitle() );
        }
        
        // Keyed tags let code that holds only the tile recover its clip and the whole list without
        // the holder.
        convertView.setTag( R.id.clip_tag, clip );
        convertView.setTag( R.id.clip_recommendations, clips );
        
        // The download and info buttons carry the clip as their unkeyed tag, which onClick falls
        // back to when the clip_tag key is empty.
        holder.downloadButton.setTag( clip );
        holder.infoButton.setTag( clip );
        holder.infoButton.setOnClickListener( this );
        
      // Reset to off on every bind so a recycled tile drops the previous clip's state; the Boolean
      // under the fav_off key records whether this clip is already saved.
      holder.favoriteButton.setBackgroundResource(R.drawable.fav_off);
      holder.favoriteButton.setTag(R.drawable.fav_off, false);
      holder.favoriteButton.setTag( R.id.clip_tag, clip );
      holder.favoriteButton.setOnClickListener( this );
      
      if(((ObbenoPrime) context.getApplicationContext()).getImageCache().isClipPresent(clip.getId()))
      {
      	holder.favoriteButton.setBackgroundResource(R.drawable.fav_on);
      	holder.favoriteButton.setTag(R.drawable.fav_off , true);
      }
      
        holder.downloadButton.setOnClickListener( this );
        downloadManager.getDownloadProgress( clip );
        // DOWNLOADING, SUCCESSFUL and QUEUED each get their own icon, any other status shows the
        // failed icon, and a clip the manager reports no status for shows the plain download
        // selector.
        DownloadState status = downloadManager.getStatus(clip);
        if (status != null) {
			switch (status) {
			case DOWNLOADING: {
				holder.downloadButton.setBackgroundResource(R.drawable.download_progress);
				break;
			}
			case SUCCESSFUL: {
				holder.downloadButton.setBackgroundResource(R.drawable.icon_downloads);
				break;
			}
			case QUEUED: {
				holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_queue_big);
				break;
			}
			default: {
				holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_failed);
				break;
			}
			}
		}else{
			holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
		}

        return convertView;
    }

    public void setViewProvider( TileViewProvider vp )
    {
        viewProvider = vp;
    }

    public int resolveIndex( int position )
    {
        return position;
    }

    @Override
    public void onClick( View v )
    {
      // Only the favorite button stores the clip under clip_tag; the other buttons need the
      // unkeyed fallback.
      selectedClip = ( Clip )v.getTag( R.id.clip_tag );
      if(selectedClip == null ){

          selectedClip = ( Clip )v.getTag();
      }

        switch (v.getId()){
          case R.id.tile_favorites:
          try {
              AnalyticsTracker.getInstance().reportPageView(TrackingConstants.ADD_TO_WATCHLIST, TrackingConstants.RECOMMENDED,TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
          }catch (Exception ignored){}
          // A guest is sent to sign-up in a new task, carrying the clip when one was found, and
          // nothing is saved.
          if("guest".equalsIgnoreCase(ObbenoPrime.getInstance().getCurrentUser().getUserType())){
              Intent freeSignIn = new Intent(context, SignUpActivity.class);
              if (selectedClip != null)
                  freeSignIn.putExtra("clip", selectedClip);
              freeSignIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              freeSignIn.putExtra("IS_PURCHASE_FLOW",false);
              freeSignIn.putExtra("is_drm_flow", false);
              context.startActivity(freeSignIn);

              return;
          }else {
              // Saves only when the flag exists and is false, then flips the icon and the flag so
              // a second tap shows the already-saved toast; a missing flag also goes to that
              // toast.
              if(v.getTag(R.drawable.fav_off) != null && !(Boolean) v.getTag(R.drawable.fav_off))
              {
              	 ((ObbenoPrime) context.getApplicationContext()).getImageCache().saveClip(selectedClip);
          	  ((ImageView) v).setBackgroundResource(R.drawable.fav_on);
          	  v.setTag(R.drawable.fav_off,true);
          	  
          	  Toast.makeText(context,context.getString(R.string.clip_added_to_favorite) , Toast.LENGTH_SHORT).show();
              }
              else
              {
              	  Toast.makeText(context,context.getString(R.string.video_already_in_favorite) , Toast.LENGTH_SHORT).show();
              }
              
          }
          break;
          case R.id.tile_download_button:
          {
              BillingManager.getInstance().playOrDownload( context, selectedClip,new ResultListener() {
                  @Override
                  public void onResult(final int id, String data) {
                      handler.post(new Runnable() {
                          @Override
                          public void run() {
                        	  // Only result ids 3 and 0 with a selected clip reach the download
                        	  // toggle; any other result shows a toast.
                        	  if( (id == 3 || id == 0)
                        			  && selectedClip!=null)
                    		  {
                    			  DownloadState downloadStatus = downloadManager.getStatus(selectedClip);
                    				if (downloadStatus != null) {
                    					// A tap on an active download calls pauseDownloads; any
                    					// other status, or none, starts the download and refreshes
                    					// the manager's state.
                    					if (downloadStatus == DownloadState.DOWNLOADING) {
                    						downloadManager.pauseDownloads();
                    					} else {
                    					
                    		    		  downloadManager.startDownload(selectedClip, context, TrackingConstants.RECOMMENDED, "recommended", null,false);
                    		    		  downloadManager.updateDownloadState();
                    				} 
                      				} else {
                      					
                                   	  downloadManager.startDownload(selectedClip, context, TrackingConstants.RECOMMENDED, "recommended", null,false);
                                 	  downloadManager.updateDownloadState();
                      					
                    				}
                    		  }else{
                    			  if(context!=null)
                    			  {
                    				  Toast.makeText(context, "suscribe failed", Toast.LENGTH_SHORT).show();
                    			  }
                    			
                    		  }
                          }
                      });
              }
          } );            
            break;
          }
          case R.id.tile_info:
          {
              // Offline, a dialog appears only when the context is a VideoNewActivity; online, the
              // clip goes to the listener with true if a listener is set.
              if( ObbenoPrime.getInstance().isNetworkUnavailable() )
              {
                  if(context instanceof VideoNewActivity) {
                      VideoNewActivity video_new = (VideoNewActivity) context;
                      video_new.showOfflineDialog();
                  }
              }
              else
              {
                  if ( clickListener != null )
				{
					clickListener.onClipSelected( selectedClip, true );
				}
              }
          }
          break;
        }
    }

    @Override
    public void onStarted( ClipDownloader task )
    {
    }

    @Override
    public void onProgress( long downloaded, long total, ClipDownloader task )
    {
        DebugLog.logWarningTag(TAG, "id:" + task.getClip().getId() + " max:" + total + " progress:" + downloaded);

        View view = findTileView( task );

        if ( view != null )
        {
            TileViewHolder holder = ( TileViewHolder )view.getTag();

            // A clip id present in the timestamps map suppresses the animation. onPaused adds
            // the id; the error, pause and status callbacks remove it.
            if ( holder != null && !ObbenoPrime.getTimestamps().containsKey( task.getClip().getId() ) )
            {
                // Setting the background on each progress event restarts the animation; the cast
                // needs download_progress to inflate to an AnimationDrawable.
                holder.downloadButton.setBackgroundResource( R.drawable.download_progress );
                downloadAnimation = (AnimationDrawable) holder.downloadButton.getBackground();
                downloadAnimation.start();
            }
        }
    }

    @Override
    public void onPaused( ClipDownloader task )
    {
        DebugLog.logWarningTag(TAG, "onPaused:" + task.getClip().getId());

        View view = findTileView( task );

    if ( view != null && view.getTag() != null && view.getTag() instanceof TileViewHolder )
    {
        // Records the clip's current progress under its id, which stops onProgress from animating
        // this tile until a decrypting, deleted or status callback removes the id.
        ObbenoPrime.getTimestamps().put( task.getClip().getId(), task.getClip().getDownloadProgress() );

        TileViewHolder holder = ( TileViewHolder ) view.getTag();
        holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_queue_big);

        }
    }

	@Override
	public void onDecrypting(ClipDownloader info) {
		// Removing the id lets later progress events animate the tile again.
		ObbenoPrime.getTimestamps().remove( info.getClip().getId() );
	}

	@Override
	public void onDeleted(ClipDownloader info) {
		ObbenoPrime.getTimestamps().remove( info.getClip().getId() );
		
		// The lookup uses Clip equality, and only a matching entry has its progress reset to zero.
		if(clips.contains(info.getClip()))
		clips.get(clips.indexOf(info.getClip())).setDownloadProgress( 0L );
		
		View view = findTileView( info );
        
        if ( view != null )
        {
            TileViewHolder holder = ( TileViewHolder )view.getTag();
            if ( holder != null )
            {
            	holder.downloadButton.setBackgroundResource( R.drawable.icon_cloud_download_selector );	
            }
        }
	}
	@Override
	public void onStatusChanged(DownloadState status, ClipDownloader info) {

		ObbenoPrime.getTimestamps().remove( info.getClip().getId() );
        DebugLog.logWarningTag( TAG, "onFinished:" + info.getClip().getId() );

        View view = findTileView( info );

        if ( view != null && view.getTag() != null && view.getTag() instanceof TileViewHolder )
        {
            TileViewHolder holder = ( TileViewHolder )view.getTag();

            // Only SUCCESSFUL and ERROR change the icon; other statuses keep the current one.
            switch ( status )
            {
                case SUCCESSFUL:
                    holder.downloadButton.setBackgroundResource( R.drawable.icon_downloads );
                    break;
                case ERROR:
                    holder.downloadButton.setBackgroundResource( R.drawable.icon_cloud_download_failed );
                    break;
            }
        }
	}

    private View findTileView( ClipDownloader info )
    {

        try
        {
            // Linear scan for the first clip whose id equals the downloader's clip id; its index
            // goes to the provider.
            for (int i = 0; i < clips.size(); i++) {

                if ( info.getClipId().equals( clips.get( i ).getId() ) && viewProvider != null )
                {
                    View view = viewProvider.getViewAt(i);

                    return view;
                }
            }
        }
        catch ( Exception ignored )
        {
        }

        return null;
    }
    
    public static int pickRandomIndex( int start, int end )
    {
        // Picks something from [0 ... end - 1]; start is not used.
    	Random r = new Random();
        // The remainder's magnitude is below end, so the result lies in [0, end - 1]. For
        // example, -7 % 4 = -3, which gives 3. An end of 0 throws ArithmeticException.
        return Math.abs(r.nextInt()%end);
    }
}
