/*
 * Binds a list of favourite templates to rows that show a 1-based order number, the app name, the
 * package name, the installed app's icon, an enabled or disabled status icon and a sort button.
 * Each row looks up the template's package in the PackageManager. A package that is not installed
 * shows its stored name and a block icon. The sort button is visible only in sorting mode, where
 * its listener runs a two-step pick of source and target. That pick is stored in static fields of
 * ListFavoritesActivity and announced by broadcasts, and getView reads the same fields to colour
 * the selected row. A status of 1 gives enabled styling.
 */
package com.belrorio.appdrawerpro.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.appdrawerpro.ListFavoritesActivity;
import com.belrorio.appdrawerpro.R;
import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.Globals;

import java.util.List;

public class ListTemplatesAdapter extends BaseAdapter {

    public static final String TAG = "ListTemplatesAdapter";

    /**
     * Holds a row's child views and is kept in the row's tag so a recycled view is not searched
     * again.
     */
    class ViewHolder {
        private TextView order;
        private TextView name;
        private TextView packageName;
        private ImageView icon;
        private ImageView status;
        private ImageView indicator;
        private ImageButton sort;
    }

    /**
     * Bound to a single template, and a new one is attached on every bind, so a recycled button
     * never points at a stale item.
     */
    private final class SortListener implements View.OnClickListener {
        private final Template parent;

        private SortListener(Template pParent) {
            parent = pParent;
        }

