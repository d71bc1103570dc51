/*
 * Provides the rows of the side navigation menu from a label-to-value map parsed from an XML
 * resource. The constructor prunes entries by appliance mode and by the current user's state, then
 * snapshots what remains in map order. getView shows each entry's key as the label and turns its
 * value into a drawable name for the icon. The pruning runs only once, so later changes to the
 * user or the configuration appear only in a newly built adapter.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NavDrawerAdapter extends BaseAdapter {

    private static final String TAG = NavDrawerAdapter.class.getSimpleName();

    /**
     * Runs before the constructor body, so pruning always works on a freshly parsed map. Insertion
     * order in the LinkedHashMap becomes the menu order.
     */
    LinkedHashMap<String, String> menuItems = (LinkedHashMap<String, String>) XmlMapParser.parseXmlMap(null, R.xml.nav_drawer_items);
    List<Map.Entry<String, String>> visibleItems;

    public NavDrawerAdapter() {
        // A null result from the parser gives an empty menu rather than failing in the removals
        // below.
        if (menuItems == null)
            menuItems = new LinkedHashMap<>();

        menuItems.remove("Engineering");
        menuItems.remove("Rate Us");

        if (ApplianceManager.getInstance().isApplianceEnabled())
            menuItems.remove("Contact us");

        User user = ObbenoPrime.getInstance().getCurrentUser();
        Configuration configuration = ObbenoPrime.getInstance().getConfiguration();

        // Guests who are expired or whose billing gateway is "offer" lose My Profile and
        // Watch-List. Any other guest loses them when the configuration reports everything free.
        // Non-guests and a null user keep both.
        if (user != null && "guest".equals(user.getUserType()) && (user.isExpired() || "offer".equals(user.getBillingGateway()))) {
            menuItems.remove("My Profile");
            menuItems.remove("Watch-List");
        } else if (user != null && "guest".equals(user.getUserType()) && configuration.isAllFree()) {
            menuItems.remove("My Profile");
            menuItems.remove("Watch-List");
        }

        // Copies the entries into a list for indexed access. getCount and getItem read only this
        // snapshot, never the map.
        visibleItems = new ArrayList<>(menuItems.entrySet());
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NavItemHolder holder;
        if (convertView == null) {
            holder = new NavItemHolder();
            convertView = ObbenoPrime.getInstance().getLayoutInflater(null).inflate(R.layout.side_menu_item, parent, false);

            holder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
            holder.label = (TextView) convertView.findViewById(R.id.menu_text);
            convertView.setTag(holder);
        } else {
            holder = (NavItemHolder) convertView.getTag();
        }

        Map.Entry<String, String> item = (Map.Entry<String, String>) getItem(position);

        // Load icon
        String iconName = "sidemenu_" + item.getValue() + "_selector";
        // The icon name is built from the entry's value: a value of "home" looks up the drawable
        // "sidemenu_home_selector". getIdentifier returns 0 when no drawable has that name.
        Resources activityRes = ObbenoPrime.getInstance().getResources();
        int id = activityRes.getIdentifier(iconName, "drawable", ObbenoPrime.getInstance().getPackageName());
        holder.icon.setImageResource(id);

        // Load label
        holder.label.setText(item.getKey());

        return convertView;
    }

    class NavItemHolder {
        ImageView icon;
        TextView label;

        private NavItemHolder() {
        }
    }
}
