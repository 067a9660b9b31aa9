/*
 * Callback receiving an issue manager together with its new status.
 */
package pl.melterel.template;

interface IssueStatusChangedListener {
    void onStatusChanged(IssueManager issueManager, IssueStatus status);
}