        public void onClick(View v) {
            if (v.getId() == R.id.sort) {
                // select a template and move another template to the same place
                if (ListFavoritesActivity.sortingContext) {
                    if (ListFavoritesActivity.templateToMove == null) {
                        // select the template to move to another position
                        ListFavoritesActivity.templateToMove = parent;
                        Intent intent = new Intent();
                        intent.setAction("com.belrorio.appdrawerpro.TEMPLATE_TO_MOVE_SELECTED");
                        mContext.sendBroadcast(intent);
                    } else if (ListFavoritesActivity.templateToReorder == null) {
                        // Compares by id so a template cannot be chosen as its own target; tapping
                        // it again only shows a toast.
                        if (parent.get_id() != ListFavoritesActivity.templateToMove.get_id()) {
                            // select position to move another template
                            ListFavoritesActivity.templateToReorder = parent;
                            Intent intent = new Intent();
                            intent.setAction("com.belrorio.appdrawerpro.TEMPLATES_SORTING_CHANGED");
                            mContext.sendBroadcast(intent);
                        } else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
                        }
                    }
                }
            }
        }
    }

    private List<Template> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources res;
    /**
     * Queried on every bind to find out whether each template's package is installed.
     */
    PackageManager pm;
    int icon_disabled;
    int icon_enabled;

    public ListTemplatesAdapter(final Context pContext, List<Template> pItems) {
        setItems(pItems);
        mInflater = LayoutInflater.from(pContext);
        this.mContext = pContext;
        this.res = mContext.getResources();
        pm = mContext.getPackageManager();
        // Resolved once, using the fully qualified "package:type/name" form, which is why the type
        // and package arguments are null.
        icon_disabled = res.getIdentifier("com.belrorio.appdrawerpro:mipmap/ic_block_white_18dp", null, null);
        icon_enabled = res.getIdentifier("com.belrorio.appdrawerpro:mipmap/ic_check_white_18dp", null, null);
    }

    @Override
    public int getCount() {
        // Null and empty lists both give zero rows.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Template getItem(int i) {
        // Returns null only when there are no items, in which case getView leaves the row unbound.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // With no items, the position stands in as the id.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(i).get_id() : i;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        // Any exception while inflating or binding is printed, and the view is returned in
        // whatever state it reached.
        try {
            ViewHolder holder;
            if (pConvertView == null) {
                pConvertView = mInflater.inflate(R.layout.list_item_template, pParent, false);
                holder = new ViewHolder();
                holder.order = pConvertView.findViewById(R.id.order);
                holder.name = pConvertView.findViewById(R.id.name);
                holder.packageName = pConvertView.findViewById(R.id.packageName);
                holder.icon = pConvertView.findViewById(R.id.icon);
                holder.status = pConvertView.findViewById(R.id.status);
                holder.indicator = pConvertView.findViewById(R.id.indicator);
                holder.sort = pConvertView.findViewById(R.id.sort);
                pConvertView.setTag(holder);
            } else {
                holder = (ViewHolder) pConvertView.getTag();
            }
            Template item = getItem(pPosition);
            if (item != null) {
                item.setPosition(pPosition);
                // Positions start at 0, so the first row shows "1".
                holder.order.setText(String.valueOf(pPosition + 1));
                ApplicationInfo app = null;
                try {
                    // Flag 0 asks for the basic application record only; the stored package name
                    // is the key.
                    app = pm.getApplicationInfo(item.getPackage_name(), 0);
                } catch (final Exception e) {
                    // app stays null when the package is not installed
                }
                holder.name.setText(item.getApp_name());
                holder.name.setTextColor(getNameTextColor(item.getStatus(), mContext));
                // Only status 1 is bold; every other value uses the normal face.
                holder.name.setTypeface(item.getStatus() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // When the package is not installed, the stored package name and a block icon
                // stand in for the installed app's data.
                if (app == null) {
                    holder.packageName.setText(item.getPackage_name());
                    holder.icon.setImageResource(res.getIdentifier("ic_block_white_48dp", "mipmap",
                            mContext.getPackageName()));
                } else {
                    holder.packageName.setText(app.packageName);
                    // A failure to load the icon is printed and the row keeps binding.
                    try {
                        holder.icon.setImageDrawable(pm.getApplicationIcon(app.packageName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Icons of templates whose status is not 1 are dimmed to 30% opacity.
                holder.icon.setAlpha(item.getStatus() == 1 ? 1f : 0.3f);
                holder.packageName.setTextColor(getPackageNameTextColor(item.getStatus(), mContext));
                // Status 1 gets the check icon; any other value gets the block icon.
                holder.status.setImageResource(item.getStatus() == 1 ? icon_enabled : icon_disabled);
                holder.sort.setOnClickListener(new SortListener(item));
                holder.sort.setVisibility(ListFavoritesActivity.sortingContext ? View.VISIBLE : View.GONE);
                // While sorting, the template chosen to move gets an amber circle and all others
                // get blue, all with the unfold icon.
                if (ListFavoritesActivity.sortingContext) {
                    if ((ListFavoritesActivity.templateToMove != null) && (ListFavoritesActivity.templateToMove.get_id() == item.get_id())) {
                        holder.sort.setBackgroundResource(res.getIdentifier("amber_500_circle_drawable", "drawable", mContext.getPackageName()));
                    } else {
                        holder.sort.setBackgroundResource(res.getIdentifier("blue_500_circle_drawable", "drawable", mContext.getPackageName()));
                    }
                    holder.sort.setImageResource(res.getIdentifier("ic_unfold_more_white_18dp", "mipmap", mContext.getPackageName()));
                } else {
                    // Outside sorting the button is hidden, but its background and image are still
                    // reset so a recycled view carries no sorting look.
                    holder.sort.setBackgroundResource(res.getIdentifier("blue_500_circle_drawable", "drawable", mContext.getPackageName()));
                    holder.sort.setImageResource(android.R.color.transparent);
                }
                // A non-focusable button lets the ListView row itself keep receiving item clicks.
                holder.sort.setFocusable(false);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return pConvertView;
    }

    public List<Template> getItems() {
        return mItems;
    }

    public void setItems(List<Template> pItems) {
        this.mItems = pItems;
    }

    /**
     * Status 0 maps to the label colour, and any other value, including 1, maps to the result
     * colour. Returns 0 if the lookup throws.
     */
    public int getNameTextColor(int status, Context pContext) {
        int color = 0;
        try {
            color = status == 0 ? res.getColor(R.color.colorLabel) : res.getColor(R.color.colorLabelResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Like getNameTextColor, but status 0 uses the secondary label colour. Any other status uses
     * the result colour, and a failed lookup returns 0.
     */
    public int getPackageNameTextColor(int status, Context pContext) {
        int color = 0;
        try {
            color = status == 0 ? res.getColor(R.color.colorLabelSecondary) : res.getColor(R.color.colorLabelResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

}
