package pl.melterel.template;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

public class GetIssueTest extends TestHost {
	static void dump(View v, String ind) {
		String s = ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight();
		if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
		System.out.println(s);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void explore() {
		IssueListActivity list = startApp();
		ViewPager pager = list.findViewById(R.id.pagerIssue);
		System.out.println("tablet=" + Utils.isTablet);
		dump(pager, "");
	}
}
