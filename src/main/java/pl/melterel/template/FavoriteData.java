package pl.melterel.template;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One favourite: a page (PDF) or an article (EPUB) of an issue, stored in the favourites table.
 */
class FavoriteData {
    public String issueGuid;
    public Format format;
    public int index;
    /**
     * The first constructor leaves this 0 until it is set.
     */
    public int order;
    /**
     * getValues does not store this; it lives only in memory.
     */
    public boolean getting;

    public FavoriteData(String issueGuid, Format format, int index) {
        this.issueGuid = issueGuid;
        this.format = format;
        this.index = index;
    }

    public FavoriteData(Cursor c) {
        // The cursor must hold all four columns; a missing one gives index -1.
        issueGuid = c.getString(c.getColumnIndex(FilesDatabase.FAV_ISGUID));
        // The format is written with toString and read back with valueOf, so both must give the
        // constant's name; an unknown name throws.
        format = Format.valueOf(c.getString(c.getColumnIndex(FilesDatabase.FAV_FORMAT)));
        index = c.getInt(c.getColumnIndex(FilesDatabase.FAV_INDEX));
        order = c.getInt(c.getColumnIndex(FilesDatabase.FAV_ORDER));
    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(FilesDatabase.FAV_ISGUID, issueGuid);
        values.put(FilesDatabase.FAV_FORMAT, format.toString());
        values.put(FilesDatabase.FAV_INDEX, index);
        values.put(FilesDatabase.FAV_ORDER, order);
        return values;
    }

    public IssueManager getIssueManager() {
        return ProdManager.getInstance().findIssueByGuid(issueGuid);
    }

    /**
     * The article title once the issue's article list is loaded, otherwise the one-based number.
     */
    public String getTitle() {
        if (format == Format.fmtEPub) {
            IssueManager im = getIssueManager();
            if (im != null && im.ePubFormat != null && index < im.ePubFormat.getArtList().size())
                return im.ePubFormat.getArtList().get(index).getTitle();
        }
        // PDF pages and unresolved articles show index 0 as "1".
        return String.valueOf(index + 1);
    }

    public String getPixelFilePath() {
        return FavoriteManager.getInstance().getPixelFilePath(issueGuid, format, index);
    }

    /**
     * The size the image file was saved at; before it exists, the favourites' image box.
     */
    public int getImageWidth() {
        // This reads the file's size on each call; null means there is no file yet.
        int[] size = BitmapData.loadSize(getPixelFilePath());
        return size != null ? size[0] : FavoriteManager.getInstance().getImageWidth();
    }

    public int getImageHeight() {
        int[] size = BitmapData.loadSize(getPixelFilePath());
        return size != null ? size[1] : FavoriteManager.getInstance().getImageHeight();
    }
}
