/*
 * Checks the app's view helpers. The manifest declares one Glide module that asks for ARGB_8888
 * decoding. AspectRatioImageView sizes itself from a ratio, the sides named in ariv_fix and an
 * optional capping ancestor. MaxTextureSizeLinearLayout records the canvas's bitmap limits in
 * BitmapLimits on its first hardware draw. DetachingRecyclerView releases its adapter when it
 * leaves the window.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception
    {
        // Exactly one module must be declared. Its chosen format is read by reflection from the
        // builder's private decodeFormat field.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    private AspectRatioImageView imageView(String fix, String parentId, float widthRatio, int w, int h)
    {
        // Both ratio attributes take the same value. The drawable's intrinsic size plays the
        // image's own width and height.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_fix, fix)
                .addAttribute(R.attr.ariv_widthRatio, String.valueOf(widthRatio))
                .addAttribute(R.attr.ariv_heightRatio, String.valueOf(widthRatio));
        if (parentId != null) {
            attrs.addAttribute(R.attr.ariv_parentId, parentId);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(context, set);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        view.setImageDrawable(d);
        return view;
    }

    @Test
    public void aspectRatioFollowsTheFixedSide()
    {
        AspectRatioImageView byWidth = imageView("width", null, 1f, 400, 300);
        // Width fixed at exactly 200 with an image of 400×300: the height is 200 × 300 / 400 =
        // 150.
        byWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height", null, 1f, 400, 300);
        // Height fixed at exactly 150: the width is 150 × 400 / 300 = 200.
        byHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(200, byHeight.getMeasuredWidth());
        assertEquals(150, byHeight.getMeasuredHeight());

        AspectRatioImageView both = imageView("width|height", null, 1f, 200, 100);
        // Both sides may adjust within at most 100×100. A 200×100 image scales to 100×50, keeping
        // 2:1.
        both.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(100, both.getMeasuredWidth());
        assertEquals(50, both.getMeasuredHeight());

        // In a scrolling container the height is unspecified, of size 0: only the width limits,
        // and an image that follows the height keeps its own.
        both.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, both.getMeasuredWidth());
        assertEquals(50, both.getMeasuredHeight());
        // With neither side limited, the view keeps the drawable's own 400×300.
        byHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());
    }

    @Test
    public void aspectRatioIsCappedByTheNamedAncestor()
    {
        FrameLayout cap = new FrameLayout(context);
        cap.setId(android.R.id.content);
        // The capping ancestor is 100×100, and the view sits one level below it so the lookup has
        // to walk up.
        cap.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        FrameLayout middle = new FrameLayout(context);
        cap.addView(middle);
        AspectRatioImageView view = imageView("width|height", "@android:id/content", 0.5f, 200, 200);
        middle.addView(view);
        // Ratio 0.5 of the 100-pixel ancestor gives a 50-pixel limit. The square 200×200 image
        // becomes 50×50, though the spec allowed 400.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(50, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // On a screen with no ancestor of that id, the walk ends at the window's root: sizes stay.
        AspectRatioImageView uncapped = imageView("width|height", "@android:id/list", 0.5f, 200, 200);
        // No view with android:id/list exists on this screen, so there is no cap and the width
        // stays at the spec's 400.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
        uncapped.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(400, uncapped.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeIsReadOnceFromAHardwareCanvas()
    {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // The layout must start out drawing, or onDraw would never run to read the limits.
        assertTrue(!layout.willNotDraw());
        // A canvas that claims hardware acceleration and reports 4096×2048 as its largest bitmap.
        Canvas hardware = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        };
        layout.onDraw(hardware);
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        // After the first hardware draw the layout stops drawing, so the limits are read once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow()
    {
        // A started activity gives the list a real window to attach to and leave.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from an attached parent detaches it from the window, and the adapter
        // is then null.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
