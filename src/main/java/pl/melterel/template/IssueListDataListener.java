/*
 * Callbacks fired when an issue's status or progress changes, or when it is canceled.
 */
package pl.melterel.template;

interface IssueListDataListener
{
void onStatusChanged ();
void onProgressChanged ();
void onCanceled();
}
