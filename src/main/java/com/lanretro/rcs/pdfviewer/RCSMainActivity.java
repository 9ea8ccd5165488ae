/*
 * Hosts the main screen of a PDF issue viewer: a static initializer loads the native "hspdf"
 * library, and onCreate initializes HsPdfCore, builds a DocumentControllerMain from gesture,
 * loading-rate, message and home delegates, creates the payment client, and launches
 * RCSSplashScreen on top. onResume acts as a state machine on RCSApplication's status: the first
 * resume loads the product file, a resume in RCS_SPLASH_SCREEN creates the ad objects and moves to
 * RCS_MAIN_APPLICATION, and later resumes refresh ads, the product file and the subscription.
 * Action bar items either open overlay panels (archive, sfoglia, local edition), which
 * closeOpenMenus hides together, or post intents to RCSOptions. Other classes reach this activity
 * through the static instance returned by getActivity.
 */
package com.lanretro.rcs.pdfviewer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lansano.hspdf.HsPdfCore;
import com.lansano.omnitour.RCSOmnitour;
import com.lanretro.CommonObjects.CustomAlerts;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;
import com.lanretro.CommonObjects.WaitPanel;
import com.lanretro.document.DocumentControllerMain;
import com.lanretro.document.DocumentGallery;
import com.lanretro.document.Issue;
import com.lanretro.document.RCSHpFile;
import com.lanretro.document.RCSProductFile;
import com.lanretro.rcs.pdfviewer.subscription.MobilePayClient;
import com.lanretro.rcs.viewer.R;

import java.util.Random;
import java.util.Vector;

/**
 * Tab callbacks map tab positions 0, 1 and 2 to the archive, sfoglia and local edition panels;
 * selecting a tab opens its panel and unselecting closes it.
 */
public class RCSMainActivity extends Activity implements ActionBar.TabListener {

    /**
     * Set at the start of onCreate and returned by getActivity; until then it is null, and most
     * methods here go through it rather than through this.
     */
    private static RCSMainActivity instance;
    /**
     * Created in onCreate inside a catch-all, so it stays null if setup fails earlier; the
     * lifecycle callbacks null-check it for that reason.
     */
    private DocumentControllerMain RCSController;
    /**
     * Created lazily by advRestart on its first call and reused afterwards.
     */
    private RCSADVLoader advLoader;
    /**
     * Added once to mainLayout by addWaitView; later calls only toggle its visibility instead of
     * adding another panel.
     */
    private WaitPanel waitViewSubscription;
    private MobilePayClient mobilePayClient;
    /**
     * Gates every billing step here: purchasing creation, observer registration, client init, the
     * initial gallery lock, subscription checks and the billing popup. No code in this class
     * assigns it.
     */
    private static boolean isBilling = true;
    static {System.loadLibrary("hspdf");}
    private RCSPurchasing purchasing;
    private RCSSfoglia sfoglia;
    /**
     * Starts as 0xffffff and is replaced in onCreate by the backgroundAppColor resource before
     * being passed to HsPdfCore; saveBkgColor overwrites it later.
     */
    private int currentBkgColor = 0xffffff;
    /**
     * Request code matched in onActivityResult to handle the return from an article activity.
     */
    public static final int SHOW_NATACTIVITY = 1;

    private RCSInterstitialController interstitialController;
    private RCSBanner banner;
    private RCSArticleBanner advArtBanner = null;
    private RCSNielsen nielsen;
    public static boolean noConnMessageShown = false;
    private RCSLocalEdition localEdition;
    /**
     * Shared across the app through getRandomADVNumber; regenerated on create, on each resume in
     * the main state and by advRestartFromOtherActivity.
     */
    private static String randomADVNumber;

    /**
     * Static, created in onCreate and handed to the controller; showEdition reads its RCSHpFile
     * through getHomeInterface.
     */
    private static RCSHomeInterface homeInterface;

    /**
     * Created on the first options menu inflation and reused when the menu is rebuilt.
     */
    private RCSOggiPerTe oggiPerTe;

    /**
     * Synchronized on the activity, like getAdvArtBanner, getInterstitialController and
     * saveBkgColor; the field is null until manageADV runs.
     */
    public synchronized RCSBanner getBanner() {
        return banner;
    }

    public synchronized RCSArticleBanner getAdvArtBanner() {
        return advArtBanner;
    }

    public RCSPurchasing getPurchasing() {
        return purchasing;
    }

    public static boolean isBilling() {
        return isBilling;
    }

    public RCSNielsen getNielsen() {
        return nielsen;
    }

    public MobilePayClient getMobilePayClient() {
        return mobilePayClient;
    }

    public synchronized RCSInterstitialController getInterstitialController() {
        return interstitialController;
    }

