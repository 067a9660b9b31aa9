/*
 * Tracks one issue of a publication: its metadata, its folder on disk, and up to two content
 * formats (EPUB and PDF). Each format downloads its data file, prepares it, and renders
 * thumbnails. getIssueAsync on a format first reads its saved flags from FilesDatabase. If nothing
 * is downloaded yet, it fetches ic.xml through loadIssueChangesAsync, parses it with IcParser in
 * processIssueChangesAsync, and downloads the data file with loadDataFileAsync. After that,
 * processDataFileAsync builds the index list and generateAsync renders thumbnails. Every format
 * status change calls notifyStatusChanged on the owning IssueManager, which derives the issue
 * status in computeStatus and tells its listeners and ProdManager. Thumbnail rendering runs one
 * format at a time across all issues, through a static flag and a waiting queue, and init must
 * create the issue folder before any format touches files.
 */
package pl.melterel.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Metadata fields are filled from outside, because the constructor sets none of them. init must
 * run before any method that builds a path, since issueDir stays null until then.
 */
public class IssueManager {
    public static IssueManager current;
    public volatile String guid = "";
    /**
     * Names the issue's folder under the issues directory in init, and takes part in toString,
     * getDbHash and dbEquals.
     */
    public volatile String date = "";
    /**
     * Unlike the other strings this one starts null, so it must be set before getDbHash or
     * dbEquals is called.
     */
    public volatile String dateStr;
    public volatile String issName = "";
    public volatile String issDesc = "";
    /**
     * Address that loadIssueChangesAsync downloads into ic.xml inside the issue folder.
     */
    public volatile String icUrl = "";
    public volatile String prevUrl = "";
    public volatile String serverPrevUrl = "";
    public volatile String productId = "";
    public volatile String price = "";
    public volatile String storePrice = "";
    public volatile SkuDetails skuDetails;
    /**
     * Gate for computeStatus: while false the issue reports stNotPurchased, whatever its formats
     * hold. updateSubscribed changes it on the ProdManager handler.
     */
    public volatile boolean isSubscribed;
    public volatile boolean prevFileOK;
    /**
     * Either format may be null when the issue lacks it. getDataFileAsync sets one to null when
     * ic.xml no longer gives its URL.
     */
    public volatile EPubFormat ePubFormat;
    public volatile PdfFormat pdfFormat;
    /**
     * Cached result of computeStatus, refreshed by notifyStatusChanged and computeCurrentStatus.
     */
    public volatile IssueStatus currentStatus;
    /**
     * Set from the OPF parse when it contains a meta element named cover.
     */
    public volatile boolean hasCover;
    /**
     * Parser of the last ic.xml read. Each processIssueChangesAsync run replaces it and hands it
     * to its listener.
     */
    private volatile IcParser icParser;
    private volatile IssuePrevData prevData;
    /**
     * Root for every path this class and its formats build, e.g. <issuesDir>/<date>/content.pdf.
     */
    private volatile File issueDir;
    private volatile File issuePrevDir;
    private IssueListProvider listProvider;
    /**
     * Last percentage passed to notifyProgress, which drops repeats of the same value.
     */
    private int progress;
    private ArrayList<IssueListDataListener> listeners;
    /**
     * ic.xml download in flight, or null once it ends in any way. While it is set, cancelLoading
     * cancels it instead of the formats' downloads.
     */
    private QueueAsyncTask iulTask;
    /**
     * Taken from the context in init, so getResources returns null before init.
     */
    private Resources res;

    private static final String TAG = IssueManager.class.getSimpleName();

    /**
     * The downloaded content.epub is unzipped into an epub folder. Its container.xml names the OPF
     * package, and the OPF spine becomes artList, one ArtData per article.
     */
    public static class EPubFormat extends IssueFormat {
        private volatile File epubDir;
        private volatile File artPrevDir;
        private ContainerParser containerParser;
        private OpfParser opfParser;
        /**
         * Articles in spine order; after processing, entry i of indexList refers to artList entry
         * i.
         */
        private ArrayList<ArtData> artList;

        private static final String TAG = EPubFormat.class.getSimpleName();

        /**
         * Leaves im, format and thumbs null, so init and processing need the two-argument
         * constructor.
         */
        public EPubFormat() {
            super();
            artList = new ArrayList<ArtData>();
        }

        public EPubFormat(IssueManager issueManager) {
            super(issueManager, Format.fmtEPub);
            artList = new ArrayList<ArtData>();
        }

        @Override
        public void init() {
            super.init();

            // Per-article previews live in <issueDir>/artprev, apart from the extracted content.
            artPrevDir = new File(im.issueDir.getPath() + "/artprev");
            artPrevDir.mkdir();

            epubDir = new File(im.issueDir.getPath() + "/epub");
            epubDir.mkdir();
        }

        /**
         * The archive sits beside the epub folder, e.g. <issueDir>/content.epub, not inside it.
         */
        private String getEPubPath(){
            return im.issueDir.getPath() + "/" + epubName;
        }

        @Override
        public void deletePrev() {
            Utils.deleteDir(artPrevDir, true);

            thumbsRendered = false;
            save();
        }

