/*
 * Renders a list of groups, one row per group with its name and template count. Below the name
 * sits a horizontal strip of buttons built in code: one per template, then Edit when the group has
 * templates, and Add last. An installed app's button opens the app on click and its info screen on
 * long click. A button for a missing package opens its store page instead. Edit and Add start
 * ListFavoritesActivity and ListAppsActivity with a bundle describing the group and its section.
 * Pixel sizes read once in the constructor are used by the inner view classes to shape every
 * button.
 */
package com.belrorio.appdrawerpro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrorio.appdrawerpro.ListAppsActivity;
import com.belrorio.appdrawerpro.ListFavoritesActivity;
import com.belrorio.appdrawerpro.R;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.Globals;

import java.util.List;

public class ListDrawersAdapter extends BaseAdapter {

	// Constants
	public static final String TAG = "ListDrawersAdapter";

	// Controls
	private List<Group> mItems;

	// Objects, Preferences and Raw data
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources res;
	PackageManager pm;
	/**
	 * Read once in the constructor and used by AppView (square size), AppLink (padding) and
	 * AppName (top padding and fixed width).
	 */
	int itemDimension;
	int itemPadding;
	int textPadding;
	int textMaxWidth;

	public ListDrawersAdapter(Context context, List<Group> items) {
		super();
		setItems(items);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		res = mContext.getResources();
		pm = mContext.getPackageManager();
		itemDimension = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		itemPadding = res.getDimensionPixelSize(R.dimen.notification_module_padding);
		textPadding = res.getDimensionPixelSize(R.dimen.notification_module_padding_medium);
		textMaxWidth = res.getDimensionPixelSize(R.dimen.item_max_width);
	}

	public int getCount() {
		return (getItems() != null && !getItems().isEmpty()) ? getItems()
				.size() : 0;
	}

	/**
	 * Null or empty lists give null instead of throwing, but an out-of-range index still throws.
	 */
	public Group getItem(int position) {
		return (getItems() != null && !getItems().isEmpty()) ? getItems().get(
				position) : null;
	}

	/**
	 * Falls back to the position when there is no list to read an id from.
	 */
	public long getItemId(int position) {
		return (getItems() != null && !getItems().isEmpty()) ? getItems().get(
				position).getId() : position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		/*
		 * Parent is a List view.
		 */

		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to reinflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			// Creates a ViewHolder and store references to the two children views
			// we want to bind data to.
			convertView = mInflater.inflate(R.layout.list_item_drawer, parent, false);

			holder = new ViewHolder();
			holder.tName = convertView.findViewById(R.id.tName);
			holder.hFavorites = convertView.findViewById(R.id.hFavorites);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		Group current = getItem(position);
		if(current != null) {
			// Example: a group named "Work" holding 3 templates shows "Work (3)".
			String groupText = current.getName() + " (" + String.valueOf(current.getTemplates().size()) + ")";
			holder.tName.setText(groupText);
			// Visibility depends on the name alone, so the count is hidden along with an invalid
			// name.
			holder.tName.setVisibility(Globals.isValidValue(current.getName()) ? View.VISIBLE : View.GONE);

			// Add Favorites
			initFavoritesView(current, current.getTemplates(), holder.hFavorites, mContext);
		}

		return convertView;
	}

	public List<Group> getItems() {
		return mItems;
	}

	public void setItems(List<Group> mItems) {
		this.mItems = mItems;
	}

	class ViewHolder {
		TextView tName;
		HorizontalScrollView hFavorites;
	}

	private void initFavoritesView(Group group, List<Template> favorites, HorizontalScrollView horizontalView, final Context context){
		// A recycled row still holds the previous group's strip, so it is cleared before
		// rebuilding.
		horizontalView.removeAllViews();
		LinearLayout horizontalScrollViewLayout = new LinearLayout(context);
		horizontalScrollViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		if(favorites != null && !favorites.isEmpty()) {
			// Buttons follow list order; a template whose button could not be built, and so came
			// back null, is left out.
			for (int i = 0; i < favorites.size(); i++) {
				LinearLayout layout = getAppButton(context, favorites, i);
				if (layout != null)
					horizontalScrollViewLayout.addView(layout);
			}
		}

		// Edit only appears when there are templates to edit, while Add below is always appended
		// last.
		if(favorites != null && !favorites.isEmpty()) {
			// Edit
			horizontalScrollViewLayout.addView(getExtraButton(context
					, getExtraIntent(group, favorites, ListFavoritesActivity.class, context)
					, "ic_edit_white_18dp"
					, res.getString(R.string.edit)));
		}

		// Add
		horizontalScrollViewLayout.addView(getExtraButton(context
				, getExtraIntent(group, favorites, ListAppsActivity.class, context)
				, "ic_add_circle_outline_white_18dp"
				, res.getString(R.string.add)));

		// All buttons go into one horizontal LinearLayout, because a HorizontalScrollView hosts a
		// single direct child.
		horizontalView.addView(horizontalScrollViewLayout);
	}

