/*
 * Adapts an IssueManager to the IssueListData interface the list views read. Every call goes
 * straight to the manager's fields or methods, listener registration included.
 */
package pl.melterel.template;

class IssueListProvider implements IssueListData {
    private IssueManager im;

    public IssueListProvider(IssueManager im) {
        this.im = im;
    }

    @Override
    public String getId() {
        return im.guid;
    }

    @Override
    public String getDate() {
        return im.dateStr;
    }

    @Override
    public String getTitle() {
        return im.issName;
    }

    @Override
    public String getText() {
        return im.issDesc;
    }

    @Override
    public String getPrice() {
        // A non-empty store price wins over the manager's own price. equals is called on
        // storePrice, so it must not be null.
        return !im.storePrice.equals("") ? im.storePrice : im.price;
    }

    @Override
    public void genScaledPreview(int width, int height, GenScaledPreviewListener genScaledPreviewListener) {
        // Scaling is handed to the manager's preview data object along with the caller's listener.
        im.getPrevData().genScaledPreview(width, height, genScaledPreviewListener);
    }

    @Override
    public IssueStatus getStatus() {
        return im.getStatus();
    }

    @Override
    public String getPhase() {
        return im.getPhase();
    }

    @Override
    public int getProgress() {
        return im.getProgress();
    }

    @Override
    public IssueManager.EPubFormat getEPubFormat() {
        return im.ePubFormat;
    }

    @Override
    public IssueManager.PdfFormat getPdfFormat() {
        return im.pdfFormat;
    }

    @Override
    public IssueManager.IssueFormat getFirstFormat() {
        // When both EPUB and PDF formats exist, the EPUB one counts as first; otherwise the
        // manager picks its only format.
        return isMultiFormat() ? getEPubFormat() : getOnlyIssueFormat();
    }

    @Override
    public boolean isMultiFormat() {
        return im.ePubFormat != null && im.pdfFormat != null;
    }

    @Override
    public IssueManager.IssueFormat getOnlyIssueFormat() {
        return im.getOnlyIssueFormat();
    }

    @Override
    public void addListener(IssueListDataListener issueListDataListener) {
        im.addListener(issueListDataListener);
    }

    @Override
    public void removeListener(IssueListDataListener issueListDataListener) {
        im.removeListener(issueListDataListener);
    }
}
