/*
 * Lists genre filter captions and marks one row by showing a divider above and below it. In
 * selection mode with a caption set, the row whose caption matches selectedCaption is marked.
 * Otherwise, once setGenreId is called, the row matching the app's stored genre for that id is
 * marked and also recorded as the selection. That recording happens while drawing, so
 * getSelectedCaption and getSelectedId reflect it only after the matching row has been shown.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.FilterItem;

import java.util.List;

public class GenreFilterAdapter extends BaseAdapter {

	/**
	 * If the flag stands true then the list items are given selection support.
	 */
	private boolean selectionMode = false;

	private Context context;

	private List<FilterItem> items;

	private LayoutInflater inflater;

	String selectedCaption;
	String selectedId;

	ObbenoPrime app;
	
	String genreId;

	/**
	 * Title filter list screen entity ViewHolder.
	 */
	static class GenreViewHolder {
		TextView contentText;
		ImageView topDivider;
		ImageView bottomDivider;
	}

	public GenreFilterAdapter(Context context, List<FilterItem> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(this.context);
		app = ObbenoPrime.getInstance();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the caption string, not the FilterItem.
		return items.get(position).getCaption();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String caption = items.get(position).getCaption();
		String id = items.get(position).getId();
		GenreViewHolder holder;
		if (convertView == null) {
			holder = new GenreViewHolder();
			// Inflated with a null parent, so layout params come from the inflater's defaults.
			convertView = inflater.inflate(R.layout.simple_fiter_item, null);
			holder.contentText = (TextView) convertView.findViewById(R.id.filter_item_content);
			holder.bottomDivider = (ImageView) convertView.findViewById(R.id.filter_item_divider_bottom);
			holder.topDivider = (ImageView) convertView.findViewById(R.id.filter_item_divider_top);
			convertView.setTag(holder);
		} else {
			// Reused rows hide both dividers first so a previous mark does not carry over; new
			// rows start from the layout's own visibility.
			holder = (GenreViewHolder) convertView.getTag();
			holder.bottomDivider.setVisibility(View.INVISIBLE);
			holder.topDivider.setVisibility(View.INVISIBLE);
		}

		// Selection mode with no caption yet falls through to the genreId check.
		if (selectionMode && selectedCaption != null) {
			if (caption.equals(selectedCaption)) {
				holder.bottomDivider.setVisibility(View.VISIBLE);
				holder.topDivider.setVisibility(View.VISIBLE);
			}
		} else if (genreId != null){
			if(app.getFilterSetItem(genreId).getGenre_content().equals(caption)){
				holder.bottomDivider.setVisibility(View.VISIBLE);
				holder.topDivider.setVisibility(View.VISIBLE);
				// The app's stored genre becomes the selection here, so getters see it once this
				// row is drawn.
				selectedCaption = caption;
				selectedId = id;
			}
				
		}
			
			holder.contentText.setText(caption);
		

		return convertView;
	}

	/**
	 * This method has to be called if the list items are selectable.
	 * 
	 * @param selectionMode
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	public String getSelectedCaption() {
		return selectedCaption;
	}

	public void setSelectedCaption(String selectedCaption) {
		this.selectedCaption = selectedCaption;
	}

	public String getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}

	/**
	 * @param genreId the genreId to set
	 */
	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}

}
