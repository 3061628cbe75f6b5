package uk.co.ixnenex.innovise.servicetrac;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.sync.cAccountAuthenticatorService;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptorService;

/**
 * The host's part of running the app under Robolectric: what Android does around the app and
 * Robolectric leaves out, done through the app's own services.
 * <ul>
 * <li>the gateway stand-in (stubs/gateway), started once per JVM as its own process, and the
 * system property gateway.url that points the app at it;</li>
 * <li>the device's id (ANDROID_ID) and the runtime permissions a user has granted;</li>
 * <li>touch mode, which a phone is in once it has been touched (out of it, a focus change
 * closes the to-do screen's sliding pane);</li>
 * <li>SyncManager: a ContentResolver.requestSync is run by binding cSyncAdaptorService and
 * calling startSync on its sync adapter binder ({@link #runSyncs});</li>
 * <li>AccountManager: an auth token it doesn't hold is asked of cAccountAuthenticator through
 * the binder of cAccountAuthenticatorService ({@link AccountManagerHost}), and kept;</li>
 * <li>Android's TabHost where Robolectric has its own ({@link AndroidTabHost});</li>
 * <li>the activity stack: an activity the app starts is created and brought to the front, one
 * that finishes hands its result back to the one below ({@link #settle}).</li>
 * </ul>
 * The app keeps its state in statics, as an Android process does, so a JVM runs one app
 * process: surefire forks a JVM per test class (pom.xml), and each test class holds one test.
 */
public class AppHost {

    /**
     * DEVICE_ID becomes ANDROID_ID. SITE is the registration code, and also the folder gatewayFile
     * looks in.
     */
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";
    public static final String SITE = "st-demo";

    private static File moGatewayData;
    /**
     * Static because Robolectric builds AccountManagerHost itself, and that shadow has no AppHost
     * to ask.
     */
    private static IAccountAuthenticator moAuthenticator;

    private final Application moApp = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> moStack = new ArrayDeque<>();
    private final Map<Activity, ShadowActivity.IntentForResult> moRequests = new HashMap<>();
    /**
     * How many of the account's sync requests have already been run, counted against
     * ShadowContentResolver's running total.
     */
    private int mintSyncsRun = 0;
    private Activity moLauncher;
    /**
     * The shown-toast count at the last toast() call.
     */
    private int mintToastsSeen;

    /** Starts the gateway (once per JVM) and readies the device: its id, the gateway's address, the granted permissions */
    public static AppHost start() throws Exception {
        if (moGatewayData == null && System.getProperty("apphost.gateway") != null) {
            // an earlier process (see runEarlierProcess): the gateway of the JVM that started it
            moGatewayData = new File(System.getProperty("apphost.gateway"));
        }
        if (moGatewayData == null) {
            // Port 0 lets the gateway pick a free port, and its first line of output says which.
            moGatewayData = Files.createTempDirectory("gateway").toFile();
            java.lang.Process oGateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "gateway.GatewayServer", "0",
                    moGatewayData.getPath(), new File("stubs/gateway/data").getAbsolutePath())
                    .redirectErrorStream(true).start();
            // The gateway process ends with this JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(oGateway::destroy));
            BufferedReader oOut = new BufferedReader(new InputStreamReader(oGateway.getInputStream(), StandardCharsets.UTF_8));
            String strLine = oOut.readLine();
            // readLine waits for the first line and returns null if the gateway exits first.
            if (strLine == null || !strLine.contains("http://")) {
                throw new IllegalStateException("gateway stand-in did not start: " + strLine);
            }
            System.out.println(strLine);
            // "Gateway stand-in on http://127.0.0.1:PORT/<Registration Code>/cake, data in ..."
            System.setProperty("gateway.url", strLine.substring(strLine.indexOf("http://"), strLine.indexOf("/cake") + 5));
            // The rest of the output is drained so the gateway cannot block on a full pipe. The
            // thread is a daemon, so it does not keep the JVM alive.
            Thread oLog = new Thread(() -> oOut.lines().forEach(System.out::println));
            oLog.setDaemon(true);
            oLog.start();
        }
        AppHost oHost = new AppHost();
        Settings.Secure.putString(oHost.moApp.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // a phone in use has been touched: its screens are in touch mode
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        shadowOf(oHost.moApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCOUNT_MANAGER);
        // The authenticator's binder is kept for AccountManagerHost to ask for tokens.
        moAuthenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(cAccountAuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        return oHost;
    }

    /**
     * Android's part when the app's process ends and a new one starts on the same device: the
     * test class (one of the app's earlier processes) runs in its own JVM, against the same
     * gateway, and ends with endProcess; this JVM's app then starts on the device as that left it
     * (its data folder and its account, which outlive a process).
     */
    public void runEarlierProcess(Class<?> clsTest) throws Exception {
        // A new, empty device folder, which the earlier process fills in endProcess.
        File fleDevice = Files.createTempDirectory("device").toFile();
        // The gateway's address and data folder are passed on, so start() in the child uses this
        // gateway instead of launching another one.
        java.lang.Process oProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dgateway.url=" + System.getProperty("gateway.url"), "-Dapphost.gateway=" + moGatewayData,
                "-Dapphost.device=" + fleDevice, "org.junit.runner.JUnitCore", clsTest.getName())
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        new BufferedReader(new InputStreamReader(oProcess.getInputStream(), StandardCharsets.UTF_8)).lines()
                .forEach(strLine -> System.out.println("  | " + strLine));
        if (oProcess.waitFor() != 0) {
            throw new AssertionError("the earlier process failed (its output is above)");
        }
        // Files of the same name are replaced; other files already in the data folder stay.
        mCopy(new File(fleDevice, "data"), moApp.getDataDir());
        // Two lines, the account name then its password, as endProcess writes them.
        String[] arrAccount = new String(Files.readAllBytes(new File(fleDevice, "account").toPath()), StandardCharsets.UTF_8).split("\n");
        AccountManager.get(moApp).addAccountExplicitly(new Account(arrAccount[0], moApp.getString(R.string.ACCOUNT_TYPE_GATEWAY)), arrAccount[1], null);
    }

