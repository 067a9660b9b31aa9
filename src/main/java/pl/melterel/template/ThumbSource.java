/*
 * Supplies thumbnail captions, image file paths and one shared size, by index.
 */
package pl.melterel.template;

public interface ThumbSource {
    public String getText(int i);
    public String getPixelFilePath(int i);

    public int getWidth();
    public int getHeight();
}
