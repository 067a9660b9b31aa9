/*
 * Contract for issue list rows: bind data, show and hide, set the click listener and set the
 * layout params.
 */
package pl.melterel.template;

import android.view.ViewGroup;

interface IssueListBaseItem
{
void setData (IssueListData data);
void onShow ();
void onHide ();
void setClickListener (IssueListItemClickListener listener);
void setLayoutParams (ViewGroup.LayoutParams params);
}
