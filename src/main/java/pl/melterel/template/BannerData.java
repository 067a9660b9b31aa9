package pl.melterel.template;

import java.io.File;

/**
 * The horizontal and vertical banners named by the connect reply. Each is kept as a file with its
 * URL and loaded state in AppPref, and downloaded again only when the URL changes or the file is
 * gone. A missing banner or a failed download never ends in onError, which would stop the load.
 */
class BannerData {
    private ProdManager owner;

    BannerData(ProdManager owner) {
        this.owner = owner;
    }

    void getBannerAsync(final boolean horizontal, TaskListener listener) {
        final AppPref pref = AppPref.getInstance();
        final String url = horizontal ? owner.getBannerHorUrl() : owner.getBannerVertUrl();

        // The loaded flag is cleared when there is no URL, when the URL differs from the one last
        // loaded, or when the file is gone. Any of these forces a new download.
        if (url.equals("") || !url.equals(pref.getBannerUrl(horizontal)) || !new File(getPath(horizontal)).exists())
            pref.setBannerLoaded(false, horizontal);

        // An empty URL has nothing to load and finishes at once.
        if (url.equals("") || pref.getBannerLoaded(horizontal)) {
            listener.onFinished();
            return;
        }

        FileLoadTask task = new FileLoadTask("GET", url, getPath(horizontal), null, true);
        task.setFileLoadTaskListener(new TaskListener(listener) {
            @Override
            public void onFinished() {
                // The URL and the flag are recorded only after a successful download.
                pref.setBannerUrl(url, horizontal);
                pref.setBannerLoaded(true, horizontal);
                super.onFinished();
            }

            @Override
            public void onError(int error, String text) {
                // The flag stays false, so the next call tries the download again.
                super.onFinished();
            }
        });

        AsyncTaskQueue.getLoadInstance().addTask(task, false);
    }

    boolean getLoaded(boolean landscape) {
        return AppPref.getInstance().getBannerLoaded(landscape);
    }

    String getPath(boolean landscape) {
        return owner.getIssuesDir().getPath() + (landscape ? "/bannerHor" : "/bannerVert");
    }
}
