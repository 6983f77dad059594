package com.cisco.uc;

/**
 * The objects encapsulates a result item.
 */
public interface SearchResult {
    /**
     * Retrieves the object type of the hit item that matched the search criteria. This will be same as the searchField used to initiate the
     * search operation.When the SearchField was {@link SearchHelper#CONTACT_DISPLAYNAME}, the value of HitType will be the search field {@link SearchHelper#CONTACT_DISPLAYNAME}
     *
     * @return Returns the search field type of the item that matches the search criteria.
     */
    int getHitType();

    /**
     * String to represent the primary hit string
     *
     * @return Returns the primary string.
     */
    String getHitString();

    /**
     * String to represent the secondary hit string
     *
     * @return Returns the secondary string.
     */
    String getSecondaryHitString();

    /**
     * Type is same as Hit Type. This will contain the unique id for the item object
     *
     * @return Returns the ID of the item that matches the search criteria.
     */
    String getItemId();

    /**
     * Retrieves the secondary ID of the hitItem that matches the search criteria. SearchResultItem has two IDs id and secondaryID. If SearchResultItem
     * has only primary id. the HitItemSecondaryId will always be empty string. in case of attachments, the secondaryId will be id of the file
     *
     * @return Returns the secondary ID of the item matching the search criteria.
     */
    String getSecondaryId();
}
