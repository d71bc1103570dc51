/*
 * Shows a focusable popup with a language list and a genre list whose choices narrow each other.
 * Picking a language refills the genre list from allGenres, keeping genres whose id occurs in that
 * language's genre string, and picking a genre does the same for languages. Set reports a changed
 * pair to the listener through onFilterApplied, and Clear selects the first row of each list.
 * applySelection copies the adapters' choices into the filter item the app singleton keeps for the
 * current clipId, which setClipId provides.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class FilterPopup extends PopupWindow {
	
	private Activity activity;
	FilterSelectionListener listener;
	LanguageFilterAdapter languageAdapter;
	GenreFilterAdapter genreAdapter;
	ObbenoPrime primeApp;
	
	private ListView languageList;
	private ListView genreList;
	private TextView setButton;
	private TextView cancelButton;
	private TextView clearButton;
	private RelativeLayout filterMenu;
	private View contentView;
	String clipId;
	
	/**
	 * These list instances go to the adapters in setupAdapters and are never replaced; the setters
	 * below clear and refill them in place.
	 */
	private List<FilterItem> languageItems = new ArrayList<FilterItem>();
	private List<FilterItem> genreItems = new ArrayList<FilterItem>();
	
	/**
	 * Complete language and genre sets, used as the source when one list is narrowed by the
	 * other's selection.
	 */
	private List<FilterItem> allLanguages = new ArrayList<FilterItem>();
	private List<FilterItem> allGenres = new ArrayList<FilterItem>();

	/**
	 * bindViews must run before setupAdapters and attachListeners, because both use the views it
	 * looks up.
	 */
	public FilterPopup(final Activity activity, final FilterSelectionListener listener) {
		super(activity);

		this.activity = activity;
		this.primeApp = ObbenoPrime.getInstance(); 
		this.listener = listener;

		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.filtermenu_laoyout, null);
		filterMenu = (RelativeLayout) contentView.findViewById(R.id.filtermenu);
		
		// Width and height come from dimension resources and are truncated to whole pixels.
		int w = (int) activity.getResources().getDimension(R.dimen.filter_window_width);
		int h = (int) activity.getResources().getDimension(R.dimen.filter_window_height);
		setWidth(w);
		setHeight(h);
		setContentView(contentView);
		
		setAnimationStyle(R.style.AnimFilterMenu);
		setFocusable(true);

		bindViews(contentView);
		setupAdapters();
		attachListeners();
		
		
	}
	
	public void bindViews(View contentView) {
		languageList = (ListView) contentView.findViewById(R.id.language_listview);
		genreList = (ListView) contentView.findViewById(R.id.genre_listview);
		setButton = (TextView) contentView.findViewById(R.id.filter_set);
		cancelButton = (TextView) contentView.findViewById(R.id.filter_cancel);
		clearButton = (TextView) contentView.findViewById(R.id.filter_clear);		
	}
	public void setupAdapters() {
		// A failure here is only logged, leaving the lists without adapters.
		try {			
			languageAdapter = new LanguageFilterAdapter(activity, languageItems);
			languageList.setAdapter(languageAdapter);
			languageList.setDividerHeight(0);
			languageList.setVerticalScrollBarEnabled(true);

			genreAdapter = new GenreFilterAdapter(activity, genreItems);
			genreList.setAdapter(genreAdapter);
			genreList.setDividerHeight(0);
			genreList.setVerticalScrollBarEnabled(true);
		} catch (Exception e) {
			DebugLog.logDebugTag("Filter ", "initView  " + e.getMessage());
		}
	}	

	public void attachListeners() {
		
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With both selections present, the popup is only closed when they match the
				// stored captions ignoring case. Otherwise the listener is called with the genre
				// id first and the language id second.
				if (languageAdapter.getSelectedCaption() != null && genreAdapter.getSelectedCaption() != null) {
					if (languageAdapter.getSelectedCaption().equalsIgnoreCase(primeApp.getFilterSetItem(clipId).getLanguage_content()) && genreAdapter.getSelectedCaption().equalsIgnoreCase(primeApp.getFilterSetItem(clipId).getGenre_content())) {					
						dismiss();
					} else {
						dismiss();
						listener.onFilterApplied(clipId,genreAdapter.getSelectedId(), languageAdapter.getSelectedId());
					}		
				} else {
					dismiss();
				}				
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clear acts only when both lists have items; it selects row 0 of each and marks
				// it as chosen.
				if (languageItems !=null && genreItems != null && languageItems.size()>0 && genreItems.size()>0 ) {
				languageList.setSelection(0);
				languageAdapter.setSelectedCaption(languageItems.get(0).getCaption());
				languageAdapter.setSelectedId(languageItems.get(0).getId());
				languageAdapter.setSelectionMode(true);			
				genreList.setSelection(0);		
				genreAdapter.setSelectedCaption(genreItems.get(0).getCaption());
				genreAdapter.setSelectedId(genreItems.get(0).getId());
				genreAdapter.setSelectionMode(true);		
				// Only rows currently on screen exist as child views, so child i maps to item
				// firstVisiblePosition + i; e.g. with first visible 3, child 0 is item 3. Only
				// rows captioned "All" keep their dividers.
				for (int i=0; i<languageList.getChildCount(); i++) {
					if ("All".equalsIgnoreCase(languageItems.get(languageList.getFirstVisiblePosition()+i).getCaption())) {
						languageList.getChildAt(i).findViewById(R.id.filter_item_divider_top).setVisibility(View.VISIBLE);					
						languageList.getChildAt(i).findViewById(R.id.filter_item_divider_bottom).setVisibility(View.VISIBLE);	
					} else {
						languageList.getChildAt(i).findViewById(R.id.filter_item_divider_top).setVisibility(View.INVISIBLE);					
						languageList.getChildAt(i).findViewById(R.id.filter_item_divider_bottom).setVisibility(View.INVISIBLE);	
					}
				}
				for (int i=0; i<genreList.getChildCount(); i++) {
					if ("All".equalsIgnoreCase(genreItems.get(genreList.getFirstVisiblePosition()+i).getCaption())) {
						genreList.getChildAt(i).findViewById(R.id.filter_item_divider_top).setVisibility(View.VISIBLE);					
						genreList.getChildAt(i).findViewById(R.id.filter_item_divider_bottom).setVisibility(View.VISIBLE);	
					} else {
						genreList.getChildAt(i).findViewById(R.id.filter_item_divider_top).setVisibility(View.INVISIBLE);					
						genreList.getChildAt(i).findViewById(R.id.filter_item_divider_bottom).setVisibility(View.INVISIBLE);	
					}
				}
			// If the stored filter is already "All" for both, nothing is reported; otherwise the
			// cleared pair goes to the listener.
			if ("All".equalsIgnoreCase(primeApp.getFilterSetItem(clipId).getLanguage_content()) && "All".equalsIgnoreCase(primeApp.getFilterSetItem(clipId).getGenre_content())){
					dismiss();
				} else {					
					dismiss();	
					listener.onFilterApplied(clipId, genreAdapter.getSelectedId(), languageAdapter.getSelectedId());				
				}				
			} else {
				dismiss();					
			}}
		});
		
		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (null != languageList &&  languageList.getChildCount() >= 1) {
					for (int i=0; i<languageList.getChildCount(); i++) {
						// The clicked row is the child at position - firstVisiblePosition. Its
						// dividers are shown through the clicked view and its caption and id
						// become the language selection, while the other visible rows lose their
						// dividers.
						if ( i == position - languageList.getFirstVisiblePosition()) {
							view.findViewById(R.id.filter_item_divider_top).setVisibility(View.VISIBLE);
							view.findViewById(R.id.filter_item_divider_bottom).setVisibility(View.VISIBLE);
							languageAdapter.setSelectedCaption(languageItems.get(position).getCaption());
							languageAdapter.setSelectedId(languageItems.get(position).getId());
							languageAdapter.setSelectionMode(true);
						} else {
							languageList.getChildAt(i).findViewById(R.id.filter_item_divider_top).setVisibility(View.INVISIBLE);					
							languageList.getChildAt(i).findViewById(R.id.filter_item_divider_bottom).setVisibility(View.INVISIBLE);								
						}					
					}
					// The chosen language's genre string is searched with String.contains, which
					// is a substring test, so an id "1" also matches a string holding "12". A null
					// genre string is treated as empty.
					String selectedlangId = languageItems.get(position).getGenre() == null? "" : languageItems.get(position).getGenre();
					List<FilterItem> modifiedGenre = new ArrayList<FilterItem>();
					for(FilterItem genres : allGenres) {
						if (selectedlangId.contains(genres.getId())) {
							modifiedGenre.add(genres);
						}
					}
					// The genre list is refilled in place and redrawn; its earlier selection is
					// left in genreAdapter.
					setGenreItems(modifiedGenre);
					genreAdapter.notifyDataSetChanged();
				}			
			}
		});
		
		genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (null != genreList &&  genreList.getChildCount() >= 1) {
					for (int i=0; i<genreList.getChildCount(); i++) {
						// Mirrors the language handler: the clicked genre is highlighted and
						// selected, and its language string narrows the language list.
						if ( i == position - genreList.getFirstVisiblePosition()) {
							view.findViewById(R.id.filter_item_divider_top).setVisibility(View.VISIBLE);
							view.findViewById(R.id.filter_item_divider_bottom).setVisibility(View.VISIBLE);
							genreAdapter.setSelectedCaption(genreItems.get(position).getCaption());
							genreAdapter.setSelectedId(genreItems.get(position).getId());
							genreAdapter.setSelectionMode(true);
						} else {
							genreList.getChildAt(i).findViewById(R.id.filter_item_divider_top).setVisibility(View.INVISIBLE);					
							genreList.getChildAt(i).findViewById(R.id.filter_item_divider_bottom).setVisibility(View.INVISIBLE);								
						}					
					}
					String selectedgenreId = genreItems.get(position).getLang() == null? "": genreItems.get(position).getLang();

					List<FilterItem> modifiedLanguage = new ArrayList<FilterItem>();
					for(FilterItem languages : allLanguages) {
						if (selectedgenreId.contains(languages.getId())) {
							modifiedLanguage.add(languages);
						}
					}
					setLanguageItems(modifiedLanguage);
					languageAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	public void applySelection() {
		// Nothing is stored without a clip id, and each side is written only when its adapter has
		// a selected caption.
		if (null != clipId) {
			if (languageAdapter.getSelectedCaption() != null) {
				primeApp.getFilterSetItem(clipId).setLanguage_content(languageAdapter.getSelectedCaption());
				primeApp.getFilterSetItem(clipId).setLanguage_id(languageAdapter.getSelectedId());
			}
			if (genreAdapter.getSelectedCaption() != null) {
				primeApp.getFilterSetItem(clipId).setGenre_content(genreAdapter.getSelectedCaption());
				primeApp.getFilterSetItem(clipId).setGenre_id(genreAdapter.getSelectedId());
			}
		}
	}

	/**
	 * Clears both selections and selection modes and redraws; exceptions are printed and logged.
	 */
	public void resetFilters() {
		try {
			languageAdapter.setSelectedCaption(null);
			genreAdapter.setSelectedCaption(null);
			languageAdapter.setSelectedId(null);
			genreAdapter.setSelectedId(null);
			languageAdapter.setSelectionMode(false);
			genreAdapter.setSelectionMode(false);
			languageAdapter.notifyDataSetChanged();
			genreAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logDebugTag("Filter ", "notifyDataSetChanged " + e.getMessage());
		}
	}
	
	public void setLanguageItems(List<FilterItem> languageList) {
		languageItems.clear();
		languageItems.addAll(languageList);
	}
	public void setAllLanguages(List<FilterItem> languageList) {
		allLanguages.clear();
		allLanguages.addAll(languageList);
	}
	public void setGenreItems(List<FilterItem> GenreList) {
		genreItems.clear();
		genreItems.addAll(GenreList);
	}

	public void setAllGenres(List<FilterItem> GenreList) {
		allGenres.clear();
		allGenres.addAll(GenreList);
	}

	/**
	 * Besides storing the id, passes it to both adapters through setLanguageId and setGenreId.
	 */
	public void setClipId(String clipId) {
		this.clipId = clipId;
		languageAdapter.setLanguageId(clipId);
		genreAdapter.setGenreId(clipId);
	}
	
	public String getClipId() {
		return clipId;
	}
}
