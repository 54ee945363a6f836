package com.belrorio.appdrawerpro.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.appdrawerpro.AddGroupActivity;
import com.belrorio.appdrawerpro.ListGroupsActivity;
import com.belrorio.appdrawerpro.R;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.util.Globals;

import java.util.List;

/**
 * Lists groups with their template count and an edit button that also serves as the selector in
 * sorting mode.
 */
public class ListGroupsAdapter extends BaseAdapter {

	// Constants
	public static final String TAG = "ListGroupsAdapter";

	// Controls
	private List<Group> mItems;
	private GroupDAO mGroupDao;

	// Objects, Preferences and Raw data
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources res;

	public ListGroupsAdapter(Context context, List<Group> items, GroupDAO groupDao) {
		super();
		setItems(items);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		res = mContext.getResources();
		mGroupDao = groupDao;
	}

	public int getCount() {
		return (getItems() != null && !getItems().isEmpty()) ? getItems()
				.size() : 0;
	}

	public Group getItem(int position) {
		return (getItems() != null && !getItems().isEmpty()) ? getItems().get(
				position) : null;
	}

	public long getItemId(int position) {
		return (getItems() != null && !getItems().isEmpty()) ? getItems().get(
				position).getId() : position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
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
			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			convertView = mInflater.inflate(R.layout.list_item_group, parent, false);

			holder = new ViewHolder();
			holder.tName = convertView.findViewById(R.id.tName);
			holder.tDescription = convertView.findViewById(R.id.tDescription);
			holder.tTemplates = convertView.findViewById(R.id.tTemplates);
			holder.bEdit = convertView.findViewById(R.id.bEdit);
			holder.iIndicator = convertView.findViewById(R.id.iIndicator);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		Group current = getItem(position);
		if (current != null) {
			// Records the current row position on the group object each time it is bound.
			current.setPosition(position);
			holder.tName.setText(current.getName());
			holder.tName.setVisibility(Globals.isValidValue(current.getName()) ? View.VISIBLE : View.GONE);

			holder.tDescription.setText(current.getDescription());
			holder.tDescription.setVisibility(Globals.isValidValue(current.getDescription()) ? View.VISIBLE : View.GONE);

			// Queried through the DAO on every bind; the result is also cached on the group.
			int noTemplates = mGroupDao.getTemplatesCount(current.getSection(), current);
			// A count of zero shows as empty text rather than "0".
			holder.tTemplates.setText(noTemplates > 0 ? String.valueOf(noTemplates) : "");
			current.setNoTemplates(noTemplates);

			holder.bEdit.setOnClickListener(new EditListener(current));

			// In sorting mode the button shows colour only: amber for the group picked to move,
			// blue-grey for the rest, and no icon.
			if(ListGroupsActivity.sortingContext) {
				if(ListGroupsActivity.groupToMove != null && ListGroupsActivity.groupToMove.getId() == current.getId()) {
					holder.bEdit.setBackgroundResource(res.getIdentifier("amber_700_square_drawable","drawable",mContext.getPackageName()));
				} else {
					holder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_700_square_drawable","drawable",mContext.getPackageName()));
				}
				holder.bEdit.setImageResource(android.R.color.transparent);
			} else {
				// Put values to default mode
				holder.bEdit.setBackgroundResource(res.getIdentifier("pink_700_square_drawable","drawable",mContext.getPackageName()));
				holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp","mipmap",mContext.getPackageName()));
			}
			// A focusable button inside a ListView row would keep the row itself from receiving
			// item clicks.
			holder.bEdit.setFocusable(false);

			holder.iIndicator.setImageResource(getIndicatorImageResource(noTemplates,mContext));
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
		TextView tDescription;
		TextView tTemplates;
		ImageButton bEdit;
		ImageView iIndicator;
	}

	/**
	 * An edit listener to be attached with each row.
	 * The EditListener selects groups while sorting, otherwise opens the group to edit
	 * 
	 */
	private final class EditListener implements View.OnClickListener {

		private final Group parent;

		private EditListener(Group parent) {
			this.parent = parent;
		}

		public void onClick(View v) {
			if (v.getId() == R.id.bEdit) {
				// Sorting takes two taps. The first picks groupToMove and broadcasts; the second,
				// on a different group, picks groupToReorder and broadcasts a sorting change. Taps
				// made after both are set do nothing.
				if(ListGroupsActivity.sortingContext) {
					// Some extra actions here for sorting purposes
					if(ListGroupsActivity.groupToMove == null) {
						// Highlight group to move
						ListGroupsActivity.groupToMove = parent;

						Intent in = new Intent();
						in.setAction("com.belrorio.appdrawerpro.GROUP_TO_MOVE_SELECTED");
						mContext.sendBroadcast(in);
					} else {
						if(ListGroupsActivity.groupToReorder == null) {
							// Tapping the already selected group only shows a toast, and the
							// selection is kept.
							if(parent.getId() != ListGroupsActivity.groupToMove.getId()) {
								// Select group to reorder
								ListGroupsActivity.groupToReorder = parent;

								Intent in = new Intent();
								in.setAction("com.belrorio.appdrawerpro.GROUPS_SORTING_CHANGED");
								mContext.sendBroadcast(in);
							}else{
								Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
							}
						}
					}
				}else{
					// Open group details screen
					Bundle bundle = new Bundle();
					bundle.putSerializable("group", parent);
					bundle.putSerializable("extra_key_selected_section", parent.getSection());
					// parent.getSection() must be non-null here.
					bundle.putLong("extra_key_selected_section_id", parent.getSection().getId());
					bundle.putString("extra_key_selected_section_name", parent.getSection().getName());
					bundle.putString("extra_key_selected_section_color", parent.getSection().getColor());
					bundle.putInt("extra_list_size", getCount());
					bundle.putLong("extra_list_index", ListGroupsActivity.getNextListIndex(getItems()));

					// The new-task flag allows starting from a context that is not an Activity.
					Globals.startGenericActivity(mContext, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddGroupActivity.class);
				}
			}
		}
	}

	/**
	 * Returns an arrow when the group has templates and a plus icon when it has none; returns 0 if
	 * the lookup throws.
	 */
	public int getIndicatorImageResource(int templates, Context context){
		int id = 0;
		try {
			String resource;
			if(templates > 0){
				resource = "ic_keyboard_arrow_right_white_18dp";
			}else{
				resource = "ic_add_white_18dp";
			}
			id = res.getIdentifier(resource,"mipmap",context.getPackageName());
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}
}