        @Override
        public void deletePrevAsync(final TaskListener listener) {
            QueueAsyncTask task = new QueueAsyncTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    EPubFormat.this.deletePrev();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    super.onPostExecute(result);
                }
            };
            AsyncTaskQueue.getHelperInstance().addTask(task, false);
        }

        @Override
        public void processDataFileAsync(final WebView wvRender, final TaskListener listener) {
            // Thumbnail size comes from the render WebView's current width and height, read on the
            // calling thread before the background work starts.
            thumbs.setSize(new PointF(wvRender.getWidth(), wvRender.getHeight()));

            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // When the database already holds this issue's articles, extraction and
                    // parsing are skipped and the stored copy is read through getArts. Otherwise
                    // the archive is unpacked, parsed and stored with setArts.
                    boolean artsInDb = FilesDatabase.getInstance().hasArts(im);
                    if (!artsInDb) {
                        // Old previews go first and thumbsRendered is saved as false, so
                        // thumbnails are rebuilt for the freshly parsed list.
                        deletePrev();

                        // A failed extraction ends the task with false, which onPostExecute
                        // reports as code 9 with the data-file error string.
                        if (!Utils.extractZip(getEPubPath(), epubDir.getPath())) {
                            return false;
                        }

                        try {
                            // Order matters: parseOpf reads the OPF path that parseContainer
                            // stored in containerParser.
                            parseContainer();
                            parseOpf();

                            // The parsed list replaces artList as a whole, and hasCover on the
                            // issue follows the OPF's cover meta.
                            artList = opfParser.getArtList();
                            im.hasCover = opfParser.hasCover();

                            // Reached only after both parses succeed, so a failed parse stores
                            // nothing in the database.
                            FilesDatabase.getInstance().setArts(im);
                        } catch(ParserConfigurationException e) {
                            return false;
                        } catch(SAXException e) {
                            return false;
                        } catch(IOException e) {
                            return false;
                        }
                    } else {
                        FilesDatabase.getInstance().getArts(im);
                    }

                    // Rebuilt on both branches as 0..n-1; e.g. three articles give [0, 1, 2].
                    indexList.clear();
                    for (int i=0; i<artList.size(); i++) {
                        indexList.add(i);
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (listener != null) {
                        if (result) {
                            listener.onFinished();
                        } else {
                            listener.onError(9, im.getResources().getString(R.string.error_data_file));
                        }
                    }
                }
            };

            // Started with a plain AsyncTask.execute, not through the AsyncTaskQueue used by the
            // other tasks here.
            task.execute();
        }

        private void parseContainer() throws ParserConfigurationException, SAXException, IOException {
            // container.xml is read from its fixed place inside the extracted archive, e.g.
            // <epubDir>/META-INF/container.xml.
            String containerPath = epubDir.getPath() + "/META-INF/container.xml";

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxp = spf.newSAXParser();
            containerParser = new ContainerParser();
            saxp.parse(new File(containerPath), containerParser);
        }

        /**
         * Needs containerParser from parseContainer. The OPF path is resolved against epubDir,
         * e.g. full-path OEBPS/content.opf gives <epubDir>/OEBPS/content.opf.
         */
        private void parseOpf() throws ParserConfigurationException, SAXException, IOException {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxp = spf.newSAXParser();
            opfParser = new OpfParser();
            saxp.parse(new File(EPubFormat.this.containerParser.getOpfPath()), opfParser);
        }

        @Override
        public void loadDataFileAsync(IcParser icParser, final TaskListener listener) {
            String url = icParser.getEpubUrl();
            int size = icParser.getEpubSize();

            doLoadDataFileAsync(url, getEPubPath(), size, listener);
        }

        @Override
        public void clear() {
            artList.clear();
            super.clear();
        }

        @Override
        public void delete() {
            Utils.deleteDir(artPrevDir, true);

            Utils.deleteDir(epubDir, true);

            new File(getEPubPath()).delete();

            super.delete();
        }

        @Override
        public void deleteAsync(final TaskListener listener) {
            QueueAsyncTask task = new QueueAsyncTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    EPubFormat.this.delete();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    EPubFormat.this.changeStatus(IssueFormatStatus.fstNoData);
                    if (listener != null) {
                        listener.onFinished();
                    }
                    super.onPostExecute(result);
                }
            };
            AsyncTaskQueue.getHelperInstance().addTask(task, false);
        }

        public ArrayList<ArtData> getArtList() {
            return artList;
        }

        public int getArtCount() {
            return artList.size();
        }

        public File getArtPrevDir() {
            return artPrevDir;
        }

        public boolean thumbsGeneratingEnabled() {
            return true;
        }

        /*******
         *
         *   OPF PARSER
         *
         ******/
        private class OpfParser extends DefaultHandler {
            /**
             * Spine position given to the next ArtData, counting from 0 in document order.
             */
            private int idx;
            private HashMap<String, String> mfe; //id -> href
            private ArrayList<ArtData> adl; //article data (same order as in spine)
            /**
             * Only whether a cover meta was seen is kept; its content attribute is not read.
             */
            private boolean coverTagExist;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                switch(qName) {
                    // Manifest items must come before the spine. An itemref whose idref is not yet
                    // in mfe gets a null src, and its path then ends in /null.
                    case "item":
                        String id = attributes.getValue("id");
                        String href = attributes.getValue("href");
                        mfe.put(id, href);
                        break;
                    case "itemref":
                        String idref = attributes.getValue("idref");
                        String src = mfe.get(idref);
                        String artTitle = attributes.getValue("title");
                        String artSection = attributes.getValue("section");
                        String artUrl = attributes.getValue("url");
                        // With OPF dir <epubDir>/OEBPS and href ch1.xhtml, the article path is
                        // <epubDir>/OEBPS/ch1.xhtml. Title, section and url are read straight from
                        // itemref attributes and are null when absent.
                        ArtData art = new ArtData(im, idref, src, containerParser.getOpfDir() + "/"
                                + src, artTitle, artSection, artUrl, idx);
                        adl.add(art);
                        idx++;
                        break;
                    case "meta":
                        String metaName = attributes.getValue("name");
                        if (metaName!=null && metaName.equals("cover")) {
                            coverTagExist = true;
                        }
                        break;
                }
            }

            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // External entities are never loaded
                return new InputSource(new StringReader(""));
            }

            public ArrayList<ArtData> getArtList() { return adl; }

            public boolean hasCover() { return coverTagExist; }

            /**
             * Fresh per parse: parseOpf creates a new OpfParser each time, so idx, mfe and adl
             * start empty.
             */
            public OpfParser(){
                idx = 0;
                mfe = new HashMap<String, String>();
                adl = new ArrayList<ArtData>();
                coverTagExist = false;
            }
        }

        /******
         *
         *   CONTAINER PARSER
         *
         ******/
        private class ContainerParser extends DefaultHandler {
            /**
             * Relative full-path taken from container.xml; it stays null if no rootfile with the
             * OPF media type is seen.
             */
            private String opfPath;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // When several rootfiles carry the OPF media type, the last one read wins, because
                // each match overwrites opfPath.
                if (qName.equals("rootfile")) {
                    if (attributes != null && attributes.getValue("media-type").equals("application/oebps-package+xml")) {
                        opfPath = attributes.getValue("full-path");
                    }
                }
            }

            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // External entities are never loaded
                return new InputSource(new StringReader(""));
            }

            /**
             * Joins epubDir and full-path, e.g. OEBPS/content.opf gives
             * <epubDir>/OEBPS/content.opf.
             */
            public String getOpfPath () {
                return epubDir.getPath() + "/" + opfPath;
            }

            /**
             * Cuts at the last slash: <epubDir>/OEBPS/content.opf gives <epubDir>/OEBPS, the base
             * for every item href.
             */
            public String getOpfDir () {
                return getOpfPath().substring(0, getOpfPath().lastIndexOf("/"));
            }
        }
    }

    /**
     * content.pdf is opened as a PdfDocument whose pages become indexList entries. Page previews
     * go to the pageprev folder.
     */
    public static class PdfFormat extends IssueFormat {
        private static final String TAG = PdfFormat.class.getSimpleName();

        /**
         * Open document, or null before processing and after clear. getDocument hands it out, so
         * holders must stop using it once clear runs.
         */
        private PdfDocument pdfDoc;
        public volatile File pagePrevDir;

        public PdfFormat() {
            super();
        }

        public PdfFormat(IssueManager issueManager) {
            super(issueManager, Format.fmtPdf);
        }

        @Override
        public void init() {
            super.init();

            pagePrevDir = new File(im.issueDir.getPath() + "/pageprev");
            pagePrevDir.mkdir();
        }

        @Override
        public void processDataFileAsync(final WebView wvRender, final TaskListener listener) {
            QueueAsyncTask task = new QueueAsyncTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The PDF is opened here and closed in clear(), or here when it is opened again.
                    // Page 0 sets the thumbnail size for every page.
                    if (pdfDoc != null) {
                        pdfDoc.close();
                    }
                    pdfDoc = new PdfDocument(getPdfPath(), null);

                    thumbs.setSize(pdfDoc.getPageSize(0));

                    int pageCount = pdfDoc.getPageCount();
                    indexList.clear();
                    // One entry per page: a 12-page file gives indexList 0..11.
                    for (int i = 0; i < pageCount; i++) {
                        indexList.add(i);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    super.onPostExecute(result);
                }
            };
            AsyncTaskQueue.getPdfRenderInstance().renew();
            AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
        }

        @Override
        public void loadDataFileAsync(IcParser icParser, final TaskListener listener) {
            String url = icParser.getPdfUrl();
            int size = icParser.getPdfSize();

            doLoadDataFileAsync(url, getPdfPath(), size, listener);
        }

        private String getPdfPath() {
            return im.issueDir.getPath() + "/" + pdfName;
        }

        @Override
        public void clear() {
            if (pdfDoc != null) {
                pdfDoc.close();
                pdfDoc = null;
            }

            super.clear();
        }

        @Override
        public void deletePrev() {
            Utils.deleteDir(pagePrevDir, true);

            thumbsRendered = false;
            save();
        }

        @Override
        public void deletePrevAsync(final TaskListener listener) {
            QueueAsyncTask task = new QueueAsyncTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    PdfFormat.this.deletePrev();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    super.onPostExecute(result);
                }
            };
            AsyncTaskQueue.getHelperInstance().addTask(task, false);
        }

        @Override
        public void delete(){
            Utils.deleteDir(pagePrevDir, true);

            new File(getPdfPath()).delete();

            super.delete();
        }

        @Override
        public void deleteAsync(final TaskListener listener) {
            QueueAsyncTask task = new QueueAsyncTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    PdfFormat.this.delete();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // As with EPUB, the status becomes fstNoData on the main thread before the
                    // listener fires.
                    PdfFormat.this.changeStatus(IssueFormatStatus.fstNoData);
                    if (listener != null) {
                        listener.onFinished();
                    }
                    super.onPostExecute(result);
                }
            };
            AsyncTaskQueue.getHelperInstance().addTask(task, false);
        }

        public PdfDocument getDocument() {
            return pdfDoc;
        }

        public File getPagePrevDir() {
            return pagePrevDir;
        }

        public boolean thumbsGeneratingEnabled() {
            return true;
        }
    }

    /**
     * Holds the lifecycle shared by both formats. The saved flags (downloaded, thumbsRendered,
     * ready, modDate) are loaded and saved through FilesDatabase, and status changes reach the
     * owning IssueManager through fireIfStatusChanged. Subclasses decide how the data file is
     * fetched, processed and deleted.
     */
    public static abstract class IssueFormat {

        /**
         * Positions of the items to show, articles or pages. processDataFileAsync fills it and
         * clear empties it.
         */
        protected volatile ArrayList<Integer> indexList;
        protected volatile ThumbManager thumbs;
        protected volatile IssueFormatStatus currentStatus;
        /**
         * Download in flight, or null once it finishes, fails or is cancelled; cancelLoading acts
         * on it.
         */
        protected volatile QueueAsyncTask dataFileLoadingTask;
        /**
         * Static, so only one format of any issue renders thumbnails at a time. generateAsync sets
         * it, and its finish, error or cancel clears it.
         */
        protected static boolean generatingThumbs;
        /**
         * Requests made while generatingThumbs was set. startNextWaitingGeneration takes them
         * oldest first, and a cancel empties the whole list.
         */
        protected static ArrayList<GeneratingQueueItem> waitingForThumbGen = new ArrayList<>();

        /**
         * True once the data is processed and thumbnails exist; while it holds, getIssueAsync
         * returns at once.
         */
        public volatile boolean ready;
        public volatile boolean downloaded;
        public volatile boolean update;
        public volatile boolean thumbsRendered;
        public volatile String serverModDate = "";
        /**
         * modDate is the server date of the copy on disk. endLoadingDataFile copies it from
         * serverModDate, and hasUpdate compares the two as strings.
         */
        public volatile String modDate = "";
        public volatile Format format;
        public volatile int lastIndex;
        public IssueManager im;

        private static final String TAG = IssueFormat.class.getSimpleName();

        public IssueFormat() {
            indexList = new ArrayList<>();
            currentStatus = IssueFormatStatus.fstNoData;
        }

        public IssueFormat(IssueManager issueManager, Format frm) {
            this();
            im = issueManager;
            format = frm;
            // ThumbManager receives this format, so it can reach the index list and format data
            // while rendering.
            thumbs = new ThumbManager(this);
        }

        public IssueFormat(IssueManager issueManager, Format frm, String serverModDate) {
            this(issueManager, frm);
            // serverModDate set here is what endLoadingDataFile later copies into modDate.
            this.serverModDate = serverModDate;
        }

        public String toString() {
            return String.format("IssueFormat[%s][%s]", im, format);
        }

        public void load() {
            // Synchronous database read that refreshes this format's saved fields in place.
            FilesDatabase.getInstance().loadIssueFormat(this);
        }

        public void loadAsync(TaskListener listener) {
            FilesDatabase.getInstance().loadIssueFormatAsync(this, listener);
        }

        public void save() {
            FilesDatabase.getInstance().saveIssueFormat(this);
        }

        public void saveAsync(TaskListener listener) {
            FilesDatabase.getInstance().saveIssueFormatAsync(this, listener);
        }

        /**
         * Brings the format to ready by one of three paths. If it is already ready, it returns at
         * once. If it is downloaded but not ready, it processes the file and renders thumbnails
         * only when none are recorded. If it is not downloaded, it downloads, processes and always
         * renders. Each failure sets the status back to its default before the listener hears
         * onError.
         */
        public void getIssueAsync(final WebView wvRender, final TaskListener listener) {
            if (ready) {
                if (listener != null) {
                    listener.onFinished();
                }
            } else {
                // The database load comes first, so downloaded and thumbsRendered reflect what is
                // saved rather than stale memory.
                loadAsync(new TaskListener() {
                    @Override
                    public void onFinished() {
                        if (downloaded) {
                            processDataFileAsync(wvRender, new TaskListener() {
                                @Override
                                public void onFinished() {
                                    // Thumbnails saved earlier are reused; only the ready flag and
                                    // status change.
                                    if (thumbsRendered) {
                                        ready = true;
                                        changeStatus(IssueFormatStatus.fstDefault);
                                        if (listener != null) {
                                            listener.onFinished();
                                        }
                                    } else {
                                        generateAsync(wvRender, new TaskListener() {
                                            @Override
                                            public void onFinished() {
                                                ready = true;
                                                changeStatus(IssueFormatStatus.fstDefault);
                                                if (listener != null) {
                                                    listener.onFinished();
                                                }
                                            }

                                            @Override
                                            public void onError(int reason, String msg) {
                                                changeStatus(IssueFormatStatus.fstDefault);
                                                if (listener != null) {
                                                    listener.onError(reason, msg);
                                                }
                                            }

                                            @Override
                                            public void onCanceled() {
                                                if (listener != null) {
                                                    listener.onCanceled();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(int reason, String msg) {
                                    changeStatus(IssueFormatStatus.fstDefault);
                                    if (listener != null) {
                                        listener.onError(reason, msg);
                                    }
                                }
                            });
                        } else {
                            // Marked as downloading at once, so the issue shows that phase while
                            // ic.xml is still being fetched.
                            changeStatus(IssueFormatStatus.fstDownloading);
                            getDataFileAsync(wvRender, new TaskListener() {
                                @Override
                                public void onFinished() {
                                    processDataFileAsync(wvRender, new TaskListener() {
                                        @Override
                                        public void onFinished() {
                                            // After a fresh download thumbnails are rendered
                                            // again, whatever thumbsRendered held before.
                                            generateAsync(wvRender, new TaskListener() {
                                                @Override
                                                public void onFinished() {
                                                    ready = true;
                                                    changeStatus(IssueFormatStatus.fstDefault);
                                                    if (listener != null) {
                                                        listener.onFinished();
                                                    }
                                                }

                                                @Override
                                                public void onError(int reason, String msg) {
                                                    changeStatus(IssueFormatStatus.fstDefault);
                                                    if (listener != null) {
                                                        listener.onError(reason, msg);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(int reason, String msg) {
                                            changeStatus(IssueFormatStatus.fstDefault);
                                            if (listener != null) {
                                                listener.onError(reason, msg);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(int reason, String msg) {
                                    changeStatus(IssueFormatStatus.fstDefault);
                                    if (listener != null) {
                                        listener.onError(reason, msg);
                                    }
                                }

                                @Override
                                public void onCanceled() {
                                    changeStatus(IssueFormatStatus.fstDefault);
                                    if (listener != null){
                                        listener.onCanceled();
                                    }
                                }
                            });
                        }
                    }
                });
            }

        }

        /**
         * Chain: check the network, mark the format downloading, reset progress, fetch and parse
         * ic.xml, then either drop a format the server no longer lists or download this format's
         * file. Without a connection it fails at once with code 25 and the no-network string.
         */
        private void getDataFileAsync(final WebView wvRender, final TaskListener listener) {
            Context context = wvRender.getContext();
            if (Utils.hasConnection(context)) {
                changeStatusAsync(IssueFormatStatus.fstDownloading, new TaskListener() {
                    @Override
                    public void onFinished() {
                        im.notifyProgress(0);
                        im.loadIssueChangesAsync(new TaskListener() {
                            @Override
                            public void onFinished() {
                                im.processIssueChangesAsync(new TypedTaskListener<IcParser>() {
                                    @Override
                                    public void onFinished(IcParser icParser) {
                                        // True when ic.xml still gives a URL for this object's own
                                        // format.
                                        boolean newFormatExist = (format == Format.fmtEPub && icParser.getEpubUrl() != null)
                                                || (format == Format.fmtPdf && icParser.getPdfUrl() != null);

                                        // These checks look at both formats, not only this one. If
                                        // ic.xml lacks the EPUB URL while an EPUB format exists,
                                        // that record is deleted and this request fails with code
                                        // 12, even when this object is the PDF. The EPUB check
                                        // comes first, so at most one format is dropped per call.
                                        if (im.ePubFormat != null && icParser.getEpubUrl() == null) {
                                            FilesDatabase.getInstance().deleteIssueFormatAsync(im.ePubFormat, new TaskListener() {
                                                @Override
                                                public void onFinished() {
                                                    // The field is cleared before notifyStatusChanged,
                                                    // so computeStatus already treats the issue as
                                                    // having a single format.
                                                    im.ePubFormat = null;
                                                    im.notifyStatusChanged();
                                                    if (listener != null) {
                                                        listener.onError(12, im.getResources().getString(R.string.error_no_content));
                                                    }
                                                }
                                            });
                                        } else if (im.pdfFormat != null && icParser.getPdfUrl() == null) {
                                            FilesDatabase.getInstance().deleteIssueFormatAsync(im.pdfFormat, new TaskListener() {
                                                @Override
                                                public void onFinished() {
                                                    im.pdfFormat = null;
                                                    im.notifyStatusChanged();
                                                    if (listener != null) {
                                                        listener.onError(12, im.getResources().getString(R.string.error_no_content));
                                                    }
                                                }
                                            });
                                        } else if (newFormatExist) {
                                            // Reached only when no existing format lost its URL
                                            // and this format's own URL is present.
                                            loadDataFileAsync(icParser, new TaskListener(listener) {
                                                @Override
                                                public void onFinished() {
                                                    if (listener != null) {
                                                        listener.onFinished();
                                                    }
                                                }

                                                @Override
                                                public void onError(int reason, String msg) {
                                                    if (listener != null) {
                                                        listener.onError(reason, msg);
                                                    }
                                                }
                                            });
                                        } else {
                                            // No format is dropped here, but this format has no
                                            // URL, so it fails with code 12 and deletes nothing.
                                            if (listener != null) {
                                                listener.onError(12, im.getResources().getString(R.string.error_no_content));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(int reason, String msg) {
                                        if (listener != null) {
                                            listener.onError(reason, msg);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(int reason, String msg) {
                                if (listener != null) {
                                    listener.onError(reason, msg);
                                }
                            }

                            @Override
                            public void onCanceled() {
                                if (listener != null) {
                                    listener.onCanceled();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int reason, String msg) {
                        if (listener != null) {
                            listener.onError(reason, msg);
                        }
                    }
                });
            } else if (listener != null) {
                listener.onError(25, context.getString(R.string.error_no_network));
            }
        }

        public void computeCurrentStatus() {
            // Sets the status from the in-memory flags without notifying anyone;
            // IssueManager.computeCurrentStatus calls it before deriving the issue status.
            currentStatus = computeDefaultStatus();
        }

        public void changeStatus(IssueFormatStatus status) {
            // fstDefault is never stored as such. It is replaced by what the flags give, e.g.
            // downloaded true and ready false gives fstDownloaded.
            if (status == IssueFormatStatus.fstDefault) {
                fireIfStatusChanged(computeDefaultStatus(), null);
            } else {
                fireIfStatusChanged(status, null);
            }
        }

        public void changeStatusAsync(final IssueFormatStatus status, final TaskListener listener) {
            // Unlike changeStatus, fstDefault first reloads the flags from the database, so the
            // result matches what is saved. Any other status is applied at once, and the listener
            // still fires.
            if (status == IssueFormatStatus.fstDefault) {
                computeDefaultStatusAsync(new TypedTaskListener<IssueFormatStatus>() {
                    @Override
                    public void onFinished(IssueFormatStatus status) {
                        fireIfStatusChanged(status, listener);
                    }
                });
            } else {
                fireIfStatusChanged(status, listener);
            }
        }

        private void fireIfStatusChanged(IssueFormatStatus status, TaskListener listener) {
            // Issue listeners are told only of a real change, while the caller's listener always
            // fires, so callers can chain further steps on it.
            if (status != currentStatus) {
                currentStatus = status;
                im.notifyStatusChanged();
            }

            if (listener != null) {
                listener.onFinished();
            }
        }

        private IssueFormatStatus computeDefaultStatus() {
            // ready outranks downloaded: with both true the result is fstReady; with neither it is
            // fstNoData.
            if (ready) {
                return IssueFormatStatus.fstReady;
            } else if (downloaded) {
                return IssueFormatStatus.fstDownloaded;
            }
            return IssueFormatStatus.fstNoData;
        }

        private void computeDefaultStatusAsync(final TypedTaskListener<IssueFormatStatus> listener) {
            loadAsync(new TaskListener() {
                @Override
                public void onFinished() {
                    IssueFormatStatus status = computeDefaultStatus();
                    if (listener != null) {
                        listener.onFinished(status);
                    }
                }
            });
        }

        public abstract void processDataFileAsync(WebView wvRender, final TaskListener listener);

        public abstract void loadDataFileAsync(IcParser icParser, TaskListener listener);

        public abstract void deletePrev();

        public abstract void deletePrevAsync(TaskListener listener);

        public abstract void deleteAsync(TaskListener listener);

        public abstract boolean thumbsGeneratingEnabled();

        public void init() {
        }

        protected void endLoadingDataFile(final TaskListener listener) {
            // The download is over, so cancelLoading no longer reaches this task.
            dataFileLoadingTask = null;

            downloaded = true;
            // modDate takes serverModDate, so hasUpdate is false after a completed download until
            // the server date moves again.
            modDate = serverModDate;

            saveAsync(new TaskListener() {
                @Override
                public void onFinished() {
                    // Progress reads 100 only after the flags are saved, just before the listener
                    // runs.
                    im.notifyProgress(100);
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
        }

        /**
         * Queues a GET into targetPath on the load queue and keeps the task, so cancelLoading can
         * reach it. The given listener receives progress, errors and the final result.
         */
        public void doLoadDataFileAsync(final String url, String targetPath, int maxSize, final TaskListener listener) {
            FileLoadTask task = new FileLoadTask("GET", url, targetPath, null, true);
            task.setMaxProgress(maxSize);
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    endLoadingDataFile(listener);
                }

                @Override
                public void onError(int reason, String msg) {
                    dataFileLoadingTask = null;
                    im.notifyProgress(0);
                    if (listener != null) {
                        listener.onError(reason, msg);
                    }
                }

                @Override
                public void onProgress(int progress, int total) {
                    // Uses long arithmetic because 100 times a large byte count overflows int:
                    // 50,000,000 of 200,000,000 gives 5,000,000,000 / 200,000,000 = 25.
                    im.notifyProgress((int) (100L * progress / total));
                    if (listener != null) {
                        listener.onProgress(progress, total);
                    }
                }

                @Override
                public void onCanceled() {
                    dataFileLoadingTask = null;
                    im.notifyProgress(0);
                    // Cancelling restores the default status from the database before the caller
                    // hears onCanceled.
                    changeStatusAsync(IssueFormatStatus.fstDefault, new TaskListener() {
                        @Override
                        public void onFinished() {
                            if (listener != null) {
                                listener.onCanceled();
                            }
                        }
                    });
                }
            });
            AsyncTaskQueue.getLoadInstance().addTask(task, false);
            dataFileLoadingTask = task;
        }

        public void cancelLoading() {
            // Does nothing when no download is recorded.
            if (dataFileLoadingTask != null) {
                dataFileLoadingTask.cancel();
            }
        }

        public void cancelGenerating() {
            // Cancels through ThumbManager; the generateAsync cancel callback then resets the
            // shared flag and the waiting queue.
            thumbs.cancel();
        }

        public void cancelAll() {
            cancelLoading();
            cancelGenerating();
        }

        public void clear() {
            // Only memory is reset; downloaded, thumbsRendered and the files stay, so
            // getIssueAsync can later process the file again without downloading.
            indexList.clear();
            ready = false;
        }

        public void clearAsync(TaskListener listener) {
            // The status is then recomputed from a fresh database load before the listener fires.
            clear();
            changeStatusAsync(IssueFormatStatus.fstDefault, listener);
        }

        public boolean hasUpdate() {
            // Dates are compared as strings, so they must sort in time order. Only downloaded or
            // ready formats can report an update; after delete modDate is empty, but the status is
            // then no longer downloaded or ready.
            return (currentStatus == IssueFormatStatus.fstDownloaded || currentStatus == IssueFormatStatus.fstReady)
                    && modDate.compareTo(serverModDate) < 0;
        }

        /**
         * Marks the format fstPreparing, then either renders thumbnails now or parks the request
         * in waitingForThumbGen when another format holds generatingThumbs. Each finished run
         * starts the next waiting one.
         */
        public void generateAsync(final WebView renderView, final TaskListener listener) {
            changeStatusAsync(IssueFormatStatus.fstPreparing, new TaskListener() {
                @Override
                public void onFinished() {
                    im.notifyProgress(0);
                    if (!generatingThumbs) {
                        generatingThumbs = true;
                        thumbs.generateAsync(renderView, new TaskListener() {
                            @Override
                            public void onFinished() {
                                // thumbsRendered is saved before the flag is released, so a crash
                                // after this point does not render again.
                                thumbsRendered = true;
                                saveAsync(new TaskListener() {
                                    @Override
                                    public void onFinished() {
                                        im.notifyProgress(0);
                                        changeStatus(IssueFormatStatus.fstDefault);
                                        generatingThumbs = false;
                                        startNextWaitingGeneration();
                                        if (listener != null) {
                                            listener.onFinished();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(int reason, String msg) {
                                // A rendering error is still recorded as thumbsRendered and
                                // reported as finished, so the format becomes usable without a
                                // complete set of thumbnails.
                                thumbsRendered = true;
                                saveAsync(new TaskListener() {
                                    @Override
                                    public void onFinished() {
                                        im.notifyProgress(0);
                                        changeStatus(IssueFormatStatus.fstDefault);
                                        generatingThumbs = false;
                                        startNextWaitingGeneration();
                                        if (listener != null) {
                                            listener.onFinished();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCanceled() {
                                im.notifyProgress(0);
                                changeStatus(IssueFormatStatus.fstDefault);
                                generatingThumbs = false;
                                // Cancelling drops every queued request, not just this one. Each
                                // gets its status back and is told of the cancel.
                                ArrayList<GeneratingQueueItem> dropped = new ArrayList<>(waitingForThumbGen);
                                waitingForThumbGen.clear();
                                for (GeneratingQueueItem item : dropped) {
                                    item.issueFormat.changeStatus(IssueFormatStatus.fstDefault);
                                    if (item.listener != null) {
                                        item.listener.onCanceled();
                                    }
                                }
                                if (listener != null) {
                                    listener.onCanceled();
                                }
                            }
                        });
                    } else {
                        // The parked format stays fstPreparing until its turn comes or a cancel
                        // resets it.
                        waitingForThumbGen.add(new GeneratingQueueItem(IssueFormat.this, renderView, listener));
                    }
                }
            });
        }

        public void startNextWaitingGeneration() {
            // Takes the oldest request and reruns generateAsync for it. Since the queue is static,
            // the format may belong to another issue.
            if (waitingForThumbGen.size() > 0) {
                GeneratingQueueItem item = waitingForThumbGen.remove(0);
                item.issueFormat.generateAsync(item.renderView, item.listener);
            }
        }

        public ArrayList<Integer> getIndexList() {
            return indexList;
        }

        public ThumbSource getThumbs() {
            return thumbs;
        }

        public void delete() {
            // The cleared flags are saved before the record is removed, in that order.
            ready = false;
            downloaded = false;
            thumbsRendered = false;
            modDate = "";
            lastIndex = 0;
            save();
            FilesDatabase.getInstance().deleteIssueFormat(this);
        }

        public IssueFormatStatus getStatus() {
            return currentStatus;
        }

        public int getDbHash() {
            // Only serverModDate takes part in hashing and dbEquals, so records that compare equal
            // also hash equal.
            return serverModDate.hashCode();
        }

        public boolean dbEquals(IssueFormat o) {
            return serverModDate.equals(o.serverModDate);
        }
    }

    /**
     * Reads ic.xml. The text of each element is gathered between its start and end tags, and the
     * six known element names fill the fields; other elements are ignored.
     */
    public class IcParser extends DefaultHandler {
        private StringBuilder valBuild;
        private String epubUrl;
        private int epubSize;
        private String epubModDate;
        private String pdfUrl;
        private int pdfSize;
        private String pdfModDate;

        public IcParser() {
            super();
            // One buffer is reused for every element and its length reset at each start tag,
            // instead of allocating a new one per value.
            valBuild = new StringBuilder(300);
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes)
                throws SAXException {
            // Reset at each start tag, so a value never carries text from an earlier element.
            valBuild.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // The parser may deliver one text node in several calls, hence appending rather than
            // assigning.
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Surrounding whitespace is trimmed, e.g. a padded "1024" inside es gives 1024.
            String val = valBuild.toString().trim();

            switch(qName) {
                case "eu":
                    epubUrl = val;
                    break;
                case "es":
                    // Sizes are parsed as int and later become the download's progress maximum.
                    epubSize = Integer.valueOf(val);
                    break;
                case "emd":
                    // Dates are passed through Utils.dateToUTC before being stored.
                    epubModDate = Utils.dateToUTC(val);
                    break;
                case "pdu":
                    pdfUrl = val;
                    break;
                case "pds":
                    pdfSize = Integer.valueOf(val);
                    break;
                case "pdmd":
                    pdfModDate = Utils.dateToUTC(val);
                    break;
            }
        }

        public String getEpubUrl() {
            return epubUrl;
        }

        public int getEpubSize() {
            return epubSize;
        }

        public String getEpubModDate() {
            return epubModDate;
        }

        public String getPdfUrl() {
            return pdfUrl;
        }

        public int getPdfSize() {
            return pdfSize;
        }

        public String getPdfModDate() {
            return pdfModDate;
        }
    }

    /*****
     *  XML ---- ic.xml elements
     *
     *          eu (EPUB URL)
     *          es (EPUB size)
     *          emd (EPUB modification date)
     *          pdu (PDF URL)
     *          pds (PDF size)
     *          pdmd (PDF modification date)
     *
     *****/

    public IssueManager() {
        // The preview data and list provider get this manager from the start; files and resources
        // come later in init.
        prevData = new IssuePrevData(this);
        listProvider = new IssueListProvider(this);
        listeners = new ArrayList<>();
    }

    /**
     * Must run before any file access. It creates <issuesDir>/<date> and its issueprev folder,
     * keeps the resources, then lets each present format create its own folders.
     */
    public void init(Context ctx, TaskListener taskListener) {
        issueDir = new File(ProdManager.getInstance().getIssuesDir() + "/" + date);
        issueDir.mkdir();
        issuePrevDir = new File(issueDir.getPath() + "/" + "issueprev");
        issuePrevDir.mkdir();

        res = ctx.getResources();

        if (ePubFormat != null) {
            ePubFormat.init();
        }
        if (pdfFormat != null) {
            pdfFormat.init();
        }
    }

    /**
     * Downloads icUrl with GET into ic.xml in issueDir on the load queue. Any download error
     * reaches the listener as code 6 with the connect-error string.
     */
    public void loadIssueChangesAsync(final TaskListener listener) {
        FileLoadTask task = new FileLoadTask("GET", icUrl, getIssueChangesPath(), null, true);
        task.setFileLoadTaskListener(new TaskListener(listener) {
            @Override
            public void onFinished() {
                // Cleared on every outcome, so cancelLoading falls back to the format downloads
                // afterwards.
                iulTask = null;
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onError(int code, String descr) {
                iulTask = null;
                if (listener != null) {
                    listener.onError(6, res.getString(R.string.error_connect));
                }
            }

            @Override
            public void onCanceled() {
                iulTask = null;
                notifyCanceled();
                if (listener != null) {
                    listener.onCanceled();
                }
            }
        });
        AsyncTaskQueue.getLoadInstance().addTask(task, false);
        // Kept so that cancelLoading can stop the ic.xml download.
        iulTask = task;
    }

    public void notifyCanceled() {

    }
    
    /**
     * Parses the saved ic.xml on a background thread into a new IcParser held in icParser. Any
     * parser setup, SAX or I/O failure becomes code 7.
     */
    public void processIssueChangesAsync(final TypedTaskListener<IcParser> listener) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SAXParserFactory spf;
                SAXParser saxp;

                try {
                    spf = SAXParserFactory.newInstance();
                    saxp = spf.newSAXParser();
                    icParser = new IcParser();
                    saxp.parse(new File(getIssueChangesPath()), icParser);
                } catch (ParserConfigurationException e) {
                    return false;
                } catch (SAXException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    if (result) {
                        listener.onFinished(icParser);
                    } else {
                        // The message is two resource strings joined by a newline.
                        String errDescr = res.getString(R.string.error_issue_change) + "\n"
                                + res.getString(R.string.server_bad_answer);
                        listener.onError(7, errDescr);
                    }
                }
            }
        };
        task.execute();
    }

    public void cancelLoading() {
        // While ic.xml is loading, only that download is cancelled; format downloads are cancelled
        // only when no ic.xml task is recorded.
        if (iulTask != null) {
            iulTask.cancel();
        } else {
            if (ePubFormat != null) {
                ePubFormat.cancelLoading();
            }
            if (pdfFormat != null) {
                pdfFormat.cancelLoading();
            }
        }
    }

    public void cancelGenerating() {
        if (ePubFormat != null) {
            ePubFormat.cancelGenerating();
        }
        if (pdfFormat != null) {
            pdfFormat.cancelGenerating();
        }
    }

    public void cancelAll() {
        cancelLoading();
        cancelGenerating();
    }

    public void loadPreviewAsync(final TaskListener listener) {
        prevData.getPreviewAsync(listener);
    }

    /**
     * Fixed file names inside every issue folder: the two data files and the ic.xml fetched from
     * icUrl.
     */
    private static final String epubName = "content.epub";
    private static final String pdfName = "content.pdf";

    private static final String icName = "ic.xml";

    /**
     * Needs issueDir from init, e.g. <issuesDir>/<date>/ic.xml.
     */
    private String getIssueChangesPath() {
        return issueDir.getPath() + "/" + icName;
    }

    public void clearAsync(TaskListener listener) {
        // With neither format present, nothing runs and the listener is not called.
        if (ePubFormat != null) {
            // The PDF is cleared only after the EPUB finishes. If there is no PDF, the listener is
            // called once the EPUB is cleared.
            ePubFormat.clearAsync(new TaskListener() {
                @Override
                public void onFinished() {
                    if (pdfFormat != null) {
                        pdfFormat.clearAsync(listener);
                    } else if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
        } else if (pdfFormat != null) {
            pdfFormat.clearAsync(listener);
        }
    }

    public void deleteThumbs() {
        // Runs synchronously, and each deletePrev also saves its format to the database.
        if (ePubFormat != null) {
            ePubFormat.deletePrev();
        }
        if (pdfFormat != null) {
            pdfFormat.deletePrev();
        }
    }

    /**
     * Removes each format's files, then the issueprev folder, then every plain file left in
     * issueDir except the preview data file.
     */
    public void delete() {
        if (ePubFormat != null) {
            ePubFormat.delete();
        }
        if (pdfFormat != null) {
            pdfFormat.delete();
        }

        Utils.deleteDir(issuePrevDir, true);

        // Only plain files are removed here; folders are left to the calls above.
        for (File file: issueDir.listFiles()) {
            if (file.isFile() && !file.getPath().equals(prevData.getPath())){
                file.delete();
            }
        }
    }

    public void deleteAsync(final TaskListener listener) {
        QueueAsyncTask task = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                IssueManager.this.delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null) {
                    listener.onFinished();
                }
                super.onPostExecute(result);
            }
        };
        AsyncTaskQueue.getHelperInstance().addTask(task, false);
    }

    public void deleteIssuePrev() {
        Utils.deleteDir(getIssuePrevDir(), true);
    }

    public void deleteIssuePrevAsync(final TaskListener listener) {
        QueueAsyncTask task = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                IssueManager.this.deleteIssuePrev();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null) {
                    listener.onFinished();
                }
                super.onPostExecute(result);
            }
        };
        AsyncTaskQueue.getHelperInstance().addTask(task, false);
    }

    public void updateSubscribed (final boolean isSubscribed) {
        // Posted to the ProdManager handler, so the flag change, the save and the listener calls
        // all happen on that handler's thread. Nothing happens when the value is unchanged.
        ProdManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (IssueManager.this.isSubscribed != isSubscribed) {
                    IssueManager.this.isSubscribed = isSubscribed;
                    FilesDatabase.getInstance().saveIssueAsync(IssueManager.this, null);
                    notifyStatusChanged();
                }
            }
        });
    }

    public IssueStatus getStatus() {
        return currentStatus;
    }

    public File getIssueDir() {
        return issueDir;
    }

    public File getIssuePrevDir() {
        return issuePrevDir;
    }

    public String toString() {
        return String.format("IssueManager[%s]", date);
    }

    public Resources getResources() {
        return res;
    }

    public IssuePrevData getPrevData() {
        return prevData;
    }

    public IssueListProvider getListProvider() {
        return listProvider;
    }

    public String getPhase() {
        // stDownloading maps to the downloading phase text; every other status gives the preparing
        // text.
        return getResources().getString(currentStatus == IssueStatus.stDownloading
                ? R.string.phaseDownloading
                : R.string.phasePreparing);
    }

    public int getProgress() {
        return progress;
    }

    public void addListener(IssueListDataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IssueListDataListener listener) {
        listeners.remove(listener);
    }

    public void notifyStatusChanged() {
        // Derives the issue status from the formats' cached statuses, then tells the per-issue
        // listeners and ProdManager. Every format status change ends here.
        currentStatus = computeStatus();

        for (IssueListDataListener listener : listeners) {
            listener.onStatusChanged();
        }

        ProdManager.getInstance().notifyStatusChanged(this, currentStatus);
    }

    public void computeCurrentStatus() {
        // Each format first recomputes its own status from its flags, so the issue status built
        // next uses fresh values.
        if (ePubFormat != null) {
            ePubFormat.computeCurrentStatus();
        }
        if (pdfFormat != null) {
            pdfFormat.computeCurrentStatus();
        }

        currentStatus = computeStatus();
    }

    /**
     * E.g. subscribed, EPUB fstReady and no PDF gives stDowloaded; subscribed, with both formats
     * present and neither downloading nor preparing, gives stMultiFormat.
     */
    public IssueStatus computeStatus() {
        // 1. Current states of all formats
        IssueFormatStatus ePubFormatStatus = IssueFormatStatus.fstNoData;
        if (ePubFormat != null) {
            ePubFormatStatus = ePubFormat.getStatus();
        }
        IssueFormatStatus pdfFormatStatus = IssueFormatStatus.fstNoData;
        if (pdfFormat != null) {
            pdfFormatStatus = pdfFormat.getStatus();
        }

        if (!isSubscribed) { // 2. Issue is not purchased
            return IssueStatus.stNotPurchased;
        } else { // Issue is purchased
            if (ePubFormatStatus == IssueFormatStatus.fstDownloading ||
                    pdfFormatStatus == IssueFormatStatus.fstDownloading) { // 3. At least one format is downloading
                return IssueStatus.stDownloading;
            } else if (ePubFormatStatus == IssueFormatStatus.fstPreparing ||
                    pdfFormatStatus == IssueFormatStatus.fstPreparing) { // 4. At least one format is preparing
                return IssueStatus.stPreparing;
            } else { // Nothing is downloading or preparing in any format
                if (ePubFormat == null || pdfFormat == null) { // At least one format is missing
                    if (ePubFormatStatus == IssueFormatStatus.fstDownloaded || ePubFormatStatus == IssueFormatStatus.fstReady ||
                            pdfFormatStatus == IssueFormatStatus.fstDownloaded || pdfFormatStatus == IssueFormatStatus.fstReady) { // At least one format is downloaded
                        return IssueStatus.stDowloaded;
                    } else {
                        return IssueStatus.stPurchased; // NO FORMATS FILES
                    }
                } else { // 5. All formats exist
                    // When both formats exist their data state does not matter here: two fstNoData
                    // formats still give stMultiFormat.
                    return IssueStatus.stMultiFormat;
                }
            }
        }
    }

    public boolean hasSingleFormat() {
        // Also true when neither format exists.
        return ePubFormat == null || pdfFormat == null;
    }

    public IssueFormat getOnlyIssueFormat() {
        // Prefers EPUB when both exist, and returns null when neither does.
        return ePubFormat != null ? ePubFormat : pdfFormat;
    }

    public IssueFormat getIssueFormat(Format format) {
        switch (format) {
            case fmtEPub:
                return ePubFormat;
            case fmtPdf:
                return pdfFormat;
            default:
                return null;
        }
    }

    public void notifyProgress(int progress) {
        // Listeners hear only real changes: starting from 0, the calls 0, 5, 5 notify once.
        if (progress != this.progress) {
            this.progress = progress;
            for (IssueListDataListener listener: listeners) {
                listener.onProgressChanged();
            }
        }
    }

    public int getDbHash() {
        // XOR of the same fields dbEquals compares, so equal records hash equal; dateStr must be
        // non-null here.
        return serverPrevUrl.hashCode() ^ price.hashCode() ^
                date.hashCode() ^ dateStr.hashCode() ^
                issName.hashCode() ^ issDesc.hashCode() ^
                icUrl.hashCode() ^ Boolean.valueOf(isSubscribed).hashCode() ^
                productId.hashCode();
    }

    public boolean dbEquals(IssueManager o) {
        // Compares only the stored metadata and subscription flag, not the formats or their state.
        return serverPrevUrl.equals(o.serverPrevUrl) && price.equals(o.price) &&
                date.equals(o.date) && dateStr.equals(o.dateStr) &&
                issName.equals(o.issName) && issDesc.equals(o.issDesc) &&
                icUrl.equals(o.icUrl) && isSubscribed == o.isSubscribed &&
                productId.equals(o.productId);
    }

    /**
     * Holds what generateAsync needs to rerun a parked request: the format, its render view and
     * the caller's listener.
     */
    private static class GeneratingQueueItem {
        public IssueFormat issueFormat;
        public WebView renderView;
        public TaskListener listener;

        public GeneratingQueueItem(IssueFormat issueFormat, WebView renderView, TaskListener listener) {
            this.issueFormat = issueFormat;
            this.renderView = renderView;
            this.listener = listener;
        }
    }
}
