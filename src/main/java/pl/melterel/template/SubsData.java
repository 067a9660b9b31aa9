/*
 * Holds one subscription's billing details together with its id, title, price and a sort key; sort
 * orders a list in place by ascending sort key.
 */
package pl.melterel.template;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class SubsData {
    public SkuDetails skuDetails;
    public int sort;
    public String id;
    public String title;
    public String price;

    public static void sort(ArrayList<SubsData> list) {
        Collections.sort(list, new SubsDataComparator());
    }

    private static class SubsDataComparator implements Comparator<SubsData> {

        @Override
        public int compare(SubsData o1, SubsData o2) {
            // Negative when o1 sorts first; for example, keys 2 and 5 give -3.
            return o1.sort - o2.sort;
        }
    }

}
