package pl.melterel.template;

import android.view.View;

/**
 * Receives clicks on a CustomMenuItem; the view's id tells which item it is.
 */
interface CustomMenuItemClickListener {
    /**
     * view is the clicked CustomMenuItem itself, not its label.
     */
    void onMenuItemClick(View view);
}
