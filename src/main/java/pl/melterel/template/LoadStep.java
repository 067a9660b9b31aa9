/*
 * Names the stages of the full data load reported through onLoadStepFinished.
 */
package pl.melterel.template;

public enum LoadStep {
    lsConnect, lsSendRegistration, lsHorBanner, lsVertBanner, lsRestorePurchases, lsIssueList, lsPreview, lsRefreshSubscriptions, lsSubscriptions, lsPrices

}
