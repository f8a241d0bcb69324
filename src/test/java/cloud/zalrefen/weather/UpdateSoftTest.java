/*
 * Tests the version-check broadcast, the MessageWidgetUpgrade screen and three launcher activities
 * against a local WeatherServer that serves package files from a per-test folder. setUp writes two
 * files for one package, named "<package>_<version>.apk" with versions 3 and 12. A download is
 * expected to deliver the version-12 bytes. A check either starts the upgrade screen or shows a
 * toast. The download path goes from the offer dialog, through a second dialog, to an ACTION_VIEW
 * installer intent.
 */
package cloud.zalrefen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import cloud.zalrefen.weather.util.WeatherWidgetSoftMarket;
import cloud.zalrefen.weather.util.WeatherWidgetSync;
import cloud.zalrefen.weather.util.WeatherWidgetTaobao;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.WeatherServer;

/** Version checks, the upgrade screen and the companion-app launchers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSoftTest {

    /**
     * The package whose files setUp writes. It is not installed on the device unless a test
     * installs it.
     */
    private static final String SYNC = "com.example.sync";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards. Its root is the update
     * folder handed to the server.
     */
    @Rule
    public TemporaryFolder updates = new TemporaryFolder();

    private Application app;
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        SystemPart.freshApp();
        // startServer starts the server on a free port and sets the weather.server system property
        // to its address.
        server = SystemPart.startServer(updates.getRoot());
        app = RuntimeEnvironment.getApplication();
        // A download needs mounted external storage, so mounted is the default here. One test
        // switches to MEDIA_REMOVED to reach the no-card branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(updates.newFile(SYNC + "_3.apk").toPath(), "apk 3".getBytes());
        Files.write(updates.newFile(SYNC + "_12.apk").toPath(), "apk 12".getBytes());
    }

    @After
    public void tearDown() {
        // Tests that stop the server start a new one before they return, so this always stops a
        // running server.
        server.stop();
    }

    private void checkVersion(String packageName) throws InterruptedException {
        Intent check = new Intent("cloud.zalrefen.weather.updateVersion");
        check.putExtra("packageName", packageName);
        app.sendBroadcast(check);
        // The broadcast is delivered through the main looper; an always-true condition idles it
        // once so the receiver's work is done before asserting.
        SystemPart.waitUntil(() -> true);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOpensTheUpgradeScreen() throws Exception {
        checkVersion(SYNC);

        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageWidgetUpgrade.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(SYNC, upgrade.getStringExtra("packageName"));
    }

    @Test
    public void noNewerVersionSaysTheInstalledOneIsLatest() throws Exception {
        // The server holds no files for com.example.none, so no newer version exists and the
        // "已是最新版本" toast is expected.
        checkVersion("com.example.none");
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // An installed versionCode of 12 equals the newest file, so again no upgrade is offered.
        // The reset makes sure the toast found is the one from this second check.
        PackageInfo installed = new PackageInfo();
        installed.packageName = SYNC;
        installed.versionCode = 12;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ShadowToast.reset();
        checkVersion(SYNC);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreachableUpdateServerShowsTheTimeout() throws Exception {
        // With the server down the connection fails, which should show the network-failure toast
        // and start nothing.
        server.stop();
        checkVersion(SYNC);

        assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Restarted so that tearDown has a live server to stop.
        server = SystemPart.startServer(updates.getRoot());
    }

    /** OK on the offer: the download, then OK on the installer's offer. */
    private void downloadAndInstall(Activity screen) throws Exception {
        // The first dialog is the download offer. After OK, waitUntil returns true once a
        // different dialog, the installer offer, has become the latest.
        AlertDialog offer = latestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SystemPart.waitUntil(() -> latestDialog() != offer));

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemPart.waitUntil(() -> true);
        // The installer is expected to be an ACTION_VIEW intent with the package-archive MIME
        // type, pointing at a file whose bytes are "apk 12": the highest version was downloaded.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("apk 12", new String(Files.readAllBytes(new File(installer.getData().getPath())
                .toPath())));
        assertTrue(screen.isFinishing());
    }

    /**
     * The launchers and the upgrade screen read the packageName and className extras; the upgrade
     * screen is given a null className.
     */
    private static Intent forPackage(String packageName, String className) {
        Intent intent = new Intent();
        intent.putExtra("packageName", packageName);
        intent.putExtra("className", className);
        return intent;
    }

    @Test
    public void upgradeScreenDownloadsThePackageAndOffersTheInstaller() throws Exception {
        Activity screen = Robolectric.buildActivity(MessageWidgetUpgrade.class,
                forPackage(SYNC, null)).setup().get();
        assertTrue(latestDialog().isShowing());

        downloadAndInstall(screen);
    }

    @Test
    public void upgradeScreenClosesOnNoWithoutStorageAndOnAFailedDownload() throws Exception {
        Activity screen = Robolectric.buildActivity(MessageWidgetUpgrade.class,
                forPackage(SYNC, null)).setup().get();
        // NO on the offer closes the screen without downloading.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(SystemPart.waitUntil(screen::isFinishing));

        // With storage removed, OK shows the no-card toast and the screen finishes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen = Robolectric.buildActivity(MessageWidgetUpgrade.class, forPackage(SYNC, null))
                .setup().get();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemPart.waitUntil(() -> true);
        assertEquals("没有可用的存储卡，无法下载", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // com.example.none has no file on the server, so the download fails with the network toast
        // and the screen finishes.
        Activity missing = Robolectric.buildActivity(MessageWidgetUpgrade.class,
                forPackage("com.example.none", null)).setup().get();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SystemPart.waitUntil(missing::isFinishing));
        assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchersOpenTheirAppOrOfferItsDownload() throws Exception {
        // With activity checking on, Robolectric fails a startActivity that no declared activity
        // resolves, as a device would. The launcher aimed at the uninstalled SYNC package is then
        // expected to show a download offer instead.
        shadowOf(app).checkActivities(true);
        Class<?>[] launchers = { WeatherWidgetSoftMarket.class, WeatherWidgetSync.class,
                WeatherWidgetTaobao.class };
        for (Class<?> launcher : launchers) {
            // SelectCity is declared by this app, so each launcher starts it directly and
            // finishes.
            Activity opened = Robolectric.buildActivity(launcher.asSubclass(Activity.class),
                    forPackage(app.getPackageName(), SelectCity.class.getName())).setup().get();
            assertEquals(SelectCity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(opened.isFinishing());

            // Keeping the previous dialog lets assertNotSame prove that this launcher showed a new
            // one.
            AlertDialog before = latestDialog();
            Activity offering = Robolectric.buildActivity(launcher.asSubclass(Activity.class),
                    forPackage(SYNC, SYNC + ".Main")).setup().get();
            assertNotSame(before, latestDialog());
            assertTrue(latestDialog().isShowing());
            assertFalse(offering.isFinishing());
            if (launcher == WeatherWidgetSync.class) {
                // Checking is turned off while the installer intent is started, since no declared
                // activity resolves it; it is turned back on afterwards. Only WeatherWidgetSync
                // walks the whole download path.
                shadowOf(app).checkActivities(false);
                downloadAndInstall(offering);
                shadowOf(app).checkActivities(true);
            }
        }
    }
}
