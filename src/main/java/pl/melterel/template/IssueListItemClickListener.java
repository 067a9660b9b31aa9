/*
 * Click callbacks from issue views. Each gets the issue id, and the button callbacks also get an
 * index naming which button was clicked.
 */
package pl.melterel.template;

public interface IssueListItemClickListener
{
void onCardClick (String id);
void onCoverClick (String id);
void onButtonUniClick (String id, int idx);
void onButtonUpdateClick (String id, int idx);
void onButtonDeleteClick (String id, int idx);
void onButtonSubscribeClick (String id);
void onButtonCancelClick (String id);
}
