/*
 * Tests the x_base helpers inside a Robolectric ShellActivity. A small BasePopup subclass is
 * checked for the offsets each alignment gives against a 100 by 40 anchor, and for the result it
 * hands its listener on dismiss. The two pager adapters are checked for view reuse, pages and
 * titles. BaseUtils is checked for sizing a view from a drawable and for copying a file.
 */
package fr.caltetia.caltetia.x_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.caltetia.caltetia.R;
import fr.caltetia.caltetia.activities.ShellActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XBaseTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own freshly set up
     * activity.
     */
    private final ShellActivity activity = Robolectric.setupActivity(ShellActivity.class);

    /**
     * Passes null as the fourth constructor argument, and its layout is activity_ad_view, which
     * the test below expects to hold R.id.webView.
     */
    static class Popup extends BasePopup {
        Popup(View anchor, HorizontalAlignment horizontal, VerticalAlignment vertical, OnResultListener listener) {
            super(anchor, horizontal, vertical, null, listener);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.activity_ad_view;
        }
    }

    @Test
    public void popupIsPlacedByItsAlignmentsAndGivesItsResultOnDismiss() {
        View anchor = activity.findViewById(android.R.id.content);
        // Laying the anchor out at 100 by 40 fixes the width and height that the expected offsets
        // are worked from.
        anchor.layout(0, 0, 100, 40);
        // Pairs the i-th horizontal alignment with the i-th vertical one, so each enum needs at
        // least five constants.
        for (int i = 0; i < 5; i++) {
            Popup popup = new Popup(anchor, BasePopup.HorizontalAlignment.values()[i], BasePopup.VerticalAlignment.values()[i], null);
            int w = popup.popupWindow.getContentView().getMeasuredWidth();
            int h = popup.popupWindow.getContentView().getMeasuredHeight();
            assertTrue(w > 0 && h > 0);
            // With a measured width w of 60, the cases give 0, 40, 20, -60 and 100. Case 2 centres
            // the popup over the anchor, case 3 puts it wholly left of the anchor, and case 4
            // starts it at the anchor's right edge.
            assertEquals(new int[]{0, 100 - w, (100 - w) / 2, -w, 100}[i], (int) ReflectionHelpers.getField(popup, "popupXOff"));
            // With h of 31, case 2 gives -71/2, which Java truncates to -35. Case 0 lifts the
            // popup by the anchor height, and case 4 leaves it unmoved.
            assertEquals(new int[]{-40, -h, -(40 + h) / 2, -(40 + h), 0}[i], (int) ReflectionHelpers.getField(popup, "popupYOff"));
        }

        List<Object> results = new ArrayList<Object>();
        Popup popup = new Popup(anchor, BasePopup.HorizontalAlignment.Center, BasePopup.VerticalAlignment.Below,
                (resultCode, data) -> results.add(resultCode + " " + data));
        popup.show();
        assertSame(popup.popupWindow.getContentView(), popup.views.get(R.id.webView).getParent());
        // This first dismiss comes with no setResult, so the expected result is RESULT_CANCELED
        // with null data.
        popup.dismiss();
        Intent data = new Intent("done");
        popup.show();
        // The popup is shown a second time, and setResult must come before dismiss for the
        // listener to get RESULT_OK and this intent.
        popup.setResult(Activity.RESULT_OK, data);
        popup.dismiss();
        // Runs what is queued on the main looper before the recorded results are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Activity.RESULT_CANCELED + " null", Activity.RESULT_OK + " " + data), results);
    }

    @Test
    public void viewsPagerGivesAPageEachItemAndRecyclesViews() {
        List<String> shown = new ArrayList<String>();
        BaseAdapterPagerViews<String> pager = new BaseAdapterPagerViews<String>(activity, R.layout.payment_activity, new ArrayList<String>(List.of("a", "b"))) {
            @Override
            protected void setData(ViewHolder views, String item, int pos) {
                shown.add(item + pos);
            }
        };
        ViewGroup parent = new FrameLayout(activity);
        // The returned key must match the view that instantiateItem added to parent as child 0.
        Object first = pager.instantiateItem(parent, 0);
        assertTrue(pager.isViewFromObject(parent.getChildAt(0), first));
        pager.destroyItem(parent, 0, first);
        // Once the first view is destroyed, position 1 gets that same object back, so the view is
        // reused. setData still runs for "b" at position 1, which gives "b1".
        assertSame(first, pager.instantiateItem(parent, 1));
        assertEquals(List.of("a0", "b1"), shown);
        assertEquals(2, pager.getCount());
    }

    /**
     * Page reads its Item as a Serializable argument stored under Item's canonical class name.
     */
    public static class Item extends BaseSerializable {
        final String name;

        Item(String name) {
            this.name = name;
        }
    }

    public static class Page extends BaseFragment {
        @Override
        public String getTitle() {
            return "page " + ((Item) getArguments().getSerializable(Item.class.getCanonicalName())).name;
        }
    }

    @Test
    public void fragmentsPagerFeedsEachItemAndShowsTitles() {
        // Built from a fragment class plus items, the adapter has one page per item, and each
        // page's title comes from Page.getTitle.
        BaseAdapterPagerFragments typed = new BaseAdapterPagerFragments(activity.getSupportFragmentManager(), Page.class,
                new ArrayList<Item>(List.of(new Item("a"), new Item("b"))));
        assertEquals(2, typed.getCount());
        assertEquals("page b", typed.getPageTitle(1));

        Fragment plain = new Fragment();
        Fragment page = typed.getItem(0);
        // Built from ready fragments, the adapter gives a plain Fragment a null title, while the
        // Page made above still reports "page a".
        BaseAdapterPagerFragments given = new BaseAdapterPagerFragments(activity.getSupportFragmentManager(), new Fragment[]{plain, page});
        assertSame(plain, given.getItem(0));
        assertNull(given.getPageTitle(0));
        assertEquals("page a", given.getPageTitle(1));
    }

    @Test
    public void utilsSizeAViewFromADrawableAndCopyAFile() throws Exception {
        Pair<Integer, Integer> size = BaseUtils.getDrawableResDimens(activity, R.drawable.webview_close);
        assertEquals(Pair.create(48, 48), size);
        View view = new View(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
        // The flags apply only the drawable's width, so the width becomes 48 while the height
        // keeps its 10.
        BaseUtils.setViewDimensFromDrawableRes(view, R.drawable.webview_close, true, false);
        assertEquals(48, view.getLayoutParams().width);
        assertEquals(10, view.getLayoutParams().height);

        File source = new File(activity.getCacheDir(), "source");
        File copy = new File(activity.getCacheDir(), "copy");
        Files.write(source.toPath(), new byte[2000]);
        assertTrue(BaseUtils.copyFile(source, copy));
        assertEquals(2000, copy.length());
        // A missing source gives false rather than an exception.
        assertFalse(BaseUtils.copyFile(new File(activity.getCacheDir(), "missing"), copy));
    }
}
