package pl.melterel.template;

/**
 * Click events from an issue view, keyed by issue id. idx picks the format for the buttons that
 * take one.
 */
public interface IssueListItemClickListener
{
void onCardClick (String id1);
void onCoverClick (String id1);
void onButtonUniClick (String id1, int idx);
void onButtonUpdateClick (String id1, int idx);
void onButtonDeleteClick (String id1, int idx);
void onButtonSubscribeClick (String id1);
void onButtonCancelClick (String id1);
}
