/*
 * States an issue reports; the list filters on stNotPurchased.
 */
package pl.melterel.template;

public enum IssueStatus {
    stNotPurchased,
    stPurchased,
    stDownloading,
    stPreparing,
    stDowloaded,
    stDefault,
    stMultiFormat
}
