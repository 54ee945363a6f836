package com.belrorio.appdrawerpro.model;

import java.io.Serializable;
import java.util.List;

/**
 * A group as stored in the groups table, plus the section it belongs to, its enabled templates
 * and its row index in the list (position). Travels in Intent extras, so it is Serializable.
 */
public class Group implements Serializable {

    private long mId;
    private String mName;
    private String mDescription;
    private String mColor;
    /**
     * The stored "position" column.
     */
    private long mIndex;
    private String mIcon;
    private long mSection_id;
    private Section mSection;
    private List<Template> mTemplates;
    /**
     * Count of enabled templates as last bound by the adapter; not stored.
     */
    private int mNoTemplates;
    /**
     * Row index in the list as last bound by the adapter; not stored.
     */
    private long mPosition;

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

    public long getSection_id() {
        return mSection_id;
    }

    public void setSection_id(long section_id) {
        mSection_id = section_id;
    }

    public Section getSection() {
        return mSection;
    }

    public void setSection(Section section) {
        mSection = section;
    }

    public List<Template> getTemplates() {
        return mTemplates;
    }

    public void setTemplates(List<Template> templates) {
        mTemplates = templates;
    }

    public int getNoTemplates() {
        return mNoTemplates;
    }

    public void setNoTemplates(int noTemplates) {
        mNoTemplates = noTemplates;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setPosition(long position) {
        mPosition = position;
    }
}
