package com.zalreza.gogodroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.ui.RoundedImageView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fuzzyTimestampPutsTheTimeIntoTodayAt() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        // DateUtils.isToday reads the sandbox clock, which starts near 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String now = GogoDateUtils.returnFuzzyTimeStamp(context, utc.format(new Date()));
        assertTrue(now, now.matches("Today at \\S.*"));
    }

    @Test
    public void pluralsPickTheFormByCount() {
        // the way PostcardService and SuccessHelper read them
        Resources res = context.getResources();
        assertEquals("1 postcard sent", res.getQuantityString(R.plurals.postcards_success, 1, 1));
        assertEquals("3 postcards sent", res.getQuantityString(R.plurals.postcards_success, 3, 3));
        assertEquals("2 reviews", String.format(res.getQuantityText(R.plurals.reviews_search, 2).toString(), 2));
    }

    @Test
    public void curveFileIsAnIdentityAcvWithFourChannelsAtLeast() throws Exception {
        // GogoImageUtils.applyCurveFilterToBitmap opens these with openRawResource
        try (InputStream in = context.getResources().openRawResource(R.raw.velvia100_curve)) {
            byte[] b = new byte[256];
            int n = in.read(b);
            int curves = (b[2] << 8) | (b[3] & 0xff);
            assertTrue(curves >= 4);
            assertEquals(4 + curves * 10, n);
            // each curve: two points, (output, input) = (0, 0) and (255, 255)
            assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 0, 0, (byte) 255, 0, (byte) 255},
                    java.util.Arrays.copyOfRange(b, 4, 14));
        }
    }

    @Test
    public void roundedImageViewReadsEachCornerFromItsOwnAttribute() throws Exception {
        // the styleable's indices must follow the order RoundedImageView2 reads them in
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cornerRadiusTopLeft, "1px")
                .addAttribute(R.attr.cornerRadiusTopRight, "2px")
                .addAttribute(R.attr.cornerRadiusBottomRight, "3px")
                .addAttribute(R.attr.cornerRadiusBottomLeft, "4px")
                .build();
        RoundedImageView2 view = new RoundedImageView2(context, attrs);
        String[] fields = {"mRadiusTopLeft", "mRadiusTopRight", "mRadiusBottomRight", "mRadiusBottomLeft"};
        for (int i = 0; i < fields.length; i++) {
            Field f = RoundedImageView2.class.getDeclaredField(fields[i]);
            f.setAccessible(true);
            assertEquals(fields[i], i + 1, ((Number) f.get(view)).intValue());
        }
    }

    @Test
    public void launcherIntentResolvesToMainActivity() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals("com.zalreza.gogodroid.MainActivity", found.get(0).activityInfo.name);
    }

    @Test
    public void linksTheRouterHandlesResolveToMainActivity() {
        String[] links = {"zalreza://showTopicPage?PlaceId=1&PlaceType=Hotel", "zalreza://open?x=1",
                "https://www.zalreza.com/topics_Hotel_1", "http://www.zalreza.com/nearby_eat_Hotel_1",
                "myapp://oauthresponse?code=c"};
        for (String link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(view, 0);
            assertEquals(link, 1, found.size());
            assertEquals(link, "com.zalreza.gogodroid.MainActivity", found.get(0).activityInfo.name);
        }
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.zalreza.com/about"))
                .setPackage(context.getPackageName());
        assertTrue(context.getPackageManager().queryIntentActivities(other, 0).isEmpty());
    }
}
