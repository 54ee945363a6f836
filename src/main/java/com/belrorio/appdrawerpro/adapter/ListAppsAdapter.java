/*
 * Binds a list of Template entries to ListView rows, each showing the app label, package name,
 * icon, an optional group label and a status mark. A row counts as enabled only when the
 * template's status is 1 and its section matches the section id given to the constructor. A
 * template in another section is shown dimmed, with its group label prefixed by the section name.
 * The group and section are fetched lazily through the two DAOs and cached on the template. The
 * package-manager lookup chooses between the installed app's icon and a blocked placeholder.
 */
package com.belrorio.appdrawerpro.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.appdrawerpro.R;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.Globals;

import java.util.List;

public class ListAppsAdapter extends BaseAdapter {

	// Constants
	public static final String TAG = "ListAppsAdapter";

	// Controls
	private List<Template> mItems;
	private SectionDAO mSectionDao;
	private GroupDAO mGroupDao;
	/**
	 * Both ids start at -1 and are overwritten by the constructor; getView compares them with each
	 * template's group and section ids.
	 */
	private long mSectionId = -1;
	private long mGroupId = -1;
	
	// Objects, Preferences and Raw data
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources res;
	PackageManager pm;
	int icon_disabled;
	int icon_enabled;

	public ListAppsAdapter(Context context, List<Template> items, SectionDAO sectionDao, GroupDAO groupDao, long sectionId,  long groupId) {
		super();
		setItems(items);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mSectionDao = sectionDao;
		mGroupDao = groupDao;
		mGroupId = groupId;
		mSectionId = sectionId;
		res = mContext.getResources();
		pm = mContext.getPackageManager();
		// Resolved once by fully qualified name and reused for every row's status image;
		// getIdentifier yields 0 if the resource is missing.
		icon_disabled = res.getIdentifier("com.belrorio.appdrawerpro:mipmap/ic_block_white_18dp", null, null);
		icon_enabled = res.getIdentifier("com.belrorio.appdrawerpro:mipmap/ic_check_white_18dp", null, null);
	}

	public int getCount() {
		// A null or empty list reports zero rows.
		return (getItems() != null && !getItems().isEmpty()) ? getItems()
				.size() : 0;
	}

	/**
	 * Null or empty lists give null instead of throwing, but an out-of-range index on a non-empty
	 * list still throws from List.get.
	 */
	public Template getItem(int position) {
		return (getItems() != null && !getItems().isEmpty()) ? getItems().get(
				position) : null;
	}

	public long getItemId(int position) {
		// Falls back to the position itself when there is no list to read an id from.
		return (getItems() != null && !getItems().isEmpty()) ? getItems().get(
				position).get_id() : position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any failure during binding is only printed, and the view is returned as far as it got
		// bound.
		try {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            
         // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_app, parent, false);
 
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                holder.packageName = convertView.findViewById(R.id.packageName);
                holder.groupName = convertView.findViewById(R.id.groupName);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.status = convertView.findViewById(R.id.status);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
 
            Template current = getItem(position);
            if (current != null) {
				// View controls
	    		// Stays null when the package lookup throws, and that null later selects the
	    		// blocked icon and the stored package name.
	    		ApplicationInfo app = null;
	    		try {
	    			app = pm.getApplicationInfo(current.getPackage_name(), 0);
	    		}catch(Exception e){
	    		}
	    		// Only the value 1 is treated as enabled below; it may also be lowered to 0 when
	    		// the section differs.
	    		int enabled = current.getStatus();
				boolean isTheSame = false;
	    		String groupName = "";
	    		if(enabled == 1){
					// The loaded group is stored on the template, so later rebinds of the same
					// item skip the DAO call.
					if(current.getGroup() == null)
						current.setGroup(mGroupDao.getGroupById(current.getGroup_id()));
					if(current.getGroup() != null){
						groupName = current.getGroup().getName();
						// isTheSame only affects colours, not the enabled state.
						isTheSame = current.getGroup().getId() == mGroupId;

						if(current.getSection() == null)
							current.setSection(mSectionDao.getSectionById(current.getSection_id()));
						if(current.getSection() != null){
							String sectionName = current.getSection().getName();
							boolean sectionTheSame = current.getSection().getId() == mSectionId;
							// Example: with an adapter section id of 3, a template whose group is
							// "Games" in section "Home" (id 2) shows "Home/Games", and enabled
							// becomes 0, so the row is drawn non-bold, at 30% icon opacity, with
							// the blocked status icon.
							if(!sectionTheSame){
								groupName = sectionName + "/" + groupName;
								enabled = 0;
							}
						}
					}
				}

				holder.name.setText(current.getApp_name());
				holder.name.setTextColor(getNameTextColor(enabled, isTheSame, mContext));
				holder.name.setTypeface(enabled == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				if(app == null){
					holder.packageName.setText(current.getPackage_name());
					// Uninstalled apps get a placeholder mipmap resolved by name within this app's
					// package.
					int identifier = res.getIdentifier("ic_block_white_48dp","mipmap",mContext.getPackageName());
					holder.icon.setImageResource(identifier);
				}else{
					holder.packageName.setText(app.packageName);
					try{
						holder.icon.setImageDrawable(pm.getApplicationIcon(app.packageName));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				holder.icon.setAlpha(enabled == 1 ? 1.0f : 0.3f);
				holder.packageName.setTextColor(getPackageNameTextColor(enabled, isTheSame, mContext));
                holder.groupName.setText(groupName);
                // groupName stays "" when the status is not 1 or no group was found, and the label
                // is then hidden unless Globals.isValidValue accepts it.
                holder.groupName.setVisibility(Globals.isValidValue(groupName) ? View.VISIBLE : View.GONE);
                holder.status.setImageResource(enabled == 1 ? icon_enabled : icon_disabled);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public List<Template> getItems() {
		return mItems;
	}

	public void setItems(List<Template> mItems) {
		this.mItems = mItems;
	}
	
	/**
	 * Stored as the row's tag so a recycled view gets its children back without new lookups.
	 */
	class ViewHolder {
		private TextView name;
		private TextView packageName;
		private TextView groupName;
		private ImageView icon;
        private ImageView status;
	}
	
	/**
	 * Status 0 gives colorLabel; any other status gives colorLabelResult when the group matches
	 * and colorLabelAccent otherwise. It returns 0 if the colour lookup throws.
	 */
	public int getNameTextColor(int status, boolean isTheSame, Context context){
	    int color = 0;
	    try {
	        color =  status == 0 ? res.getColor(R.color.colorLabel) : isTheSame ? res.getColor(R.color.colorLabelResult) : res.getColor(R.color.colorLabelAccent);
        }catch(Exception e){
            e.printStackTrace();
        }
        return color;
    }

	/**
	 * Same choice as getNameTextColor, except status 0 uses colorLabelSecondary.
	 */
	public int getPackageNameTextColor(int status, boolean isTheSame, Context context){
		int color = 0;
		try {
			color =  status == 0 ? res.getColor(R.color.colorLabelSecondary) : isTheSame ? res.getColor(R.color.colorLabelResult) : res.getColor(R.color.colorLabelAccent);
		}catch(Exception e){
			e.printStackTrace();
		}
		return color;
	}
}