    public static RCSMainActivity getActivity() {
        return instance;
    }

    public DocumentControllerMain getRCSController()
    {
        return RCSController;
    }

    public RCSHomeInterface getHomeInterface() {
        return homeInterface;
    }

    /**
     * The search key is swallowed and returns true. Back first tries to close an open panel; only
     * when closeOpenMenus reports nothing closed does it show the exit confirmation, so with the
     * archive open one press closes it and a second asks to quit. If that path throws, the default
     * handling decides the result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The search key is consumed without any action.
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if(!closeOpenMenus()){
                    // getActivity is static and returns the shared instance, so this call does not
                    // depend on the receiver.
                    String appName =this.getActivity().getString(R.string.app_name);
                    CustomAlerts.exitAlert("Attenzione", "Sei sicuro di voler uscire dall'applicazione "+ appName+"?", this.getActivity());
                }
            } catch (Throwable e) {
                LogHandler.log("CorriereMainActivity.onKeyDown", 16, e);
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Android calls this only for changes the activity declares it handles itself, so the
     * controller, the sfoglia panel and the banner must each adapt their layout here, as the
     * activity is not recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(RCSController != null){
            RCSController.onConfigurationChanged();
        }
        if(sfoglia != null){
            sfoglia.manageSfogliaConfigurationChange(newConfig);
        }

        if(getBanner() != null){
            getBanner().updateADVPosition(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before super.onDestroy so it releases its resources while
        // the activity is still valid.
        if(RCSController != null){
            RCSController.onDestroy();
        }
        super.onDestroy();
    }
    /**
     * Called from onResume on the first start, and only when billing is on; each call registers a
     * new observer bound to the current instance.
     */
    protected void registerRCSObserve() {
        RCSPurchasingObserve purchasingObserve = new RCSPurchasingObserve(getActivity());
        PurchasingManager.registerObserver(purchasingObserve);
    }

    /**
     * Creates the loader on first use, so callers need no prior setup before restarting ads.
     */
    public void advRestart() {
        if (advLoader == null){
            advLoader = new RCSADVLoader();
        };
        advLoader.restartADV();
    }

    /**
     * Repeats the ad part of a main-state resume for callers in other activities: a fresh random
     * number, a banner reset, an ad restart and the interstitial's resume hook, with no product
     * file or subscription check.
     */
    public void advRestartFromOtherActivity() {
        randomADVNumber = generateRandomADVNumber();
        if(getBanner() != null){
            getBanner().resetPiedone();
        }
        advRestart();

        if (getInterstitialController() != null){
            getInterstitialController().appResumed();
        }
    }

