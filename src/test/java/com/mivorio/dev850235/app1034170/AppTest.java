/*
 * Drives the app's screens under Robolectric and checks them through their views and through the
 * services a SystemPart holds. Each test builds an activity with setup(), then calls SystemPart's
 * settle or advance so that posted work and timed events run before it asserts. The open and row
 * helpers are the common path: open builds Audio594422 and settles it, and row reaches a track's
 * row inside the ListView that the recycler view holds. In the Back tests the interstitial holds
 * the screen open after settle and lets it finish within two seconds of advanced time.
 */
package com.mivorio.dev850235.app1034170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, Up, the toolbar colours, the interstitial on Back, and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Opens Audio594422 as a user would, with its playlist loaded and its services bound. */
    static Audio594422 open(SystemPart system) {
        // setup() takes the activity through create, start and resume; the settle after it lets
        // the work those steps post run before any caller asserts.
        Audio594422 screen = Robolectric.buildActivity(Audio594422.class).setup().get();
        system.settle();
        return screen;
    }

    /** The row view of a track in the screen's list. */
    static View row(Activity screen, int position) {
        // The recycler view's first child is the ListView; its children are the laid-out rows, and
        // getChildAt gives null for a position that has no row.
        return ((ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    @Test
    public void homeListsTheFourScreensAndOpensTheOneTapped() {
        // Position 0 is "Sample Tracks" and position 3 is "Station List"; tapping position 1 must
        // start Audio594477, so the list order decides which screen each entry opens.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        assertEquals(4, list.getCount());
        assertEquals("Sample Tracks", list.getItemAtPosition(0));
        assertEquals("Station List", list.getItemAtPosition(3));
        shadowOf(list).performItemClick(1);
        assertEquals(Audio594477.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarShowsTitleAndUpReturnsHome_controlsTakeToolbarColours() {
        Audio594422 screen = open(new SystemPart());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TextView title = null;
        ImageButton up = null;
        // Toolbar creates its title TextView and Up ImageButton itself without ids, so they are
        // found by type among its children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                title = (TextView) child;
            } else if (child instanceof ImageButton) {
                up = (ImageButton) child;
            }
        }
        assertEquals("Sample Tracks", title.getText().toString());

        // The controls take the toolbar theme's text colour and the toolbar's background.
        int foreground = title.getCurrentTextColor();
        // The play icon is tinted by an SRC_IN filter in the title's colour, so the icon takes
        // that colour whatever its own colours are.
        assertEquals(new PorterDuffColorFilter(foreground, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(foreground, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // Both backgrounds must be ColorDrawables, or the cast fails the test.
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());

        // Up must start HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finish this screen, so it
        // returns to an existing home screen instead of stacking a new one.
        up.performClick();
        Intent parent = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), parent.getComponent().getClassName());
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWhilePlayingShowsTheAdPausingTheTrackThenResumesAndCloses() {
        SystemPart system = new SystemPart();
        Audio594422 screen = open(system);
        AudioService audio = system.service(AudioService.class);
        // Tapping the first row starts its track; the one-second advance gives the service time to
        // reach playing before it is checked.
        row(screen, 0).performClick();
        system.advance(1000);
        assertTrue(audio.isPlaying());

        screen.onBackPressed();
        system.settle();
        // The ad is open: the track pauses and the screen stays until it closes.
        assertTrue(audio.isPaused());
        assertFalse(screen.isFinishing());
        // The position is read once the ad has paused the track; advancing one more second must
        // leave it unchanged, which shows the player has really stopped moving.
        int position = audio.getPosition();
        system.advance(1000);
        assertEquals(position, audio.getPosition());

        // The second second closes the ad: the track resumes and the screen finishes only then.
        system.advance(1000);
        assertTrue(audio.isPlaying());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWithNothingPlayingShowsTheAdAndClosesCleanly() {
        SystemPart system = new SystemPart();
        Audio594422 screen = open(system);
        AudioService audio = system.service(AudioService.class);
        // With no track the ad still opens and holds the screen; two seconds later the screen
        // finishes and nothing has started playing.
        screen.onBackPressed();
        system.settle();
        assertFalse(screen.isFinishing());
        system.advance(2000);
        assertTrue(screen.isFinishing());
        assertFalse(audio.isPlaying());
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheDrawablesRatio() {
        // A plain Activity is enough as the context, because each view is built from an attribute
        // set rather than from a layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        // Both specs are EXACTLY 300, so any measured size other than 300 comes from the view
        // overriding the spec.
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

        // width: height follows; height: width follows; both: fits inside
        assertSize(300, 150, view(activity, "width", null, drawable), exactly300, exactly300);
        // In "height" mode the height stays 300 and the width follows the 2:1 drawable, 300 * 200
        // / 100 = 600, which is wider than the spec allows.
        assertSize(600, 300, view(activity, "height", null, drawable), exactly300, exactly300);
        // With both modes the 2:1 drawable fits inside the 300 by 300 box as 300 by 150.
        assertSize(300, 150, view(activity, "width|height", null, drawable), exactly300, exactly300);
        // no drawable: measured as given
        assertSize(300, 300, view(activity, "width|height", null, null), exactly300, exactly300);

        // capped by half the width of the ancestor with ratioParent's id: 180 content + 20 padding
        FrameLayout parent = new FrameLayout(activity);
        // This id matches the "@id/recycler" that view() gives ratioParent, so the walk up from
        // the view stops at this FrameLayout.
        parent.setId(R.id.recycler);
        // The parent is never measured here; its width of 400 comes only from these layout params,
        // and half of it is 200.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = view(activity, "width|height", "0.5", drawable);
        capped.setPadding(10, 10, 10, 10);
        parent.addView(capped);
        // Width 200 minus 20 padding leaves 180 of content; at 2:1 the content is 90 tall, and 90
        // plus 20 padding gives 110.
        assertSize(200, 110, capped, exactly300, exactly300);

        // no ancestor has the id: the walk ends at the window's view root and the cap is unused
        AspectRatioImageView inWindow = view(activity, "width|height", "0.5", drawable);
        // As content view the ImageView sits under the window's view root, and neither that root
        // nor any view above it carries the id; 300 by 150 is the same as the uncapped case.
        activity.setContentView(inWindow);
        assertSize(300, 150, inWindow, exactly300, exactly300);
    }

    private static AspectRatioImageView view(Activity activity, String mode, String widthRatio,
                                             ShapeDrawable drawable) {
        // aspectMode takes its flag names as text: "width", "height" or "width|height".
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        // widthRatio and ratioParent are set together; without them the view applies no cap.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParent, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // Passing null here gives the case with no drawable.
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertSize(int width, int height, View view, int widthSpec, int heightSpec) {
        // Both sizes are compared as one "WxH" string, so a failure shows the width and height
        // together.
        view.measure(widthSpec, heightSpec);
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
