package cx.dietrich.podsblitz.ui.swing;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

/**
 * Index 0 is exclusive: selecting it drops every other row, and selecting any other row drops it.
 * setSelectionMode() is a no-op, so the mode stays DefaultListSelectionModel's default.
 */
final class PBListSelectionModel extends DefaultListSelectionModel
{
    /** Creates a new instance of PBListSelectionModel. */
    public PBListSelectionModel()
    {
        // Multiple interval selection mode.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    // Overriden to add index 0 if no other elements would otherwise be selected.
    public void addSelectionInterval(int index0, int index1)
    {
        // Any interval with 0 as an endpoint collapses to selecting only row 0.
        if (index0 != 0 && index1 != 0)
        {// If index 0 is currently selected and we select something else, remove it.
            // Row 0 is removed before the add so it never stays selected alongside other rows.
            if (isSelectedIndex(0))
                removeSelectionInterval(0, 0);

            super.addSelectionInterval(index0, index1);
        }
        else // Either one is 0; must select only element 0.
            super.setSelectionInterval(0, 0);
    }

    // Overridden to add index 0 if no other elements would otherwise be selected.
    public void setSelectionInterval(int index0, int index1)
    {
        // Unlike add, a plain set already replaces the whole selection, so row 0 needs no separate
        // removal.
        if (index0 != 0 && index1 != 0) // If neither is 0; easy to select normally.
            super.setSelectionInterval(index0, index1);
        else // Either one is 0. Always select 0.
            super.setSelectionInterval(0, 0);
    }

    /** Overriden so that it does not do anything. */
    public void setSelectionMode(int newMode) {}
}