	private LinearLayout getAppButton(final Context context, final List<Template> favorites, final int i){
		LinearLayout lApp = null;
		try {
			// Fall back to the package name when the app label is not available
			CharSequence text = favorites.get(i).getPackage_name();
			ApplicationInfo app = null;
			try {
				// If the package is not installed, app stays null and the label keeps the package
				// name; if only the label lookup fails, app is set but the text stays the package
				// name.
				app = pm.getApplicationInfo(favorites.get(i).getPackage_name(), 0);
				text = pm.getApplicationLabel(app);
			}catch(Exception e){
			}
			// This is the layout around the image
			RelativeLayout app_item_layout = new AppView(context);

			// Image view
			ImageView app_icon = new AppIcon(context);
			// Missing packages show a placeholder mipmap resolved by name within this app's
			// package.
			if(app == null){
				int identifier = res.getIdentifier("ic_block_white_48dp","mipmap",context.getPackageName());
				app_icon.setImageResource(identifier);
			}else {
				try {
					app_icon.setImageDrawable(pm.getApplicationIcon(app.packageName));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			app_item_layout.addView(app_icon); // add image view to 1st layout (with text)

			// Text view
			TextView app_name = new AppName(context);
			app_name.setText(text);

			lApp = new AppLink(context);
			// The index is kept as the view's tag, and the listeners read it back to find the
			// template to act on.
			lApp.setTag(Integer.valueOf(i));
			// Only installed apps get open and app-info actions; others only get a store link.
			if(app != null) {
				lApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = (int) v.getTag();
						Globals.openApp(context, favorites.get(i).getPackage_name());
						return;
					}
				});
				lApp.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int i = (int) v.getTag();
						Globals.openAppInfo(context, favorites.get(i).getPackage_name());
						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				});
			}else {
				lApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = (int) v.getTag();
						// Builds a market URI from the package name; the context must be an
						// Activity here, or the cast fails when clicked.
						Globals.startExternalActivity("market://details?id=" + favorites.get(i).getPackage_name(), Intent.ACTION_VIEW, (Activity) context);
						return;
					}
				});
			}
			// The icon frame is added first and the label second, so the vertical AppLink stacks
			// the label under the icon.
			lApp.addView(app_item_layout);
			lApp.addView(app_name);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Stays null if any step above threw, which initFavoritesView checks before adding it.
		return lApp;
	}

	private LinearLayout getExtraButton(final Context context, final Intent intent, String iconName, String text){
		LinearLayout lApp = null;
		try {
			// This is the layout around the image
			RelativeLayout app_item_layout = new AppView(context);

			// Image view
			ImageView app_icon = new AppIcon(context);
			// Icons are looked up by mipmap name; an unknown name yields 0.
			int identifier = res.getIdentifier(iconName,"mipmap",context.getPackageName());
			app_icon.setImageResource(identifier);
			app_item_layout.addView(app_icon); // add image view to 1st layout (with text)

			// Text view
			TextView app_name = new AppName(context);
			app_name.setText(text);

			lApp = new AppLink(context);
			lApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(intent);
					return;
				}
			});
			lApp.addView(app_item_layout);
			lApp.addView(app_name);
			// Edit and Add are drawn at 30% opacity, which sets them apart from the app buttons.
			lApp.setAlpha(0.3f);
		}catch(Exception e){
			e.printStackTrace();
		}

		return lApp;
	}

	/**
	 * The group and its section are each passed both as a serialized object and as separate id,
	 * name and colour extras. The group must have a non-null section. A null template list is sent
	 * as size 0.
	 */
	private Intent getExtraIntent(Group group, List<Template> templates, Class<?> activityToOpen, Context context){
		// Pass selected group
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_key_selected_group", group);
		bundle.putLong("extra_key_selected_group_id", group.getId());
		bundle.putString("extra_key_selected_group_name", group.getName());
		bundle.putString("extra_key_selected_group_color", group.getColor());
		// Pass selected section
		bundle.putSerializable("extra_key_selected_section", group.getSection());
		bundle.putLong("extra_key_selected_section_id", group.getSection().getId());
		bundle.putString("extra_key_selected_section_name", group.getSection().getName());
		bundle.putString("extra_key_selected_section_color", group.getSection().getColor());
		// Pass adapter data
		bundle.putInt("extra_list_size", templates != null ? templates.size() : 0);
		bundle.putLong("extra_list_index", ListFavoritesActivity.getLastListIndex(templates));
		// Set activity to open
		Intent intent = new Intent(context, activityToOpen);
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * A vertical, centred container with equal padding on all sides that holds one icon frame and
	 * its label.
	 */
	class AppLink extends LinearLayout {
		public AppLink(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);

			setPadding(itemPadding
					, itemPadding
					, itemPadding
					, itemPadding);
		}
	}

	/**
	 * A label of fixed width textMaxWidth, limited to one line and cut with an ellipsis at the
	 * end, so long app names don't widen the button.
	 */
	class AppName extends AppCompatTextView {
		public AppName(Context context) {
			super(context);
			setPadding(0, textPadding, 0, 0);
			setSingleLine(false);
			setEllipsize(TextUtils.TruncateAt.END);
			setLines(1);
			setTextSize(12.0f);
			setGravity(Gravity.CENTER);
			setTextColor(res.getColor(R.color.colorLabel));

			setLayoutParams(new ViewGroup.LayoutParams(textMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		}
	}

	/**
	 * Wraps its drawable and is centred inside the enclosing AppView.
	 */
	class AppIcon extends AppCompatImageView {
		public AppIcon(Context context) {
			super(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			setLayoutParams(params);
		}
	}

	/**
	 * A square frame itemDimension pixels on each side, so every icon takes the same space
	 * whatever its drawable size.
	 */
	class AppView extends RelativeLayout {
		public AppView(Context context) {
			super(context);
			setLayoutParams(new ViewGroup.LayoutParams(itemDimension, itemDimension));
			setGravity(Gravity.CENTER);
		}
	}
}
