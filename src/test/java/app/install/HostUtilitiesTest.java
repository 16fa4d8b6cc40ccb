/*
 * Checks three host helpers under Robolectric: package lookups against the shadow package manager,
 * URL escaping and decoding, and a one-shot delayed task on the main looper. The package test
 * installs market packages into the shadow PackageManager between assertions, so the order of
 * those assertions matters. The task test advances the main looper's clock in steps to pin the
 * moment the callback may run.
 */
package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import app.timing.RepeatingTask;
import app.util.UrlCodec;

import com.pelvinia.app.framework.AppContext;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostUtilitiesTest {

    /**
     * Installs a PackageInfo under the market package name with the given text as its
     * non-localized label, so the market check can be steered by label alone.
     */
    private static void installMarket(String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(AppContext.getContext().getPackageManager()).installPackage(info);
    }

    @Test
    public void packageChecksFindInstalledPackagesAndOnlyTheNamedMarket() {
        assertTrue(PackageChecks.isPackageInstalled("com.pelvinia.app"));
        assertFalse(PackageChecks.isPackageInstalled("com.example.absent"));
        assertFalse(PackageChecks.isMarketInstalled());
        // A package with the market's name but the label "Market" must not count, so the check
        // depends on the label as well as the package name.
        installMarket("Market");
        assertFalse(PackageChecks.isMarketInstalled());
        installMarket("Google Play Store");
        assertTrue(PackageChecks.isMarketInstalled());
    }

    @Test
    public void urlCodecEscapesAndDecodes() {
        // The space becomes %20, ? becomes %3F and é becomes its two UTF-8 bytes %C3%A9, while /,
        // = and & are left as they are.
        assertEquals("a%20b/c%3Fd=%C3%A9&x", UrlCodec.escape("a b/c?d=é&x"));
        // Decoding turns + into a space, as form encoding does, while escape above writes a space
        // as %20.
        assertEquals("a b/é", UrlCodec.decodeUrl("a+b%2F%C3%A9"));
    }

    @Test
    public void repeatingTaskRunsOnceAfterDelayUnlessCancelled() {
        AtomicInteger runs = new AtomicInteger();
        Handler main = new Handler(Looper.getMainLooper());
        RepeatingTask task = new RepeatingTask();
        task.schedule(runs::incrementAndGet, 1000, main);
        // At 999 ms, one short of the 1000 ms delay, nothing has run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, runs.get());
        // Five more seconds yield exactly one run, so the task fires once and does not reschedule
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, runs.get());

        RepeatingTask cancelled = new RepeatingTask();
        cancelled.schedule(runs::incrementAndGet, 1000, main);
        // Cancelling before the delay elapses drops the pending run, so the shared counter stays
        // at 1.
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, runs.get());
    }
}