    /** Ends this process of the app (see runEarlierProcess), keeping what outlives it: its data folder and its account */
    public void endProcess() throws Exception {
        // apphost.device is set only by runEarlierProcess. In any other JVM it is null and this
        // throws.
        File fleDevice = new File(System.getProperty("apphost.device"));
        mCopy(moApp.getDataDir(), new File(fleDevice, "data"));
        // The device must be registered by now; with no account, [0] throws.
        Account oAccount = AccountManager.get(moApp).getAccountsByType(moApp.getString(R.string.ACCOUNT_TYPE_GATEWAY))[0];
        Files.write(new File(fleDevice, "account").toPath(),
                (oAccount.name + "\n" + AccountManager.get(moApp).getPassword(oAccount)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Files.walk visits a folder before what is in it, so each folder is created before its files
     * are copied in.
     */
    private static void mCopy(File fleFrom, File fleTo) throws Exception {
        try (Stream<Path> oPaths = Files.walk(fleFrom.toPath())) {
            for (Path oPath : (Iterable<Path>) oPaths::iterator) {
                Path oTo = fleTo.toPath().resolve(fleFrom.toPath().relativize(oPath).toString());
                if (Files.isDirectory(oPath)) {
                    Files.createDirectories(oTo);
                } else {
                    Files.copy(oPath, oTo, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** A file the gateway stand-in keeps for the site */
    public static File gatewayFile(String strPath) {
        return new File(moGatewayData, SITE + "/" + strPath);
    }

    /** The logins and logouts the gateway has had (its logins.json; none while it is missing or being written) */
    public static JSONArray gatewayLogins() {
        try {
            return new JSONArray(new String(Files.readAllBytes(gatewayFile("logins.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The site's administrator sets an element of the device's profile at the gateway (e.g. APP_LOGIN_MODE), or adds it */
    public static void setDeviceProfile(String strName, String strValue) throws Exception {
        // The default id comes from the name's hash, read as 32 bits unsigned and padded to 12 hex
        // digits. For example, a hash of -1 gives "0000ffffffff".
        String strId = "d2000000-0000-4000-8000-" + String.format("%012x", strName.hashCode() & 0xffffffffL);
        JSONObject oElements = GatewayRecords.table("inno_deviceprofileelement");
        // An element already at the gateway with this name keeps its key, so it is updated rather
        // than added twice. If several match, the last one wins.
        for (Iterator<String> it = oElements.keys(); it.hasNext(); ) {
            String strKey = it.next();
            strId = strName.equals(oElements.getJSONObject(strKey).optString("inno_name")) ? strKey : strId;
        }
        GatewayRecords.put("inno_deviceprofileelement", strId, new JSONObject().put("inno_deviceprofileelementid", strId)
                .put("inno_deviceprofileuniqueid", 1).put("inno_name", strName).put("inno_value", strValue));
    }

    /** Opens the launcher activity as the launcher does */
    public FrmLoginActivity launch() {
        Intent oIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(moApp, FrmLoginActivity.class);
        ActivityController<FrmLoginActivity> oLogin = Robolectric.buildActivity(FrmLoginActivity.class, oIntent).setup();
        moStack.push(oLogin);
        // mStartedActivity reads the app's queue of started activities through this activity's
        // shadow.
        moLauncher = oLogin.get();
        settle();
        return oLogin.get();
    }

    /**
     * Opens the app on a device registered to the site, through its screens: the launcher, the
     * registration tab (battery prompt declined), the site code, the first sync. Ends on the
     * login screen, its user list loaded.
     */
    public FrmLoginActivity launchRegistered() {
        launch();
        // This declines the battery prompt.
        click(R.string.about_full_sync_dialog_cancel);
        type(R.id.registrationtab_txtClientCode, SITE);
        click(R.string.settings_register_button);
        return top(FrmLoginActivity.class);
    }

    /** The activity in front */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        // An empty stack counts as nothing in front.
        Activity oTop = moStack.isEmpty() ? null : moStack.peek().get();
        if (!cls.isInstance(oTop)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " in front, found " + (oTop == null ? "none" : oTop.getClass().getSimpleName()) + "\n" + screen());
        }
        return (T) oTop;
    }

    /**
     * Runs what is waiting until the app is quiet: the main thread's messages, the app's
     * background work (its AsyncTasks and its sync) to its end, requested syncs, activities
     * started (brought to the front) and finished (their result handed back). At most 60 s.
     */
    public void settle() {
        long lngEnd = System.currentTimeMillis() + 60000;
        int intQuiet = 0;
        // Five quiet rounds in a row are needed, because work can appear after one quiet round:
        // delayed messages come due, or an AsyncTask is handed on.
        while (intQuiet < 5) {
            if (System.currentTimeMillis() > lngEnd) {
                throw new AssertionError("the app did not settle within 60 s\n" + screen());
            }
            // an AsyncTask handed to its serial executor but not yet running counts as work too
            boolean blnTasks = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
            // as on Android, a finished activity goes once the main thread is idle, after the work
            // it had in hand, and a requested sync starts later still, once the screens are still
            boolean blnChanged = idle() | mStartedActivity() | (!blnTasks && mFinishedActivity());
            // A sync starts only in a round where nothing else changed. Background tasks or a
            // running sync keep the round from counting as quiet.
            blnChanged = (!blnChanged && !blnTasks ? runSyncs() : blnChanged) || blnTasks || cSyncAdaptor.getIsSyncRunning();
            intQuiet = blnChanged ? 0 : intQuiet + 1;
            if (!blnChanged) {
                // A real sleep gives the background threads time to move on.
                sleep(20);
            }
        }
    }

    public void click(int intStringId) {
        click(moApp.getString(intStringId));
    }

    /** Types into the view with this id, in front (the topmost window showing one) */
    public void type(int intViewId, String strText) {
        // Windows come topmost first, and the first match is kept.
        View oView = null;
        for (View oWindow : mWindows()) {
            oView = oView != null ? oView : oWindow.findViewById(intViewId);
        }
        if (!(oView instanceof TextView) || !oView.isShown()) {
            throw new AssertionError("no field " + moApp.getResources().getResourceEntryName(intViewId) + " showing\n" + screen());
        }
        ((TextView) oView).setText(strText);
    }

    /** The windows showing: the front screen's and those over it (dialogs, popups), topmost first */
    private List<View> mWindows() {
        List<View> lstWindows = new ArrayList<>();
        if (moStack.isEmpty()) {
            return lstWindows;
        }
        // as WindowManager stacks them: the screen's own window, then its dialogs (the screen's
        // token) and popups (the token of a window of the screen's), in the order they came
        List<View> lstAll = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Dialogs carry the activity window's token and popups carry the decor view's window
        // token. Each window found adds its own token, so something shown over a dialog is found
        // as well.
        List<IBinder> lstTokens = new ArrayList<>();
        lstTokens.add(moStack.peek().get().getWindow().getAttributes().token);
        lstWindows.add(moStack.peek().get().getWindow().getDecorView());
        lstTokens.add(lstWindows.get(0).getWindowToken());
        for (View oWindow : lstAll) {
            if (!lstWindows.contains(oWindow) && oWindow.isShown() && lstTokens.contains(((WindowManager.LayoutParams) oWindow.getLayoutParams()).token)) {
                // Each new window goes to the front, so the latest one is topmost.
                lstWindows.add(0, oWindow);
                lstTokens.add(oWindow.getWindowToken());
            }
        }
        return lstWindows;
    }

    /** Taps the visible view showing this text, in front (the topmost window showing it), and lets the app settle */
    public void click(String strText) {
        View oView = null;
        for (View oWindow : mWindows()) {
            oView = oView != null ? oView : mFind(oWindow, strText);
        }
        if (oView == null) {
            throw new AssertionError("nothing showing \"" + strText + "\"\n" + screen());
        }
        // a tap lands on the view, or the nearest one around it that takes taps, or the list row it is in
        while (!oView.isClickable() && oView.getParent() instanceof View && !(oView.getParent() instanceof AdapterView)) {
            oView = (View) oView.getParent();
        }
        // A row that does not take taps itself is tapped through the list, with its position and
        // id, as a real tap on a row would be.
        if (!oView.isClickable() && oView.getParent() instanceof AdapterView) {
            AdapterView<?> oList = (AdapterView<?>) oView.getParent();
            int intPosition = oList.getPositionForView(oView);
            oList.performItemClick(oView, intPosition, oList.getItemIdAtPosition(intPosition));
        } else {
            oView.performClick();
        }
        settle();
    }

    /** The back key, on the screen in front */
    public void back() {
        // The activity is only told to go back; if it finishes, settle takes it off the stack.
        moStack.peek().get().onBackPressed();
        settle();
    }

    /** The screen in front is made again, as on a rotation: its state saved, a new one created from it */
    public void recreate() {
        ActivityController<? extends Activity> oFront = moStack.peek();
        // Requests are keyed by activity instance and recreate makes a new instance, so the
        // request is moved over and its result still goes back.
        ShadowActivity.IntentForResult oRequest = moRequests.remove(oFront.get());
        oFront.recreate();
        if (oRequest != null) {
            moRequests.put(oFront.get(), oRequest);
        }
        settle();
    }

    /** Picks an item of the front screen's options menu (the menu the screen made) through its onOptionsItemSelected */
    public void menu(int intItemId) {
        Activity oTop = moStack.peek().get();
        // as opening the menu does, the screen prepares it afresh
        oTop.invalidateOptionsMenu();
        // This runs the invalidate, so the menu is rebuilt before the item is looked up.
        idle();
        MenuItem oItem = mToolbar(oTop.getWindow().getDecorView()).getMenu().findItem(intItemId);
        // AdhocAuditTest's mNotOffered relies on this message starting with "menu item".
        if (oItem == null || !oItem.isVisible() || !oItem.isEnabled()) {
            throw new AssertionError("menu item " + oTop.getResources().getResourceEntryName(intItemId) + " not offered\n" + screen());
        }
        oTop.onOptionsItemSelected(oItem);
        settle();
    }

    /** The screen's app bar */
    private static Toolbar mToolbar(View oView) {
        // Depth first, in child order: the first Toolbar found is the one returned.
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            Toolbar oFound = mToolbar(((ViewGroup) oView).getChildAt(i));
            if (oFound != null) {
                return oFound;
            }
        }
        return oView instanceof Toolbar ? (Toolbar) oView : null;
    }

    private static View mFind(View oView, String strText) {
        // A view that is not VISIBLE hides everything inside it.
        if (oView.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match, and part of the view must be on screen.
        if (oView instanceof TextView && strText.contentEquals(((TextView) oView).getText()) && oView.getGlobalVisibleRect(new Rect())) {
            return oView;
        }
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            View oFound = mFind(((ViewGroup) oView).getChildAt(i), strText);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /** Waits (running the main thread) until the condition holds, at most 60 s */
    public void waitFor(String strWhat, BooleanSupplier oCondition) {
        long lngEnd = System.currentTimeMillis() + 60000;
        while (!oCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > lngEnd) {
                throw new AssertionError("timed out waiting for " + strWhat + "\n" + screen());
            }
            idle();
            sleep(20);
        }
    }

    /** Runs the main thread's messages, its clock going on 20 ms (frames, delayed messages) */
    private static boolean idle() {
        // This reports whether work was waiting before running it.
        boolean blnWork = !shadowOf(Looper.getMainLooper()).isIdle();
        // The looper's clock moves on 20 ms, so delayed messages and frames come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return blnWork;
    }

    private static void sleep(long lngMs) {
        try {
            Thread.sleep(lngMs);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** An activity of the app's that was started is created and put in front of the one that started it */
    private boolean mStartedActivity() {
        if (moLauncher == null) {
            return false;
        }
        // the queue of started activities is the app's, whichever activity is asked
        ShadowActivity.IntentForResult oStarted = shadowOf(moLauncher).getNextStartedActivityForResult();
        if (oStarted == null) {
            return false;
        }
        Class<? extends Activity> cls;
        try {
            // An intent for another package (a chooser, the dialer) is logged, not opened, and
            // still counts as a change.
            cls = oStarted.intent.getComponent() == null || !oStarted.intent.getComponent().getPackageName().equals(moApp.getPackageName())
                    ? null : Class.forName(oStarted.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (cls == null) {
            System.out.println("host: not the app's, not opened: " + oStarted.intent);
            return true;
        }
        ActivityController<? extends Activity> oCovered = moStack.peek();
        // An activity that is already finishing is left for mFinishedActivity to tear down.
        if (oCovered != null && !oCovered.get().isFinishing()) {
            oCovered.pause().stop();
        }
        ActivityController<? extends Activity> oOpened = Robolectric.buildActivity(cls, oStarted.intent).setup();
        // The request is kept so the result can go back when this activity finishes.
        moRequests.put(oOpened.get(), oStarted);
        moStack.push(oOpened);
        return true;
    }

    /** A finished activity is destroyed; when it was in front, its result goes to the one below, which comes to the front */
    private boolean mFinishedActivity() {
        // Only one finished activity is handled per call, and the method returns right after the
        // removal, so iteration never carries on over the changed deque. settle calls again for
        // the next one.
        for (ActivityController<? extends Activity> oFinished : moStack) {
            if (!oFinished.get().isFinishing()) {
                continue;
            }
            boolean blnTop = oFinished == moStack.peek();
            moStack.remove(oFinished);
            oFinished.pause().stop().destroy();
            ShadowActivity.IntentForResult oRequest = moRequests.remove(oFinished.get());
            if (blnTop && !moStack.isEmpty()) {
                ActivityController<? extends Activity> oBelow = moStack.peek();
                oBelow.restart();
                // A plain startActivity has a request code of -1 and gets no result back. The
                // result is delivered before onResume, as Android does.
                if (oRequest != null && oRequest.requestCode >= 0) {
                    shadowOf(oBelow.get()).receiveResult(oRequest.intent, shadowOf(oFinished.get()).getResultCode(), shadowOf(oFinished.get()).getResultIntent());
                }
                oBelow.resume();
            }
            return true;
        }
        return false;
    }

    /**
     * SyncManager's part: each sync requested since the last run (requests made meanwhile are
     * joined, as SyncManager does) is run through the sync adapter binder of cSyncAdaptorService,
     * waiting for its onFinished. True when a sync ran.
     */
    public boolean runSyncs() {
        String strAuthority = moApp.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC);
        Account[] arrAccounts = AccountManager.get(moApp).getAccountsByType(moApp.getString(R.string.ACCOUNT_TYPE_GATEWAY));
        // Only the first account of the type is synced.
        ShadowContentResolver.Status oStatus = arrAccounts.length == 0 ? null : ShadowContentResolver.getStatus(arrAccounts[0], strAuthority);
        // unregistering cancels the account's syncs and removes it: one added again counts its requests from 0
        mintSyncsRun = oStatus == null || oStatus.syncRequests < mintSyncsRun ? 0 : mintSyncsRun;
        if (oStatus == null || oStatus.syncRequests <= mintSyncsRun) {
            return false;
        }
        // All the requests waiting are run as one sync, with the extras of the latest one.
        mintSyncsRun = oStatus.syncRequests;
        final SyncResult[] arrResult = new SyncResult[1];
        ISyncContext oSyncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult oResult) {
                arrResult[0] = oResult;
            }
        };
        ServiceController<cSyncAdaptorService> oService = Robolectric.buildService(cSyncAdaptorService.class).create();
        try {
            // the sync adapter takes startSync only from the system
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(oService.get().onBind(new Intent("android.content.SyncAdapter")))
                    .startSync(oSyncContext, strAuthority, arrAccounts[0], oStatus.syncExtras);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            // This is reset in finally, so later binder calls are not seen as coming from the
            // system.
            ShadowBinder.setCallingUid(Process.myUid());
        }
        // startSync returns before the sync ends. Waiting here runs the main thread until
        // onFinished arrives.
        waitFor("the sync to finish", () -> arrResult[0] != null);
        // unbound once the sync is over, the service goes
        oService.destroy();
        System.out.println("host: sync finished " + arrResult[0]);
        return true;
    }

    /**
     * AccountManager's part that Robolectric leaves out: a token it doesn't hold is asked of the
     * app's authenticator, through the binder cAccountAuthenticatorService gives, and kept as
     * AccountManager keeps it. Named in src/test/resources/robolectric.properties.
     */
    @Implements(AccountManager.class)
    public static class AccountManagerHost extends ShadowAccountManager {
        @Override
        @Implementation
        protected String blockingGetAuthToken(Account oAccount, String strType, boolean blnNotify) {
            // The parent shadow answers with a token that is already held.
            String strToken = super.blockingGetAuthToken(oAccount, strType, blnNotify);
            // Before start() there is no authenticator to ask.
            if (strToken != null || moAuthenticator == null) {
                return strToken;
            }
            final Bundle[] arrResult = new Bundle[1];
            try {
                // The answer is read as soon as this call returns. An answer that comes later is
                // not waited for, and gives no token.
                moAuthenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle oResult) {
                        arrResult[0] = oResult;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int intCode, String strMessage) {
                        // An error becomes a bundle with no token, so null is returned below.
                        arrResult[0] = new Bundle();
                        arrResult[0].putString(AccountManager.KEY_ERROR_MESSAGE, strMessage);
                    }
                }, oAccount, strType, new Bundle());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            strToken = arrResult[0] == null ? null : arrResult[0].getString(AccountManager.KEY_AUTHTOKEN);
            if (strToken == null) {
                // AccountManager gives no token for an error or a sign-in intent
                System.out.println("host: no auth token: " + arrResult[0]);
                return null;
            }
            // The token is kept, so the next request is answered by the parent shadow.
            setAuthToken(oAccount, strType, strToken);
            return strToken;
        }
    }

    /**
     * Robolectric's own TabHost puts the tab indicators outside the TabWidget, where the app's
     * screens look for them; these let Android's TabHost and TabSpec run as they are.
     */
    @Implements(TabHost.class)
    public static class AndroidTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class AndroidTabSpec {
    }

    /** What the screen in front shows: the text of its visible views, the windows over it (dialogs, popups) and the last toast */
    public String screen() {
        StringBuilder oOut = new StringBuilder();
        List<View> lstWindows = mWindows();
        // The bottom window comes first, so the output reads as the screen and then what is over
        // it.
        for (int i = lstWindows.size() - 1; i >= 0; i--) {
            Activity oTop = moStack.peek().get();
            oOut.append(i == lstWindows.size() - 1 ? "[" + oTop.getClass().getSimpleName() + "]" : "[over it]").append("\n");
            mTexts(lstWindows.get(i), oOut, true);
        }
        if (ShadowToast.getLatestToast() != null) {
            oOut.append("[last toast] ").append(mToastText()).append("\n");
        }
        return oOut.toString();
    }

    /** The text of the last toast shown since the last call (of its views, for a toast with its own layout), or null */
    public String toast() {
        // Returns null when no toast has been shown since the last call, so the same toast is
        // never reported twice.
        if (ShadowToast.shownToastCount() == mintToastsSeen) {
            return null;
        }
        mintToastsSeen = ShadowToast.shownToastCount();
        return mToastText();
    }

    private static String mToastText() {
        Toast oToast = ShadowToast.getLatestToast();
        if (oToast == null || oToast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        StringBuilder oOut = new StringBuilder();
        mTexts(oToast.getView(), oOut, false);
        // For example, "Saved\n  Sync later" becomes "Saved / Sync later".
        return oOut.toString().trim().replaceAll("\\s*\\n\\s*", " / ");
    }

    private static void mTexts(View oView, StringBuilder oOut, boolean blnOnScreen) {
        if (oView.getVisibility() != View.VISIBLE) {
            return;
        }
        // The on-screen check applies only to windows; a toast's own views are read whether or not
        // they are on screen.
        if (oView instanceof TextView && (!blnOnScreen || oView.getGlobalVisibleRect(new Rect()))) {
            CharSequence strText = ((TextView) oView).getText();
            if (strText != null && strText.length() > 0) {
                oOut.append(blnOnScreen ? "  " + oView.getClass().getSimpleName() + ": " : "").append(strText).append("\n");
            }
        }
        if (oView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) {
                mTexts(((ViewGroup) oView).getChildAt(i), oOut, blnOnScreen);
            }
        }
    }
}
