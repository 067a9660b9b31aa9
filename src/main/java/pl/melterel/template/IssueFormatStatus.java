/*
 * Lists the states one issue format can be in, from no data to downloading.
 */
package pl.melterel.template;

public enum IssueFormatStatus { fstNoData, fstDownloaded, fstReady, fstDownloading, fstPreparing, fstDefault }
