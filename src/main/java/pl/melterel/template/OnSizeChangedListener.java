/*
 * Callback that reports a sender object's new width and height.
 */
package pl.melterel.template;

public interface OnSizeChangedListener {

 public void sizeChanged(Object sender, int width, int height);

}
