package com.belrorio.appdrawerpro.model;

import java.io.Serializable;
import java.util.List;

/**
 * A section as stored in the sections table, plus its row index in the list (position) and the
 * group data the screens attach to it. Travels in Intent extras, so it is Serializable.
 */
public class Section implements Serializable {

    private long mId;
    private String mName;
    private String mDescription;
    private String mColor;
    /**
     * The stored "position" column.
     */
    private long mIndex;
    private String mIcon;
    /**
     * Row index in the list as last bound by the adapter; not stored.
     */
    private long mPosition;
    private List<Group> mGroups;
    private int mNoGroups;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public long getIndex() {
        return mIndex;
    }

    public void setIndex(long index) {
        mIndex = index;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setPosition(long position) {
        mPosition = position;
    }

    public void setGroups(List<Group> groups) {
        mGroups = groups;
    }

    public void setNoGroups(int noGroups) {
        mNoGroups = noGroups;
    }
}
