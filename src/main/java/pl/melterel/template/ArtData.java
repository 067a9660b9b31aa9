/*
 * Holds one article of an issue, built either from a database row with ar_ columns or from
 * separate values. getValues turns it back into a row tagged with the owning IssueManager's guid.
 * containsText searches the article file's text without regard to case, after tags and soft
 * hyphens have been removed. That text is loaded on the first search and cached.
 */
package pl.melterel.template;

import android.content.ContentValues;
import android.database.Cursor;

public class ArtData {
	private IssueManager im;
	private String id;
	private String href;
	private String path;
	private String title;
	private String section;
	private String url;
	private int artIndex;
	private String text = "";

	public ArtData(IssueManager im, Cursor c) {
		this.im = im;
		href = c.getString(c.getColumnIndex("ar_href"));
		// Cursor.getString returns null for a NULL column, so this constructor can keep null
		// strings, unlike the other constructor.
		path = c.getString(c.getColumnIndex("ar_path"));
		artIndex = c.getInt(c.getColumnIndex("ar_index"));
		title = c.getString(c.getColumnIndex("ar_title"));
		section = c.getString(c.getColumnIndex("ar_section"));
		url = c.getString(c.getColumnIndex("ar_url"));
		id = c.getString(c.getColumnIndex("ar_id"));
	}

	public ArtData(IssueManager im, String id, String href, String path, String title, String section, String url, int index) {
		this.im = im;
		this.id = id;
		this.href = href;
		this.path = path;
		// A null title, section or url becomes "", but id, href and path are stored as given.
		this.title = title != null ? title : "";
		this.section = section != null ? section : "";
		this.url = url != null ? url : "";
		this.artIndex = index;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getArtIndex() {
		return artIndex;
	}

	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("ar_isguid", im.guid);
		values.put("ar_href", href);
		values.put("ar_path", path);
		values.put("ar_index", artIndex);
		values.put("ar_title", title);
		values.put("ar_section", section);
		values.put("ar_url", url);
		values.put("ar_id", id);

		return values;
	}

	private String getText() {
		// The empty string also means "not loaded", so an article whose stripped text is empty is
		// read from its file again on every search.
		if(text.equals("")) {
			// strip soft hyphens so searches match hyphenated words
			text = Utils.removeTags(Utils.getTextFromFile(path)).replace("\u00AD", "").toLowerCase();
		}

		return text;
	}

	public boolean containsText(String str) {
		// Both sides are lowercased with the default locale, so the search ignores case. For
		// example, "Word" matches "word".
		return getText().contains(str.toLowerCase());
	}
}
