package com.belrito.android.xsilibrary.core;

/**
 * A BroadWorks Anywhere location. It is held in a {@link ContactList} as a {@link DirectoryEntry},
 * whose fields {@link com.belrito.android.xsilibrary.xml.XsiXmlBuilder#anywhereLocationXml} writes:
 * name = phone number, number = description, favorite = active, hidden = BroadWorks call control,
 * shared = diversion inhibitor, deleted = answer confirmation.
 */
public class AnywhereLocation extends DirectoryEntry
{
    public void setPhoneNumber(String phoneNumber)
    {
        setName(phoneNumber);
    }

    public void setDescription(String description)
    {
        setNumber(description);
    }

    public boolean isActive()
    {
        return isFavorite();
    }

    public void setActive(boolean active)
    {
        setFavorite(active);
    }

    public void setBroadworksCallControl(boolean broadworksCallControl)
    {
        setHidden(broadworksCallControl);
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor)
    {
        setShared(useDiversionInhibitor);
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired)
    {
        setDeleted(answerConfirmationRequired);
    }
}
