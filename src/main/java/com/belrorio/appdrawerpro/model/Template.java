package com.belrorio.appdrawerpro.model;

import java.io.Serializable;

/**
 * An installed app as stored in the templates table (status 1 means enabled in its group), plus
 * the group and section the screens look up for it and its row index in the list (position).
 */
public class Template implements Serializable {

    private long m_id;
    private String mPackage_name;
    private int mStatus;
    /**
     * The stored "position" column.
     */
    private long mIndex;
    private int mNotification;
    private String mApp_name;
    private long mGroup_id;
    private long mSection_id;
    private Group mGroup;
    private Section mSection;
    /**
     * Row index in the list as last bound by the adapter; not stored.
     */
    private long mPosition;

    public long get_id() {
        return m_id;
    }

    public void set_id(long _id) {
        m_id = _id;
    }

    public String getPackage_name() {
        return mPackage_name;
    }

    public void setPackage_name(String package_name) {
        mPackage_name = package_name;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getIndex() {
        return mIndex;
    }

    public void setIndex(long index) {
        mIndex = index;
    }

    public int getNotification() {
        return mNotification;
    }

    public void setNotification(int notification) {
        mNotification = notification;
    }

    public String getApp_name() {
        return mApp_name;
    }

    public void setApp_name(String app_name) {
        mApp_name = app_name;
    }

    public long getGroup_id() {
        return mGroup_id;
    }

    public void setGroup_id(long group_id) {
        mGroup_id = group_id;
    }

    public long getSection_id() {
        return mSection_id;
    }

    public void setSection_id(long section_id) {
        mSection_id = section_id;
    }

    public Group getGroup() {
        return mGroup;
    }

    public void setGroup(Group group) {
        mGroup = group;
    }

    public Section getSection() {
        return mSection;
    }

    public void setSection(Section section) {
        mSection = section;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setPosition(long position) {
        mPosition = position;
    }
}
