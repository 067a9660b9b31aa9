/*
 * Read model of one issue for list rows and dialogs. It offers text fields, progress, phase,
 * status and price, plus access to its formats. It can generate a scaled preview asynchronously
 * and takes listeners for status, progress and cancel changes.
 */
package pl.melterel.template;

interface IssueListData
{
String getId ();
String getDate ();
String getTitle ();
String getText ();
int getProgress ();
String getPhase ();
IssueStatus getStatus ();
String getPrice ();
void genScaledPreview (int w, int h, GenScaledPreviewListener listener);
boolean isMultiFormat();
void addListener (IssueListDataListener listener);
void removeListener (IssueListDataListener listener);

IssueManager.IssueFormat getFirstFormat();
IssueManager.IssueFormat getOnlyIssueFormat();
IssueManager.EPubFormat getEPubFormat();
IssueManager.PdfFormat getPdfFormat();
}
