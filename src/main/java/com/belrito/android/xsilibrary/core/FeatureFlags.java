/*
 * Collects display and editing flags for a feature: visible, editable, required, read-only,
 * active, hidden, locked and archived, plus a label. Every flag can be set, but only active has a
 * getter, so isActive is the one value other code can read back. The setters store each value
 * independently and do not reconcile pairs such as editable and read-only.
 */
package com.belrito.android.xsilibrary.core;

public class FeatureFlags
{
    private boolean visible;
    private boolean editable;
    private boolean required;
    private boolean readOnly;
    private boolean active;
    private String label;
    private boolean hidden;
    private boolean locked;
    private boolean archived;
    
    public void setLabel(String label)
    {
        this.label = label;
    }
    
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
    
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }
    
    public void setRequired(boolean required)
    {
        this.required = required;
    }
    
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setArchived(boolean archived)
    {
        this.archived = archived;
    }
}
