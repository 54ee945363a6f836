/*
 * Binds a list of sections to rows that show each section's name and description, a group count
 * followed by its enabled-template count, an indicator icon and an edit button. The edit button's
 * listener branches on static sorting state held in ListSectionsActivity. Outside sorting it opens
 * AddSectionActivity for that section. While sorting, a first tap picks the section to move and a
 * second tap picks its target, and each pick is announced by a broadcast. getView reads the same
 * static fields to colour the buttons, so a redraw shows the current selection. Counts come from
 * the DAOs each time a row is bound.
 */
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

import com.belrorio.appdrawerpro.AddSectionActivity;
import com.belrorio.appdrawerpro.ListSectionsActivity;
import com.belrorio.appdrawerpro.R;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.util.Globals;

import java.util.List;

public class ListSectionsAdapter extends BaseAdapter {

    public static final String TAG = "ListSectionsAdapter";

    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView tName;
        TextView tDescription;
        TextView tGroups;
        ImageButton bEdit;
        ImageView iIndicator;
    }

    /**
     * A new listener is made on each bind, so a recycled button always acts on the section it
     * currently shows.
     */
    private final class EditListener implements View.OnClickListener {
        private final Section parent;

        private EditListener(Section pParent) {
            parent = pParent;
        }

        public void onClick(View v) {
            if (v.getId() == R.id.bEdit) {
                if (ListSectionsActivity.sortingContext) {
                    // First tap in sorting mode: no source chosen yet, so this section becomes the
                    // one to move.
                    if (ListSectionsActivity.sectionToMove == null) {
                        ListSectionsActivity.sectionToMove = parent;
                        Intent intent = new Intent();
                        intent.setAction("com.belrorio.appdrawerpro.SECTION_TO_MOVE_SELECTED");
                        mContext.sendBroadcast(intent);
                    } else if (ListSectionsActivity.sectionToReorder == null) {
                        // Ids are compared so the source cannot also be the target; tapping the
                        // same section shows a toast and keeps waiting for a different one.
                        if (parent.getId() != ListSectionsActivity.sectionToMove.getId()) {
                            ListSectionsActivity.sectionToReorder = parent;
                            Intent intent = new Intent();
                            intent.setAction("com.belrorio.appdrawerpro.SECTIONS_SORTING_CHANGED");
                            mContext.sendBroadcast(intent);
                        } else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
                        }
                    }
                } else {
                    // Edit mode passes the section together with the current row count and the
                    // next list index computed from the shown items.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("section", parent);
                    bundle.putInt("extra_list_size", getCount());
                    bundle.putLong("extra_list_index", ListSectionsActivity.getNextListIndex(getItems()));
                    Globals.startGenericActivity(mContext, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddSectionActivity.class);
                }
            }
        }

    }

    private List<Section> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private SectionDAO mSectionDao;
    private GroupDAO mGroupDao;
    private TemplateDAO mTemplateDao;
    private Resources res;

    public ListSectionsAdapter(final Context pContext, List<Section> pItems, SectionDAO pSectionDao, GroupDAO pGroupDao, TemplateDAO pTemplateDao) {
        setItems(pItems);
        mInflater = LayoutInflater.from(pContext);
        this.mContext = pContext;
        this.res = mContext.getResources();
        this.mSectionDao = pSectionDao;
        this.mGroupDao = pGroupDao;
        this.mTemplateDao = pTemplateDao;

    }

    @Override
    public int getCount() {
        // Treats a null list and an empty list alike as zero rows.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Section getItem(int i) {
        // Null only when there are no items; getView then skips binding and returns the bare row.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Falls back to the position as the id when there are no items.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(i).getId() : i;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        ViewHolder holder;
        if (pConvertView == null) {
            // Passing the parent with attach set to false gives the row the parent's layout params
            // without adding it yet.
            pConvertView = mInflater.inflate(R.layout.list_item_section, pParent, false);
            holder = new ViewHolder();
            holder.tName = pConvertView.findViewById(R.id.tName);
            holder.tDescription = pConvertView.findViewById(R.id.tDescription);
            holder.tGroups = pConvertView.findViewById(R.id.tGroups);
            holder.bEdit = pConvertView.findViewById(R.id.bEdit);
            holder.iIndicator = pConvertView.findViewById(R.id.iIndicator);
            pConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) pConvertView.getTag();
        }
        Section item = getItem(pPosition);
        if (item != null) {
            // Writes the row's display position into the model, so it tracks where the section was
            // last drawn.
            item.setPosition(pPosition);
            holder.tName.setText(item.getName());
            holder.tName.setVisibility(Globals.isValidValue(item.getName()) ? View.VISIBLE : View.GONE);
            holder.tDescription.setText(item.getDescription());
            holder.tDescription.setVisibility(Globals.isValidValue(item.getDescription()) ? View.VISIBLE : View.GONE);
            // Both counts are queried on every bind. For example, 3 groups with 5 enabled
            // templates show "3 (5)". With 0 groups the text is empty even if templates exist.
            int groups = mSectionDao.getGroupsCount(item);
            int templates = mTemplateDao.getEnabledTemplatesCount(item.getId());
            String strGroups = String.valueOf(groups) + " (" + String.valueOf(templates) + ")";
            holder.tGroups.setText((groups <= 0) ? "" : strGroups);
            // Stores the group count on the model along with the position.
            item.setNoGroups(groups);
            holder.bEdit.setOnClickListener(new EditListener(item));
            if (ListSectionsActivity.sortingContext) {
                // while sorting and moving sections
                if ((ListSectionsActivity.sectionToMove != null) && (ListSectionsActivity.sectionToMove.getId() == item.getId())) {
                    // section to move marked in amber color
                    holder.bEdit.setBackgroundResource(res.getIdentifier("amber_700_square_drawable", "drawable", mContext.getPackageName()));
                } else {
                    // other sections shown in blue grey color
                    holder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_700_square_drawable", "drawable", mContext.getPackageName()));
                }
                // no icon while sorting
                holder.bEdit.setImageResource(android.R.color.transparent);
            } else {
                // while in normal mode (not sorting)
                // button in orange color
                holder.bEdit.setBackgroundResource(res.getIdentifier("orange_700_square_drawable", "drawable", mContext.getPackageName()));
                holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
            }
            // Keeps the button from taking focus so that, inside a ListView, the row itself still
            // receives item clicks.
            holder.bEdit.setFocusable(false);
            holder.iIndicator.setImageResource(getIndicatorImageResource(groups, mContext));
        }
        return pConvertView;
    }

    public List<Section> getItems() {
        return mItems;
    }

    public void setItems(List<Section> pItems) {
        this.mItems = pItems;
    }

    /**
     * Chooses the apps icon when groups is above 0 and the fullscreen icon otherwise, resolved by
     * name in the given context's package. Returns 0 when the lookup throws.
     */
    public int getIndicatorImageResource(int groups, Context pContext) {
        int id = 0;
        try {
            String resource = (groups > 0) ? "ic_apps_white_18dp" : "ic_fullscreen_white_18dp";
            id = res.getIdentifier(resource, "mipmap", pContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

}
