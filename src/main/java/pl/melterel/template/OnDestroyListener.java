/*
 * Callback with no arguments that reports something was destroyed.
 */
package pl.melterel.template;

public interface OnDestroyListener {

    public void destroyed();
}