    /**
     * Dispatches on the application status. Traced: onCreate sets RCS_START, so the first resume
     * loads the product file and registers the purchase observer. In RCS_SPLASH_SCREEN it creates
     * the ad objects and moves to RCS_MAIN_APPLICATION, and later resumes do the full refresh. Any
     * other status, for example RCS_ARTICLE set by onActivityResult (which Android runs before
     * onResume), only resets to the main state and skips the refresh.
     */
    @Override
    public void onResume() {
        if(RCSApplication.getApplicationStatus() == RCSApplicationStatus.RCS_START){
            RCSStartMessage.init();
            checkProductFile();
            if(isBilling()) {
                registerRCSObserve();
            }
        }
        else if(RCSApplication.getApplicationStatus() == RCSApplicationStatus.RCS_SPLASH_SCREEN) {
            manageADV();
            RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_MAIN_APPLICATION);
        }
        else if (RCSApplication.getApplicationStatus() == RCSApplicationStatus.RCS_MAIN_APPLICATION) {
            // The banner is null-checked before each call because it exists only after manageADV
            // has run.
            if(getBanner() != null){
                getBanner().hideManiglia();
            }
            if(getBanner() != null){
                getBanner().resetPiedone();
            }
            // The number is regenerated before advRestart so the restarted ads use the new value.
            randomADVNumber = generateRandomADVNumber();
            // The interstitial container is hidden on each return to the main screen, so an
            // interstitial left over from before the pause is not shown again.
            RelativeLayout advInterstitialCont = (RelativeLayout) getActivity().findViewById(R.id.interstitialAdvContainer);
            if(advInterstitialCont != null){
                advInterstitialCont.setVisibility(View.GONE);
            }
            checkProductFile();
            // true marks the check as coming back from the background; the wait panel stays up
            // until updateSubscriptionStatus hides it.
            checkSubscription(true);
            advRestart();
            if (getInterstitialController() != null){
                getInterstitialController().appResumed();
            }
        }else {
            RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_MAIN_APPLICATION);
        }

        // Tracking starts after the state work and after super.onResume; onPause stops it, so the
        // calls stay paired.
        super.onResume();
        startOmnitour(this);
    }

    public void startOmnitour(Activity act){
        RCSOmnitour.start(act);
    }

    /**
     * Each ad object is created only when missing, so repeated calls keep the existing instances
     * and their state.
     */
    public void manageADV() {
        if (getInterstitialController() == null){
            interstitialController = new RCSInterstitialController();
        };

        if(getBanner() == null){
            banner = new RCSBanner(getActivity());
        }
        if(getAdvArtBanner() == null) {
            advArtBanner = new RCSArticleBanner(getActivity());
        }

    }

    /**
     * Clears the issue picked from the archive first, so after this runs the home button falls
     * back to the controller's current issue. It reuses the RCSProductFile stored in
     * RCSApplication, or creates and stores one, and loads the file named by the productFile
     * resource.
     */
    private void checkProductFile() {
        RCSApplication.setDateIssue(null);
        if(RCSApplication.getProductFile() != null) {
            RCSApplication.getProductFile().loadProductFile(getActivity().getString(R.string.productFile));
        }
        else {
            final RCSProductFile productFile = new RCSProductFile(getActivity());
            productFile.loadProductFile(getActivity().getString(R.string.productFile));
            RCSApplication.setProductFile(productFile);
        }
    }

    @Override
    protected void onPause() {
        // A download-error dialog held by the product file is dismissed and its reference cleared,
        // so no dialog stays attached to this activity while it is paused.
        if(RCSApplication.getProductFile() != null) {
            final RCSProductFile productFile = RCSApplication.getProductFile();
            if(productFile.getAdMsgErrDownProd() != null){
                productFile.getAdMsgErrDownProd().dismiss();
                productFile.setAdMsgErrDownProd(null);
            }
        }
        super.onPause();
        stopOmnitour();
    }

    public void stopOmnitour(){
        RCSOmnitour.stop();
    }

    /**
     * Loads three asset typefaces into RCSApplicationFont. This method has no try block, so a
     * failure here reaches the catch-all in onCreate and skips the rest of setup.
     */
    private void loadFonts() {
        Typeface tfBreraTextBold = Typeface.createFromAsset(getAssets(),"fonts/BreraBd.otf");
        RCSApplicationFont.setBreraTextBold(tfBreraTextBold);

        Typeface tfBreraTextRegular = Typeface.createFromAsset(getAssets(),"fonts/BreraRg.otf");
        RCSApplicationFont.setBreraTextRegular(tfBreraTextRegular);

        Typeface tfSolferinoDisplayLight = Typeface.createFromAsset(getAssets(),"fonts/SolDiLig.otf");
        RCSApplicationFont.setSolferinoDisplayLight(tfSolferinoDisplayLight);
    }

    /**
     * Skipped while the splash screen is up. Otherwise it shows the wait panel and starts the
     * client's check; updateSubscriptionStatus is what hides the panel again.
     */
    public void checkSubscription(boolean fromBackground) {
        if(isBilling && RCSApplication.getApplicationStatus() != RCSApplicationStatus.RCS_SPLASH_SCREEN) {
            displayWaitViewSubscription();
            mobilePayClient.checkSubscription(false, fromBackground);
        }
    }

    /**
     * Unlocks the gallery and resumes downloads only when the subscription is valid and a login
     * item exists with a successful status; in every other case it locks the gallery and stops
     * downloads. The cast assumes the delegate is the RCSDocumentLoadingRate that onCreate passes
     * to the controller.
     */
    public void updateSubscriptionStatus() {
        if (mobilePayClient.isSubscriptionValid() && mobilePayClient.getLoginItem() != null && mobilePayClient.getLoginItem().isStatusSuccess()) {
            RCSController.enableDocumentGallery();
            ((RCSDocumentLoadingRate) DocumentControllerMain.getLoadingRateDelegate()).runDownload();
        } else {
            RCSController.disableDocumentGallery();
            ((RCSDocumentLoadingRate) DocumentControllerMain.getLoadingRateDelegate()).runStop();
        }
        hideWaitViewSubscription();
    }
    /**
     * On the first call it adds the panel; on later calls it makes it visible and brings it to
     * front so it covers views added since.
     */
    public void displayWaitViewSubscription() {
        if (waitViewSubscription != null) {
            waitViewSubscription.setVisibility(View.VISIBLE);
            waitViewSubscription.bringToFront();
        } else
            addWaitView();
    }
    public void hideWaitViewSubscription() {
        if(waitViewSubscription != null)
            waitViewSubscription.setVisibility(View.INVISIBLE);
    }
    /**
     * The panel fills mainLayout. If that layout is missing, the resulting exception is logged and
     * no panel is stored, so the next display call tries again.
     */
    private void addWaitView() {
        try {
            RelativeLayout parent = (RelativeLayout) findViewById(R.id.mainLayout);
            if (waitViewSubscription == null) {
                waitViewSubscription = new WaitPanel(this);
                android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                waitViewSubscription.setLayoutParams(params);
                parent.addView(waitViewSubscription);
            }
        }
        catch (Throwable ex) {
                LogHandler.log("RCSMainActivity.addWaitView", 16, ex);
        }

    }

    /**
     * The order matters: super first, then the static instance, then native PDF init, orientation,
     * status, fonts and the splash launch. The layout is set after the splash intent is sent. The
     * controller gets null as its third delegate. The gallery shows its wait view and is locked
     * while billing is on, until a subscription check unlocks it. Any throw is logged, and later
     * fields stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // This must come before setApplicationOrientation, because isSmartPhone reads the
            // static instance and returns false while it is null, which would select sensor
            // orientation even on a phone.
            instance = this;

            // The cache directory path and the resolved background color are the two values
            // HsPdfCore is initialized with.
            String tmppath = getCacheDir().getAbsolutePath();
            currentBkgColor = getResources().getColor(R.color.backgroundAppColor);
            HsPdfCore.InizializeHsPdf(tmppath,currentBkgColor);

            setApplicationOrientation();

            if(isBilling()){
                purchasing = new RCSPurchasing();
            }

            RCSApplication.createRCSApplication();
            // RCS_START is set before the splash is launched, so the first onResume takes the
            // initial-load branch.
            RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_START);

            loadFonts();
            randomADVNumber = generateRandomADVNumber();
            Intent itemintent = new Intent(this,RCSSplashScreen.class);
            startActivity(itemintent);
            setContentView(R.layout.main);

            setupOmnitour();

            final RCSGalleryGestureManage gestureManage = new RCSGalleryGestureManage();
            final RCSDocumentLoadingRate documentLoadingRate = new RCSDocumentLoadingRate(this.getActivity());
            final RCSMessage message = new RCSMessage();
            homeInterface = new RCSHomeInterface();
            nielsen   = new RCSNielsen();
            RCSController = new DocumentControllerMain(gestureManage,
                    documentLoadingRate,
                    null,
                    message,
                    this.getActivity(), homeInterface);

            // The client is always created, because updateSubscriptionStatus and
            // displayBillingPopup read it, but init runs only with billing on.
            mobilePayClient = createMobilePayClientObject();
            if(isBilling()) {
                mobilePayClient.init(this.getActivity());
            }
            DocumentControllerMain.getDocumentGallery().displayWaitView();
            RCSController.onCreate();

            if(isBilling()){
                RCSController.disableDocumentGallery();
            }
            createActionBar(false);
        } catch (Throwable e) {
            LogHandler.log("RCSMainActivity.oncreate", 16, e);
        }
    }

    public void setupOmnitour() {
        RCSOmnitour.init();
    }

    /**
     * Phones are locked to portrait; other devices follow the sensor.
     */
    private void setApplicationOrientation() {
        if(isSmartPhone()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Reads the isSmartPhone string resource and matches it without case: "YES" or "True" gives
     * true, while "1" or an empty value gives false. It also returns false when there is no
     * instance or it is finishing.
     */
    public static boolean isSmartPhone() {
        boolean retObj = false;
        if(RCSMainActivity.getActivity() != null && !RCSMainActivity.getActivity().isFinishing()) {
            String isSmartPhone = RCSMainActivity.getActivity().getString(R.string.isSmartPhone);
            retObj = (
                    isSmartPhone.compareToIgnoreCase("true") == 0 ||
                            isSmartPhone.compareToIgnoreCase("yes") == 0
            ) ? true : false;
        }
        return retObj;
    }

    /**
     * The class to build comes from the MobilePayClient string resource; a null from
     * Utilities.newInstance falls back to the base class, while a class that is not a
     * MobilePayClient makes the cast throw.
     */
    private MobilePayClient createMobilePayClientObject() {
        String className = String.valueOf(this.getActivity().getString(R.string.MobilePayClient));
        Object ret=Utilities.newInstance(className);
        return ( ret == null ? new MobilePayClient() : (MobilePayClient)ret );
    }

    /**
     * The intent is built now, but the start is posted to the application handler, and the network
     * check runs when the post executes. When offline, an alert with the app's no-network texts is
     * shown instead of the page.
     */
    private void openWebView() {
        final Intent webPageIntent = new Intent();

        try {
            webPageIntent.setClass(RCSMainActivity.this, RCSWebView.class);
        }
        catch (Throwable ex) {
            LogHandler.log("RCSMainActivity.openWebView", 16, ex);
            return;
        }

        String url = RCSMainActivity.this.getString(R.string.webLink);
        webPageIntent.putExtra("openurl", url);
        // CLEAR_TOP and NEW_TASK are set on the web view intent before it is started.
        webPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RCSApplication.getApplicationHandler().post(new Runnable() {
            public void run() {
                if (NetworkUtilities.isOnline(RCSMainActivity.getActivity())) {
                    RCSMainActivity.getActivity().startActivity(webPageIntent);
                    RCSMainActivity.getActivity().overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
                }
                else {
                    CustomAlerts.showAlert(DocumentControllerMain.getAppMessage().getNoNetworkTitle(RCSMainActivity.this
                            .getActivity()), DocumentControllerMain.getAppMessage()
                            .getNoNetworkMessage(RCSMainActivity.this.getActivity()), RCSMainActivity
                            .this.getActivity());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // menu_actionbar supplies the items that onOptionsItemSelected matches by resource name.
        inflater.inflate(R.menu.menu_actionbar, menu);

        createOggiButton(menu);
        return true;
    }

    /**
     * Replaces the menu_oggi item's view with the RCSOggiPerTe image and stores the item in the
     * view's tag, so the view can reach its item. The item starts hidden.
     */
    private void createOggiButton(Menu menu) {
        MenuItem oggiItem = menu.findItem(R.id.menu_oggi);
        if(oggiPerTe == null){
            oggiPerTe = new RCSOggiPerTe(getActivity());
        }
        ImageView oggiPerTeView = oggiPerTe.setOggiPerTeImageButton();
        oggiPerTeView.setTag(oggiItem);
        oggiItem.setActionView(oggiPerTeView);
        oggiItem.setVisible(false);

    }

    /**
     * After forwarding the click, the panel reference is dropped, so the next showSfogliaMenu
     * builds a new RCSSfoglia.
     */
    public void clickOnThumb(View view) {
        if(sfoglia != null){
            sfoglia.clickOnThumb(view);
            sfoglia = null;
        }
    }

    /**
     * nextInt(1000000000) gives 0 to 999999999; adding 1000000000 gives 1000000000 to 1999999999,
     * always ten digits and within int range. For example 42 becomes "1000000042". The preset
     * string is returned only if the block throws.
     */
    public static String generateRandomADVNumber() {
        String s = "1234567890";
        try {
            Random rand = new Random();
            int number = rand.nextInt(1000000000);
            s = Integer.toString(number + 1000000000);
        }catch (Throwable e){}
        return s;
    }

    public static String getRandomADVNumber(){
        return randomADVNumber;
    }

    /**
     * Each call removes all tabs and resets the bar. homeBack is true when an overlay panel opens,
     * showing the up arrow; the home press then closes the panel in onOptionsItemSelected.
     */
    public void createActionBar(boolean homeBack) {
        ActionBar bar = getActivity().getActionBar();
        if(bar != null){
            bar.removeAllTabs();
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
            if(homeBack){
                bar.setDisplayHomeAsUpEnabled(true);
            }else{
                bar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Does nothing until issues are loaded. It binds the issue list to ArchiveAdapter, and a row
     * click loads that edition, hides the panel and restores the bar. Pages around the gallery's
     * current position are cleared through the index before the panel is shown.
     */
    private void showArchiveMenu() {
        final Vector<Issue> issues = getRCSController().getIssues();
        if(issues != null && issues.size() != 0){
            ListView archiveListView = (ListView) RCSMainActivity.this.findViewById(R.id.archiveListView);
            archiveListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            BaseAdapter listAdapter = new ArchiveAdapter(this, issues);
            archiveListView.setAdapter(listAdapter);
            archiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showEdition(position);
                    hideArchiveMenu();
                    RCSMainActivity.this.createActionBar(false);
                }

            });
            final View archiveView = RCSMainActivity.this.findViewById(R.id.archiveView);
            final int currentPosition = DocumentControllerMain.getDocumentGallery().getSelectedItemPosition();
            DocumentControllerMain.getDocumentGallery().getIndex().clearPagesOnCurrentIssueAroundPage(currentPosition, false);
            archiveView.setVisibility(View.VISIBLE);
            manageOmnitourArchivio();
        }
    }

    /**
     * Returns true only when the panel was visible and is now hidden; closeOpenMenus and the back
     * key rely on this to tell whether anything was closed.
     */
    private boolean hideArchiveMenu(){
        boolean close = false;
        final View archiveView = RCSMainActivity.this.findViewById(R.id.archiveView);
        if(archiveView.getVisibility() == View.VISIBLE){
            archiveView.setVisibility(View.GONE);
            close = true;
        }
        return close;
    }

    /**
     * Ignores indexes past the end and rows whose name is null or "-". setDateIssue runs before
     * loadIssue so a later home press can reload this issue. The home file's issue and the loading
     * rate are then refreshed for the new edition.
     */
    private void showEdition(int selectedEditionIndex) {
        final Vector<Issue> issues = getRCSController().getIssues();
        if(issues != null && issues.size() != 0 && issues.size() > selectedEditionIndex){
            final Issue issue = issues.get(selectedEditionIndex);
            String issueName = issue.getIssueName();
            if (issueName == null || issueName.equals("-")){
                return;
            }
            RCSApplication.setDateIssue(issue);
            getActivity().getRCSController().loadIssue(issueName, null, null);
            final RCSHpFile rcsHpFile = getActivity().getHomeInterface().getRcsHpFile();
            if(rcsHpFile != null){
                rcsHpFile.relaodJustIssue(issue);
            }
            //reload loading rate with new issue
            ((RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate()).restartLoadingRate();
        }
    }

    private void manageOmnitourArchivio() {
        RCSOmnitour.Archivio();
    }

    @Override
    public void onTabReselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction frag) {
        createActionBar(false);
    }

    @Override
    public void onTabSelected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction frag) {
        // Positions outside 0 to 2 are ignored.
        switch(tab.getPosition()){
            case 0:
                showArchiveMenu();
                break;
            case 1:
                showSfogliaMenu();
                break;
            case 2:
                showLocalEditionMenu();
                break;
            default:
                break;
        }
    }

    private void showLocalEditionMenu() {
        if(localEdition == null){
            localEdition = new RCSLocalEdition(getActivity());
        }
        final Vector<Issue> issues = getRCSController().getIssues();
        if(issues != null && issues.size() != 0) {
            localEdition.openLocalEditionView(false);
        }
    }

    private void showSfogliaMenu() {
        if(sfoglia == null){
            sfoglia = new RCSSfoglia();
        }
        final Vector<Issue> issues = getRCSController().getIssues();
        if(issues != null && issues.size() != 0) {
            sfoglia.openSfogliaView();
        }
    }

    @Override
    public void onTabUnselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction frag) {

        // Mirrors onTabSelected: each position closes the panel it opened, and the sfoglia and
        // local edition panels are closed only if they were created.
        if(tab.getPosition() == 0){
            hideArchiveMenu();
        }else if(tab.getPosition() == 1){
            if(sfoglia != null){
                sfoglia.closeSfoglia();
            }
        }else if(tab.getPosition() == 2) {
            if(localEdition != null){
                localEdition.closeLocalEditionView();
            }
        }
    }

    /**
     * With no issues loaded, nothing is handled and false is returned. Ids are resolved by name
     * through getIdentifier on each call. A panel item that is already visible is only consumed;
     * otherwise the other panels close and it opens with the up arrow. Home reloads the date
     * issue, or else the controller's current issue, only when no panel was closed; its
     * checkProductFile then clears the date issue, so the next home uses the current one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        final Vector<Issue> issues = getRCSController().getIssues();
        if(issues != null && issues.size() != 0) {
            // Handle presses on the action bar items
            if (item.getItemId() == getResources().getIdentifier("menu_abbonamento", "id", this.getPackageName())) {
                closeOpenMenus();
                createActionBar(false);
                showAbbonamento();
                result = true;
            }
            else if (item.getItemId() == getResources().getIdentifier("menu_www", "id", this.getPackageName())) {
                closeOpenMenus();
                createActionBar(false);
                openWebView();
            }
            else if (item.getItemId() == getResources().getIdentifier("menu_profilo", "id", this.getPackageName())) {
                closeOpenMenus();
                createActionBar(false);
                showProfilo();
                result = true;
            }
            else if (item.getItemId() == getResources().getIdentifier("menu_archivio", "id", this.getPackageName())) {
                View archiveView = RCSMainActivity.this.findViewById(R.id.archiveView);
                if(archiveView != null && archiveView.getVisibility() == View.VISIBLE){
                    result = true;
                }else{
                    closeOpenMenus();
                    createActionBar(true);
                    showArchiveMenu();
                    result = true;
                }
            }else if (item.getItemId() == getResources().getIdentifier("menu_sfoglia", "id", this.getPackageName())) {
                View sfogliaView = RCSMainActivity.this.findViewById(R.id.sfogliaTumbsGalleryView);
                if(sfogliaView != null && sfogliaView.getVisibility() == View.VISIBLE){
                    result = true;
                }else{
                    closeOpenMenus();
                    createActionBar(true);
                    showSfogliaMenu();
                    result = true;
                }
            }else if (item.getItemId() == getResources().getIdentifier("menu_locali", "id", this.getPackageName())) {
                View localView = RCSMainActivity.this.findViewById(R.id.localEditionView);
                if(localView != null && localView.getVisibility() == View.VISIBLE){
                    result = true;
                }else{
                    closeOpenMenus();
                    createActionBar(true);
                    showLocalEditionMenu();
                    result = true;
                }
            }else if (item.getItemId() == getResources().getIdentifier("menu_personalizza", "id", this.getPackageName())) {
                createActionBar(false);
                closeOpenMenus();
                // When the billing popup was shown, the customization screen is not opened.
                if (displayBillingPopup()) {
                    result = true;
                } else {
                    showPersonalizza();
                    result = true;
                }
            } else if (item.getItemId() == getResources().getIdentifier("menu_oggi", "id", this.getPackageName())) {
                createActionBar(false);
                RelativeLayout oggiView = (RelativeLayout) findViewById(R.id.oggiView);
                if(oggiView.getVisibility() != View.VISIBLE){
                    oggiView.setVisibility(View.VISIBLE);
                    // The icon drops to alpha 127, about half opacity, while the view is open and
                    // returns to 255 when it closes.
                    item.getIcon().setAlpha(127);
                } else {
                    oggiView.setVisibility(View.GONE);
                    item.getIcon().setAlpha(255);
                }
                result = true;
            } else if (item.getItemId() == android.R.id.home) {
                boolean close = closeOpenMenus();
                createActionBar(false);
                if(!close){
                    Issue currentIssue = RCSApplication.getDateIssue();
                    if(currentIssue == null){
                        currentIssue = RCSController.getCurrentIssue();
                    }
                    if(currentIssue != null){
                        //reload loading rate with current issue
                        ((RCSDocumentLoadingRate)DocumentControllerMain.getLoadingRateDelegate()).restartLoadingRate();
                        RCSController.loadIssue(currentIssue.getIssueName(), null, null);
                        checkProductFile();
                    }
                }
                result = true;
            }
            else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * The |= operator still evaluates its right-hand call, so every panel is closed even after an
     * earlier one reports true; the result is true if any of them was open.
     */
    public boolean closeOpenMenus(){
        boolean result = hideArchiveMenu();

        if(sfoglia != null){
            result |= sfoglia.closeSfoglia();
        }
        if(localEdition != null){
            result |= localEdition.closeLocalEditionView();
        }
        return result;
    }


    /**
     * Acts only with billing on, a client present and an invalid subscription, and then always
     * returns true. The first branch is taken when a login item exists and reports success;
     * otherwise the registration popup is tried, and the subscription screen is opened when that
     * returns false.
     */
    public boolean displayBillingPopup() {
        boolean result = false;
        if(isBilling && mobilePayClient != null) {
            if(!mobilePayClient.isSubscriptionValid()) {
                if(mobilePayClient.getLoginItem() != null  &&
                        (mobilePayClient.getLoginItem() == null || mobilePayClient.getLoginItem().isStatusSuccess()))
                {
                    showAbbonamento();
                }
                else {
                    if(!RCSStartMessage.showRegistrationPopup()) {
                        showAbbonamento();
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the gallery's wait view and posts the start of RCSOptions with the tabselect extra set
     * to the subscription tab. If this throws, it logs and, while the activity is alive, shows a
     * generic error alert whose texts RCSMessage looks up by key and resource id.
     */
    public void showAbbonamento() {
        try {
            DocumentGallery docGallery = DocumentControllerMain.getDocumentGallery();
            docGallery.displayWaitView();
            final Intent itemintent = new Intent(this,RCSOptions.class);
            itemintent.putExtra("tabselect", "Abbonamento");

            RCSApplication.getApplicationHandler().post(new Runnable() {
                public void run() {
                    RCSMainActivity.getActivity().startActivity(itemintent);
                    RCSMainActivity.getActivity().overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
                }
            });
        }
        catch (Throwable ex) {
            LogHandler.log("RCSMainActivity.oncreate", 16, ex);
            if(RCSMainActivity.getActivity() != null && !RCSMainActivity.getActivity().isFinishing()) {

                final String title = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_title",
                                R.string.errorUnexpectedTitle,
                                RCSMainActivity.getActivity()
                        );

                final String message = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_text",
                                R.string.errorUnexpectedMSG,
                                RCSMainActivity.getActivity()
                        );

                CustomAlerts.showAlert(title, message, RCSMainActivity.getActivity());
            }
        }
    }

    /**
     * Same flow as showAbbonamento, but RCSOptions opens on the profile tab.
     */
    public void showProfilo() {
        try {
            DocumentGallery docGallery = DocumentControllerMain.getDocumentGallery();
            docGallery.displayWaitView();
            final Intent itemintent = new Intent(this,RCSOptions.class);
            itemintent.putExtra("tabselect", "Profilo");

            RCSApplication.getApplicationHandler().post(new Runnable() {
                public void run() {
                    RCSMainActivity.getActivity().startActivity(itemintent);
                    RCSMainActivity.getActivity().overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
                }
            });
        }
        catch (Throwable ex) {
            LogHandler.log("RCSMainActivity.oncreate", 16, ex);
            if(RCSMainActivity.getActivity() != null && !RCSMainActivity.getActivity().isFinishing()) {

                final String title = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_title",
                                R.string.errorUnexpectedTitle,
                                RCSMainActivity.getActivity()
                        );

                final String message = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_text",
                                R.string.errorUnexpectedMSG,
                                RCSMainActivity.getActivity()
                        );

                CustomAlerts.showAlert(title, message, RCSMainActivity.getActivity());
            }
        }
    }

    /**
     * Same flow as showAbbonamento, but RCSOptions opens on the customization tab; only the
     * menu_personalizza item reaches it, after displayBillingPopup returns false.
     */
    private void showPersonalizza() {
        try {
            DocumentGallery docGallery = DocumentControllerMain.getDocumentGallery();
            docGallery.displayWaitView();
            final Intent itemintent = new Intent(this,RCSOptions.class);
            itemintent.putExtra("tabselect", "Personalizza");

            RCSApplication.getApplicationHandler().post(new Runnable() {
                public void run() {
                    RCSMainActivity.getActivity().startActivity(itemintent);
                    RCSMainActivity.getActivity().overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
                }
            });
        }
        catch (Throwable ex) {
            LogHandler.log("RCSMainActivity.oncreate", 16, ex);
            if(RCSMainActivity.getActivity() != null && !RCSMainActivity.getActivity().isFinishing()) {

                final String title = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_title",
                                R.string.errorUnexpectedTitle,
                                RCSMainActivity.getActivity()
                        );

                final String message = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_text",
                                R.string.errorUnexpectedMSG,
                                RCSMainActivity.getActivity()
                        );

                CustomAlerts.showAlert(title, message, RCSMainActivity.getActivity());
            }
        }
    }

    /**
     * On return from the article activity, the status becomes RCS_ARTICLE, so the onResume that
     * follows only resets to the main state. NEW_PAGE is 1-based: "5" jumps the gallery to index
     * 4. A value that is not a number makes parseInt throw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case SHOW_NATACTIVITY:
                RCSApplication.setApplicationStatus(RCSApplicationStatus.RCS_ARTICLE);
                if(getAdvArtBanner() != null)
                    getAdvArtBanner().restart();


                if (resultCode == Activity.RESULT_OK) {
                    LogHandler.log("RCSMainActivity.onActivityResult Activity.RESULT_OK", 16);
                    final String newPage = data.getStringExtra("NEW_PAGE");
                    if(newPage != null && !newPage.equals("")) {
                        DocumentGallery docGallery = DocumentControllerMain.getDocumentGallery();
                        docGallery.jumpToPage(Integer.parseInt(newPage.trim()) - 1);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    LogHandler.log("RCSMainActivity.onActivityResult Activity.RESULT_CANCELED", 16);
                }
                break;
        }
    }

    /**
     * Launches RCSHomeActivity through the application handler only when getnocachenoline is
     * false, with the same error alert handling as the RCSOptions launchers.
     */
    public void showHome() {
        try {
            if(!RCSApplication.getnocachenoline()){
                final Intent itemintent = new Intent(this,RCSHomeActivity.class);
                RCSApplication.getApplicationHandler().post(new Runnable() {
                    public void run() {
                        RCSMainActivity.getActivity().startActivity(itemintent);
                        RCSMainActivity.getActivity().overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
                    }
                });
            }
        }
        catch (Throwable ex) {
            LogHandler.log("RCSMainActivity.showHome", 16, ex);
            if(RCSMainActivity.getActivity() != null && !RCSMainActivity.getActivity().isFinishing()) {

                final String title = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_title",
                                R.string.errorUnexpectedTitle,
                                RCSMainActivity.getActivity()
                        );

                final String message = ((RCSMessage)DocumentControllerMain.getAppMessage())
                        .getText("alert_generic_error_text",
                                R.string.errorUnexpectedMSG,
                                RCSMainActivity.getActivity()
                        );

                CustomAlerts.showAlert(title, message, RCSMainActivity.getActivity());
            }
        }
    }

    /**
     * Synchronized on the activity, the same lock the ad getters use.
     */
    public synchronized void saveBkgColor(int _color) {
        currentBkgColor = _color;
    }

    public int getCurrentBkgColor(){
        return currentBkgColor;
    }
}
