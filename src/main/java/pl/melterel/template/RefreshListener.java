/*
 * Callbacks that receive an IssueListPageView at start, on list refresh and on finish.
 */
package pl.melterel.template;

public interface RefreshListener {

    void onStart(IssueListPageView view);

    void onRefreshList(IssueListPageView view);

    void onFinished(IssueListPageView view);
}
