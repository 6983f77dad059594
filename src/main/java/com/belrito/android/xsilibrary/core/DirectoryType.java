/*
 * Lists the directory kinds, each carrying a URL path segment, a main tag and a tag for individual
 * entries.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Represents the type of directory
 */
public enum DirectoryType
{
    /**
     * For every constant the URL path and main tag are the same string. The two common kinds share
     * the entry tag commonPhoneEntry, so that tag alone does not tell them apart.
     */
    ENTERPRISE("Enterprise", "Enterprise", "directoryDetails"),
    PERSONAL("Personal", "Personal", "entry"),
    GROUP_COMMON("GroupCommon", "GroupCommon", "commonPhoneEntry"),
    ENTERPRISE_COMMON("EnterpriseCommon", "EnterpriseCommon", "commonPhoneEntry");
    
    private final String urlPath;
    private final String mainTag;
    private final String entryTag;
    
    private DirectoryType(String urlPath, String mainTag, String entryTag)
    {
        this.urlPath = urlPath;
        this.mainTag = mainTag;
        this.entryTag = entryTag;
    }
    
    public String getUrlPath()
    {
        return urlPath;
    }
    
    public String getMainTag()
    {
        return mainTag;
    }
    
    public String getEntryTag()
    {
        return entryTag;
    }
}
