package cx.dietrich.podsblitz.ui.swing;

import cx.dietrich.podsblitz.Messages;
import cx.dietrich.podsblitz.db.ISong;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

/**
 * The four fixed columns are title, length, artist and album. This order must match
 * getColumnName() and the renderer and width setup in MainFrame.show().
 */
final class PBTableModel extends AbstractTableModel 
{
    private ISong[] songs;
    /**
     * The tag changes on every setData(). Comparing two getTag() values shows whether the rows
     * were replaced in between, e.g. before using indices taken earlier.
     */
    private int tag;
    
    /**
     * Creates a new instance of PBTableModel
     */
    public PBTableModel()
    {
        songs = new ISong[0];
        tag = 0;
    }

    public int getColumnCount()
    {
        return 4;
    }

    public synchronized int getRowCount()
    {
        return songs.length;
    }

    public synchronized Object getValueAt(int rowIndex, int columnIndex)
    {
        switch (columnIndex)
        {
        case 0:
            return songs[rowIndex].getTitle();
        case 1:
            {
                // The length is divided by 1000 and passed as {0} = minutes and {1} = seconds,
                // both truncated. For example, 245300 gives 245, which becomes 4 and 5.
                final long length = songs[rowIndex].getLength() / 1000;
                final Long l1 = new Long(length / 60);
                final Long l2 = new Long(length % 60);
                return Messages.get("table.songlengthvalue", new Object[] { l1, l2 });
            }
        case 2:
            return songs[rowIndex].getArtist();
        case 3:
            return songs[rowIndex].getAlbum();
        }
        // Column indices outside 0..3 yield null.
        return null;
    }

    public String getColumnName(int column)
    {
        switch (column)
        {
        case 0:
            return Messages.get("table.songtitle");
        case 1:
            return Messages.get("table.songlength");
        case 2:
            return Messages.get("table.songartist");
        case 3:
            return Messages.get("table.songalbum");
        }
        
        return null;
    }
    
    /** Returns the data in this model at the specified indeces. If the indeces
     * array is <tt>null</tt>, the returned array will have a length of
     * {@link #getRowCount()}, otherwise the length will be that of
     * <i>indeces</i>. If the indeces array is not <tt>null</tt>, only the
     * elements that are specified by the indeces will be copied.
     */
    public synchronized ISong[] getData(int[] indeces)
    {
        // The indices are not checked. An out-of-range index throws
        // ArrayIndexOutOfBoundsException, and a repeated index gives a repeated entry.
        final ISong[] retVal = new ISong[(indeces == null) ? songs.length : indeces.length];
        
        // Only copy selectec items or whole array?
        if (indeces != null)
        {
            for (int i=0; i<indeces.length; i++)
                retVal[i] = songs[indeces[i]];
        }
        else // copy whole array.
        {
            // Only the array is copied; the ISong objects themselves are shared with the model.
            System.arraycopy(songs, 0, retVal, 0, retVal.length);
        }
        
        return retVal;
    }
    
    /** Sets the data for this model. The data will first be copied locally
     * before calling {@link #fireTableDataChanged()}.
     * @param songs  the songs that should populate the model model.
     * @param comparator  the {@link Comparator} after which to sort, or <tt>null</tt>
     * to not sort. Note that if sorting is wanted, the provided data structure
     * must support this operation.
     */
    public void setData(ISong[] songs, Comparator comparator)
    {
        synchronized (this)
        {
            // A null array is treated as an empty one.
            if (songs == null)
                this.songs = new ISong[0];
            else // Copy data and sort by comparator.
            {
                final ISong[] newsongs = new ISong[songs.length];
                // The array is copied so that sorting does not reorder the caller's array.
                System.arraycopy(songs, 0, newsongs, 0, newsongs.length);
                
                // Sort if asked.
                if (comparator != null)
                    Arrays.sort(newsongs, comparator);
                
                this.songs = newsongs;
            }

            // The tag is incremented for every call, including null or unchanged data.
            tag++;
        }
        
        // Fired after the lock is released.
        fireTableDataChanged();
    }

    /** Returns the current tag.
     * @return the current tag of the data in this model.
     */
    public synchronized int getTag()
    {
        return tag;
    }
}
