package cx.dietrich.podsblitz.ui.swing;

import cx.dietrich.podsblitz.db.DBMapKey;

import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.AbstractListModel;

/**
 * Row 0 is a synthetic "all" entry and rows 1..n are the stored keys in sorted order. The size is
 * therefore always data.length + 1, even when there are no keys.
 */
abstract class PBListModel extends AbstractListModel
{
    private final MessageFormat allChoice;
    private DBMapKey[] data;
    private String allString;

    /** Creates a new PBListModel with an empty data set.
     * @param allPattern  the message pattern used to generate the "all" string.
     * The syntax is that of java.text.MessageFormat. The only argument is the
     * number of elements; i.e. {0}.
     */
    public PBListModel(String allPattern)
    {
        // The pattern gets the key count as {0}; for example "All ({0})" with 5 keys gives "All
        // (5)".
        allChoice = new MessageFormat(allPattern);
        setData(new DBMapKey[0]);
    }

    /** Loads the data for the given search string. The search string may be
     *  null. What this string contains specifically changes from class to class.
     *  When the data are loaded, {@link #setData(DBMapKey[])} should be called
     *  with the retrieved data.
     *  @param searchString  the search string for which the data should be
     *  retrieved.
     */
    public abstract void loadData(String[] searchString);

    public synchronized int getSize()
    {
        return data.length + 1; // +1 for allString.
    }

    public synchronized Object getElementAt(int index)
    {
        if (index == 0)
            return allString;
        else
            return data[index - 1].toString();
    }

    /** Sets the new data that should be stored. The array is sorted and a
     * "contents changed" event will be fired.
     * @param data  the data to store.
     * @throws IllegalArgumentException if <i>data</i> is null.
     */
    protected void setData(DBMapKey[] data)
    {
        if (data == null)
            throw new IllegalArgumentException();

        synchronized (this)
        {
            // The array is copied so that sorting does not reorder the caller's array.
            this.data = new DBMapKey[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
            Arrays.sort(this.data, DBMapKey.COMPARATOR);
            allString = allChoice.format(new Object[] {new Integer(this.data.length)});
        }

        // Fired outside the lock. The range includes row 0 because the "all" text changes along
        // with the count.
        fireContentsChanged(this, 0, getSize() - 1);
    }
}
