/*
 * Backs an ExpandableListView with string group headers and, for each group, a list of string
 * children, each shown as a text row with a checkbox. Group rows expand their own group each time
 * they are drawn, so groups are shown open. Ticking a child's checkbox records it in selectedIds,
 * keyed by the child's position counted across all groups and holding the child's text. Binding a
 * child row restores its tick from selectedIds, and callers read the ticks through getSelectedIds.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obbeno.primeapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExperimentExpandableAdapter implements ExpandableListAdapter {
    /**
     * Every entry of groups must be a key here, because getChildrenCount and getChild look up the
     * children list by the group string and call methods on the result.
     */
    Map<String, List<String>> childrenByGroup;
    Context context;
    List<String> groups;
    /**
     * Maps a flat child index to the text shown in that row; with groups of 2 and 3 children, the
     * second child of the second group is key 3.
     */
    HashMap<Integer, String> selectedIds;

    public ExperimentExpandableAdapter(Context context, Map<String, List<String>> childrenByGroup,
                                       List<String> groups) {
        this.childrenByGroup = childrenByGroup;
        this.context = context;
        this.groups = groups;
        selectedIds = new HashMap<>();
    }

    /**
     * Returns the live map itself, so later checkbox clicks keep changing what the caller holds.
     */
    public HashMap<Integer, String> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenByGroup.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
    }

    /**
     * Ids are plain positions, so child ids repeat across groups; hasStableIds returning false is
     * consistent with that.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reuses convertView when given, otherwise inflates a new group row, then writes the group
     * string into it.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inf = LayoutInflater.from(this.context);
            view = inf.inflate(R.layout.contact_adapter_list_view, null);
        }

        ((TextView) view.findViewById(R.id.textContactName))
                .setText(getGroup(groupPosition).toString());

        // The cast requires this adapter to be attached to an ExpandableListView; expanding on
        // every bind keeps each drawn group open.
        ExpandableListView eLV = (ExpandableListView) parent;
        eLV.expandGroup(groupPosition);

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final View view;
        final ChildViewHolder holder;

        if (convertView == null) {
            holder = new ChildViewHolder();
            LayoutInflater inf = LayoutInflater.from(this.context);
            convertView = inf.inflate(R.layout.contact_number_view, null);
            holder.numberText = (TextView) convertView.findViewById(R.id.text_number);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_number_select);

            // The tag keeps the holder with the row, so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        view = convertView;
        // The id is the child's position counted across all groups in order, so each child gets
        // its own id.
        holder.checkBox.setId(flatChildIndex(groupPosition, childPosition));
        // Clears any checked-change listener so the setChecked calls below cannot fire one.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.numberText.setText(getChild(groupPosition, childPosition).toString());

        // Selection is tracked on click, not on checked change, so the setChecked calls during
        // binding never edit selectedIds; only a user tap does. The key is the flat index set as
        // the view id just above.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The containsKey checks stop a repeated tap from rewriting an entry or removing
                // one that is not there.
                if (((CheckBox) v).isChecked() && !selectedIds.containsKey(v.getId())) {
                    selectedIds.put(v.getId(), holder.numberText.getText().toString());
                } else if (!((CheckBox) v).isChecked() && selectedIds.containsKey(v.getId())) {
                    selectedIds.remove(v.getId());
                }
            }
        });

        // A recycled row may still show the previous child's tick, so it is reset before the
        // stored state is applied.
        holder.checkBox.setChecked(false);
        if (selectedIds.containsKey(holder.checkBox.getId())) {
            holder.checkBox.setChecked(true);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * Adds the child counts of all earlier groups to childPosition; with group sizes 2 and 3,
     * group 1 child 1 gives 1 + 2 = 3.
     */
    private int flatChildIndex(int groupPosition, int childPosition) {
        int index = childPosition;
        for (int i = 0; i < groupPosition; i++) {
            index += getChildrenCount(i);
        }
        return index;
    }

    static class ChildViewHolder {
        TextView numberText;
        CheckBox checkBox;

        private ChildViewHolder() {}
    }
}
