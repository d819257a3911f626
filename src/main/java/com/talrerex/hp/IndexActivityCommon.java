/*
 * Drives a two-screen home menu of nine tile buttons: a guest screen and a logged-in user screen,
 * chosen by the static flag position. The arrow component, swipes, the back key and logout flip
 * that flag. switchToAnotherScreen relabels and re-images the shared btn array and enables or dims
 * tiles, and openAnotherActivity turns a tapped tile and the current screen into an activity
 * launch. While a user is logged in, UpdateService is started at once or on a repeating alarm.
 * Broadcasts with the UPDATE_REFRESH or UPDATE_DELAY action reschedule that alarm and call update,
 * which reads the first stored rental into activeBikePass and activeRentalTime for setButtons to
 * show on tiles 8 and 9.
 */
package com.talrerex.hp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrerex.communicator.Communicator;
import com.talrerex.communicator.WFCommunicator;
import com.talrerex.homeport.bitmaps.BitmapUtils;
import com.talrerex.homeport.dataobjects.ActiveRentalList;
import com.talrerex.homeport.dataobjects.RentalItem;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.tiles.ContactList;
import com.talrerex.homeport.dataobjects.tiles.FaqList;
import com.talrerex.homeport.dataobjects.tiles.InfoList;
import com.talrerex.homeport.dataobjects.tiles.NewsList;
import com.talrerex.homeport.dataobjects.tiles.TileItem;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;
import com.talrerex.homeport.util.UpdateService;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class IndexActivityCommon extends BaseActivity
        implements SimpleGestureFilter.SimpleGestureListener {

    protected static final int UNDEF = -1;
    /**
     * Tile-list kinds that fillContent puts into the "type" extra of the intent it fills.
     */
    protected static final int NEWS = 1;
    protected static final int CONTACT = 2;
    protected static final int FAQ = 3;
    protected static final int INFO = 4;

    /**
     * Action strings that updateReceiver is registered for in onCreate: UPDATE_REFRESH switches to
     * the one-minute alarm, and UPDATE_DELAY switches to the five-minute alarm.
     */
    public static final String UPDATE_REFRESH = "com.talrerex.hp.UPDATE_REFRESH_ACTIVE_RENTALS";
    public static final String UPDATE_DELAY = "com.talrerex.hp.UPDATE_CANCEL_ACTIVE_RENTALS";
    /**
     * One minute in milliseconds (1000 × 60 = 60,000). frequentUpdateService repeats at this
     * period, and delayedUpdateService repeats at five times it, 300,000 ms.
     */
    public static final int DOWNLOAD_PERIOD = 1000 * 60;

    public static Map<Integer, Bitmap> sIcons = new HashMap<>();

    protected static final String TAG = IndexActivityCommon.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and lives as long as the process. False shows the
     * guest screen and true shows the logged-in screen; it is also written to and read from the
     * saved-instance bundle.
     */
    protected static boolean position = false;
    /**
     * Ten slots, but every loop runs from 1 to 9, so index 0 is never filled. Tile numbers in this
     * class are these indices. Being static, the array holds the views of the most recently
     * created activity.
     */
    protected static ComplexButtonComponent[] btn = new ComplexButtonComponent[10];


    protected Context context;
    protected View.OnClickListener switcher;
    protected ArrowComponent ac;

    protected SimpleGestureFilter detector;

    /**
     * Dimmed look for disabled buttons
     */
    protected AlphaAnimation alphaDown = new AlphaAnimation(0.3f, 0.3f);
    /**
     * Full opacity for enabled buttons
     */
    protected AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
    /**
     * Password shown on tile 8 of the logged-in screen; an empty string hides it.
     */
    protected String activeBikePass = "";
    /**
     * Elapsed time of the active rental in milliseconds. Zero means there is no rental, and
     * setButtons then hides the chronometer on tile 9.
     */
    protected long activeRentalTime = 0;

    public static final int UPDATE_REQUEST_CODE = 43;
    /**
     * Debug-only toggle flipped by tile 7 of the logged-in screen; update reads it to fake an
     * active rental.
     */
    public static boolean TEST_ACTIVE_RENTAL = false;
    /**
     * Read once, when the class is loaded, from the same bool resource that update checks
     * directly.
     */
    protected static boolean DEBUG = App.getContext().getResources().getBoolean(R.bool.debug);
    private static boolean invokeRepeatingService = true;

    /**
     * Registered in onCreate and unregistered in onDestroy. Each action reschedules the alarm only
     * while UserSession.loggedIn is true.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UPDATE_REFRESH) &&
                    UserSession.loggedIn) {
                if (DEBUG) {
                    Log.d(TAG, "UPDATE_REFRESH from SERVICE");
                }
                frequentUpdateService();
            }
            if (intent.getAction().equals(UPDATE_DELAY) &&
                    UserSession.loggedIn) {
                if (DEBUG) {
                    Log.d(TAG, "UPDATE_DELAY from SERVICE");
                }
                delayedUpdateService();
            }
            // Runs for any received action, logged in or not. When no rental is stored, it ends in
            // unsetSmallTexts and clears tiles 8 and 9.
            update();
        }
    };


    /**
     * Image name stems: each is joined with "_192px_192px" to form a drawable name. The guest
     * screen gives tile i the entry at index i (1 to 9), and the logged-in screen uses index i + 9
     * (10 to 18). Neither loop reaches index 0; logout and the guest screen load that image for
     * tile 9 by its R.drawable id instead.
     */
    private String[] resources = {
            "odhlasit", "info", "faq", "news", "contacts", "mapa", "tarify", "language",
            "register", "login", "mujucet", "ebike", "najdi", "vypujcky", "platby",
            "pridatkredit", "vratitpujcit", "zamek", "cas"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_index_new);

        // Runs before any view is built, so initButtons and switchToAnotherScreen draw the screen
        // that was restored or requested by the launch extras.
        handleSavedInstanceState(savedInstanceState);

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(UPDATE_REFRESH);
        updateFilter.addAction(UPDATE_DELAY);
        // Registered before update runs below, so broadcasts are received from the first update
        // on.
        registerReceiver(updateReceiver, updateFilter);

        // Application context, used for Picasso loads and for the package name in initButtons. It
        // must be set before initButtons runs.
        context = App.getContext();

        // initialize database
        DatabaseManager.getInstance(this.context);
        // initialize web service communicator
        Communicator.getInstance(this.context);

        // Must be found before initButtons, which places the arrows through it.
        ac = (ArrowComponent) findViewById(R.id.arrow_component);
        // positions - switch screen mode
        switcher = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the guest screen, logged-in users move to the second screen. Anyone else is
                // sent to LoginActivity, and position stays false. From the second screen a tap
                // always returns to the guest screen.
                if (!position) {
                    if (UserSession.loggedIn) {
                        position = true;
                        switchToAnotherScreen();
                    } else {
                        startActivity(new Intent(IndexActivityCommon.this,
                                LoginActivity.class));
                    }
                } else {
                    position = false;
                    switchToAnotherScreen();
                }
            }
        };
        // click listener - open another activity
        View.OnClickListener btnocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAnotherActivity(v);
            }
        };

        initLogo();
        // Fills btn before switchToAnotherScreen reads its entries below.
        initButtons(btnocl);
        initSocial();
        detector = new SimpleGestureFilter(this, this);

        // Rental tiles are only filled for logged-in users; guests keep the hidden texts set by
        // switchToAnotherScreen.
        if (UserSession.loggedIn) {
            update();
        }
        switchToAnotherScreen();
    }

    private void initSocial() {
    }

    /**
     * Called with the saved bundle on recreation, or with the launch extras on a fresh start. It
     * is not called when there are neither.
     */
    protected abstract void startHomeportService(Bundle savedInstanceState);

    protected void handleSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState. If "activeBikePass" is missing,
            // getString yields null, which setButtons treats like an empty password.
            position = savedInstanceState.getBoolean("position");
            activeBikePass = savedInstanceState.getString("activeBikePass");
            activeRentalTime = savedInstanceState.getLong("activeRentalTime");

            startHomeportService(savedInstanceState);
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                startHomeportService(b);
                // getBoolean yields false for a missing key, so the guest screen is the default.
                position = b.getBoolean("positionLogin");
                // Launch extras can ask for an update service run at start, honoured only for a
                // logged-in user.
                if (b.getBoolean("triggerUpdate") && UserSession.loggedIn) {
                    updateImmediately();
                }
            }
            // A fresh start shows no rental until update fills these values.
            activeBikePass = "";
            activeRentalTime = 0;
        }
    }

    protected void initButtons(View.OnClickListener btnocl) {
        // The two animations start and end at the same alpha, so with fill-after they act as a
        // lasting opacity: 0.3 for dimmed tiles and 1.0 for normal ones.
        alphaDown.setFillAfter(true);
        alpha.setFillAfter(true);

        int resID;
        for (int i = 1; i < btn.length; i++) {
            String buttonID = "button" + i;
            // Tiles are found by the view ids "button1" to "button9".
            resID = getResources().getIdentifier(
                    buttonID, "id", context.getPackageName());
            btn[i] = (ComplexButtonComponent) findViewById(resID);
            btn[i].setOnClickListener(btnocl);
        }
        // Tile 8 starts disabled and dimmed; switchToAnotherScreen, which onCreate calls
        // afterwards, sets its final state for the current screen.
        btn[8].setEnabled(false);
        btn[8].startAnimation(alphaDown);

        // set arrows position
        if (!position) {
            // The guest screen gets only a right arrow, and the logged-in screen gets arrows on
            // both sides. The same switcher listener handles both.
            ac.setOnlyRight("", switcher);
	    }
        else {
            ac.setTextsAndListeners("", switcher);
	    }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Every touch goes to the gesture filter first and is then dispatched normally, so swipes
        // are seen even over tiles and taps still reach the tiles.
        detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    /**
     * switch screen - set titles and background of buttons
     */
    protected void switchToAnotherScreen() {
        // Tile image edge is four thirds of BitmapUtils.getTilePixels(), using integer math: for
        // example 144 gives 576 / 3 = 192, and 100 gives 133.
        final int pxs = BitmapUtils.getTilePixels() * 4 / 3;

        // set arrows position
        if (!position) {
            ac.setOnlyRight("", switcher);
	    } else {
            ac.setTextsAndListeners("", switcher);
	    }

        if (!position) {
            // Tile 8 can be tapped on the guest screen only by guests. Tiles 2, 6 and 7 are
            // re-enabled here, because the logged-in screen may have dimmed 2 and 7.
            if (!UserSession.getInstance().loggedIn) {
                btn[8].setEnabled(true);
                btn[8].startAnimation(alpha);
            } else {
                btn[8].setEnabled(false);
                btn[8].startAnimation(alphaDown);
            }
            btn[6].setEnabled(true);
            btn[6].startAnimation(alpha);
            btn[2].setEnabled(true);
            btn[2].startAnimation(alpha);
            btn[7].setEnabled(true);
            btn[7].startAnimation(alpha);

            btn[7].tvSmall.setVisibility(View.GONE);
            btn[8].tvSmall.setVisibility(View.GONE);
            btn[9].chronometer.setVisibility(View.GONE);
        } else { // LOGGED USER MANU

            // register
            btn[8].setEnabled(true);
            btn[8].startAnimation(alpha);

            // E-BIKE module
            boolean ebikeEnabled = getResources().getBoolean(R.bool.ebike_enabled);
            // When a module flag is true, the tile keeps whatever enabled state and opacity it
            // already had.
            if (!ebikeEnabled) {
                btn[2].setEnabled(false);
                btn[2].startAnimation(alphaDown);
            }

            // RENT BIKE module
            boolean rentBikeEnabled = getResources().getBoolean(R.bool.rent_bike_enabled);
            if (!rentBikeEnabled) {
                btn[7].setEnabled(false);
                btn[7].startAnimation(alphaDown);
            }

            btn[7].tvSmall.setVisibility(View.GONE);
            btn[8].tvSmall.setVisibility(View.VISIBLE);
            // Shown here, but setButtons hides the chronometer again when there is no rental time.
            btn[9].chronometer.setVisibility(View.VISIBLE);
        }
        if (!position) {
            int drawableResourceId;
            // Tile i gets resources[i], so tile 1 shows the "info" image. Tile 9's image from this
            // loop is replaced below by the login or logout image, depending on the session.
            for (int i = 1; i < btn.length; i++) {
                drawableResourceId = this.getResources().getIdentifier(
                        resources[i] + "_192px_192px", "drawable", this.getPackageName());
                Picasso.with(context)
                        .load(drawableResourceId)
                        .resize(pxs, pxs)
                        .placeholder(R.drawable.ph_trans)
                        .centerCrop()
                        .into(btn[i].img);
            }

            btn[1].tvBig.setText(R.string.info);
            btn[2].tvBig.setText(R.string.faq);
            btn[3].tvBig.setText(R.string.news);
            btn[4].tvBig.setText(R.string.contact);
            btn[5].tvBig.setText(R.string.map);
            btn[6].tvBig.setText(R.string.tariffs_prices);
            btn[7].tvBig.setText(R.string.language);
            btn[8].tvBig.setText(R.string.register);
            if (!UserSession.getInstance().loggedIn) {
                btn[9].tvBig.setText(R.string.login);
                Picasso.with(context).load(R.drawable.login_192px_192px)
                        .resize(pxs, pxs)
                        .placeholder(R.drawable.ph_trans).centerCrop().into(btn[9].img);
            } else {
                btn[9].tvBig.setText(R.string.logout);
                Picasso.with(context).load(R.drawable.odhlasit_192px_192px)
                        .resize(pxs, pxs)
                        .placeholder(R.drawable.ph_trans).centerCrop().into(btn[9].img);
            }
        } else {
            int drawableResourceId;
            // Tile i gets resources[i + 9]: tile 1 maps to index 10, and tile 9 maps to index 18.
            for (int i = 1; i < btn.length; i++) {
                drawableResourceId = this.getResources().getIdentifier(
                        resources[i + 9] + "_192px_192px", "drawable", this.getPackageName());
                Picasso.with(context)
                        .load(drawableResourceId)
                        .resize(pxs, pxs).placeholder(R.drawable.ph_trans)
                        .centerCrop().into(btn[i].img);
            }

            btn[1].tvBig.setText(R.string.my_account);
            btn[2].tvBig.setText(R.string.ebike_info);
            btn[3].tvBig.setText(R.string.find_lock_bike);
            btn[4].tvBig.setText(R.string.my_rentals);
            btn[5].tvBig.setText(R.string.my_payments_user);
            btn[6].tvBig.setText(R.string.add_credit);
            btn[7].tvBig.setText(R.string.rent_return_bike);
            // In debug builds the red background marks tile 7, which then toggles the simulated
            // rental instead of opening a page.
            if (DEBUG) {
                btn[7].tvBig.setBackgroundColor(Color.RED);
            }
            btn[8].tvBig.setText(R.string.bike_lock);
            btn[9].tvBig.setText(R.string.rental_time);
        }
    }

    public void openAnotherActivity(View v) {
        Intent intent = null;

        // For tile lists, the key of the title extra is the text of R.string.title; the other
        // branches use the literal key "title".
        String title = getString(R.string.title);

        // pos is raised before each check, so a match at btn[i] leaves pos equal to i. A view that
        // matches no tile leaves pos at 9 after the nine passes.
        int pos = 0;
        for (int i = 1; i < btn.length; i++) {
            pos++;
            if (v.getId() == btn[i].getId()) {
                break;
            }
        }

        if (!position) {
            // before login
            switch (pos) {
                case 9: //- NOT LOGGED button ODHLASIT/PRIHLASIT
                    // The guest screen can be showing while a user is logged in (after back or a
                    // left swipe), so tile 9 then logs out instead of opening login.
                    if (UserSession.loggedIn) {
                        logout();
                    } else {
                        intent = new Intent(this, LoginActivity.class);
                    }
                    break;
                case 4: // CONTACT
                    intent = new Intent(this, HelpDeskActivity.class);
                    intent.putExtra(title, getString(R.string.contact));

                    ContactList contacts = ContactList.getInstance();
                    // Contacts and FAQ are sent without published dates; info and news are sent
                    // with them.
                    fillContent(contacts.loadFromTable(), intent, CONTACT, false);
                    break;
                case 1: // INFO
                    intent = new Intent(this, TileActivity.class);
                    intent.putExtra(title, getString(R.string.info));
                    InfoList infos = InfoList.getInstance();
                    fillContent(infos.loadFromTable(), intent, INFO, true);
                    break;
                case 3: // NEWS
                    intent = new Intent(this, TileActivity.class);
                    intent.putExtra(title, getString(R.string.news));
                    NewsList nw = NewsList.getInstance();
                    fillContent(nw.loadFromTable(), intent, NEWS, true);
                    break;
                case 2: // SHOW FAQ
                    intent = new Intent(this, TileActivity.class);
                    intent.putExtra(title, getString(R.string.faq));
                    FaqList faqs = FaqList.getInstance();
                    fillContent(faqs.loadFromTable(), intent, FAQ, false);
                    break;
                case 5: // SHOW MAP
                    intent = new Intent(this, MapsActivity.class);
                    break;
                case 6: // TARIFFS
                    // Logged-in users open the ReactivateTariff page. Guests get a web page or a
                    // native list, depending on WFCommunicator.frontend_2_enabled, and both get
                    // the same extras.
                    if (UserSession.loggedIn) { // my tariffs
                        intent = new Intent(this, WebViewActivity.class);
                        intent.putExtra("title", getString(R.string.tariffs_prices));
                        intent.putExtra("operation", "method=ReactivateTariff");
                    } else {
                        intent = new Intent(this, (WFCommunicator.frontend_2_enabled) ?
                                WebViewActivity.class : GenericListActivity.class);
                        intent.putExtra("title", getString(R.string.tariffs_prices));
                        intent.putExtra("operation", "method=GetBusinessRules");
                        intent.putExtra("header1", getString(R.string.tariffs_prices));
                        intent.putExtra("adapterType", GenericListActivity.BUSINESS_RULES);
                    }
                    break;
                case 7: // SHOW LANGUAGE DIALOG
                    intent = new Intent(this, LanguageActivity.class);
                    break;
                case 8: // SHOW REGISTER
                    intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.register));
                    intent.putExtra("operation", "method=CreateCustomer");
                    break;
            }
        } else { // LOGGED USER MANU
            switch (pos) {
                case 1: // MY ACCOUNT
                    intent = new Intent(this, MyAccountActivity.class);
                    break;
                case 3: // Find lock
                    intent = new Intent(this, FindBikeLockActivity.class);
                    break;
                case 4: // MY RENTALS
                    intent = new Intent(this, GenericListActivity.class);
                    intent.putExtra("title", getString(R.string.my_rentals));
                    intent.putExtra("header1", getString(R.string.rented));
                    intent.putExtra("header2", getString(R.string.returned));
                    intent.putExtra("adapterType", GenericListActivity.RENTALS);
                    break;
                case 2: // ebike info
                    intent = new Intent(this, MotorModeActivity.class);
                    break;
                case 5: // MY PAYMENTS
                    intent = new Intent(this, GenericListActivity.class);
                    intent.putExtra("title", getString(R.string.my_payments_user));
                    intent.putExtra("header1", getString(R.string.transaction_time));
                    intent.putExtra("header2", getString(R.string.transaction_type));
                    intent.putExtra("adapterType", GenericListActivity.PAYMENTS);
                    break;
                case 6: // ADD CREDITS
                    intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.add_credit));
                    intent.putExtra("operation", "method=AddCredit");
                    break;
                case 7: // RENT BIKE/RETURN BIKE
                    if (DEBUG) {
                        // In debug builds no activity is opened. Each tap flips the fake rental,
                        // and the immediate service start leads to update drawing or clearing it.
                        if (UserSession.loggedIn) { // simulate rental/rent statuses
                            TEST_ACTIVE_RENTAL = !TEST_ACTIVE_RENTAL;
                            Log.d(TAG, "rented=" + TEST_ACTIVE_RENTAL);
                            updateImmediately();
                        }
                    } else {
                        intent = new Intent(this, WebViewActivity.class);
                        intent.putExtra("title", getString(R.string.rent_return_bike));
                        intent.putExtra("operation", "method=RentBikeExternal");
                    }
                    break;
                case 8: // BIKE PASSWORD, properties, details about bike
                    intent = new Intent(this, GenericListActivity.class);
                    intent.putExtra("title", getString(R.string.lock_number));
                    intent.putExtra("header1", getString(R.string.bike));
                    intent.putExtra("header2", getString(R.string.lock_number));
                    intent.putExtra("adapterType", GenericListActivity.LOCKS);
                    break;
                case 9: // RENTAL PROPERTIES
                    intent = new Intent(this, GenericListActivity.class);
                    intent.putExtra("title", getString(R.string.time_of_active_rental));
                    intent.putExtra("header1", getString(R.string.bike));
                    intent.putExtra("header2", getString(R.string.time_of_active_rental));
                    intent.putExtra("adapterType", GenericListActivity.ACTIVE_RENTALS);
                    break;
                case 0:
                    break;
            }
        }

        // intent stays null for taps that only act in place, such as logout or the debug toggle.
        // Any exception from startActivity, such as ActivityNotFoundException, is printed and the
        // tap does nothing.
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Change icons and refresh screen
     */
    public void logout() {
        // Clears the login flag and stops the alarms. A running App.currentTask is cancelled, and
        // App.taskType is reset only when such a task existed.
        UserSession.loggedIn = false;
        cancelUpdateService();
        if (App.currentTask != null) {
            App.currentTask.cancel(true);
            App.taskType = GenericListActivity.UNDEF;
        }
        // When the guest screen is already showing, switchToAnotherScreen is not called, so the
        // lines below set tiles 9 and 8 to their guest state directly.
        if (position == true) {
            position = false;
            switchToAnotherScreen();
        }

        btn[9].tvBig.setText(R.string.login);
        int pxs = BitmapUtils.getTilePixels() * 4 / 3;

        Picasso.with(context).load(R.drawable.login_192px_192px)
                .resize(pxs, pxs).placeholder(R.drawable.ph_trans).centerCrop().into(btn[9].img);
        btn[8].setEnabled(true);
        btn[8].startAnimation(alpha);
        Toast.makeText(IndexActivityCommon.this, R.string.exit_login, Toast.LENGTH_LONG).show();
    }

    /**
     * Fill various informations into intent for the TileActivity
     * (faq, news, contact us).
     */
    protected void fillContent(ArrayList<TileItem> clonedList, Intent intent, int type, boolean enablePublished) {
        // Four parallel arrays indexed by list position: titles, previews made by
        // MyUtil.getPreviewString from the content, full texts, and published values. With two
        // items, titles[1] is the second item's title. The fourth array stays all null and is not
        // sent when enablePublished is false. An empty list still sends zero-length arrays.
        String[][] content = new String[4][clonedList.size()];

        for (int i = 0; i < clonedList.size(); i++) {
            TileItem it = clonedList.get(i);
            content[0][i] = it.title;
            content[1][i] = MyUtil.getPreviewString(it.content);
            content[2][i] = it.content;
            if (enablePublished) {
                content[3][i] = it.published;
            }
        }

        intent.putExtra("titles", content[0]);
        intent.putExtra("previews", content[1]);
        intent.putExtra("texts", content[2]);
        if (enablePublished) {
            intent.putExtra("published", content[3]);
        }
        intent.putExtra("type", type);
    }

	/* ################  TIMER AND LISTENERS  ################# */

    /**
     * retrieve (active) rentals from db and set texts and button state.
     */
    protected void update() {
        // In debug builds the stored rows are dropped. At most the one fake active rental is used,
        // with a fixed start time and password, and only while TEST_ACTIVE_RENTAL is set.
        ArrayList<RentalItem> rList = ActiveRentalList.getInstance().loadFromTable();
        if (getResources().getBoolean(R.bool.debug)) {
            rList.clear();
            if (TEST_ACTIVE_RENTAL) {
                RentalItem ri = new RentalItem();
                ri.statusCode = RentalItem.SC_ACTIVE;
                try {
                    ri.startTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                            .parse("2015-07-08 17:33:00");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                ri.bikePassword = "aaa";
                rList.add(ri);
            }
        }
        if (rList != null && !rList.isEmpty()) {
            long curTime = 0;
            // Only the first row is considered; any later rows are ignored.
            RentalItem r = rList.get(0);
            if (r.statusCode != RentalItem.SC_ACTIVE) {
                unsetSmallTexts();
                return;
            }
            // With no start time, the tiles are cleared, also of an earlier rental's values.
            if (r.startTime == null) {
                unsetSmallTexts();
                return;
            } else if (r.endTime == null) {
                Date end = new Date();
                // A running rental is measured up to now. For example, a start at 10:00:00 read at
                // 10:05:30 gives 330,000 ms. A finished rental is measured from start to end
                // instead, just below.
                curTime = end.getTime() - r.startTime.getTime();
            }
            if (r.startTime != null && r.endTime != null) {
                curTime = r.endTime.getTime() - r.startTime.getTime();
            }
            // A zero duration, with start equal to end, keeps the previous values. The password is
            // refreshed only together with a changed time.
            if (curTime != 0 && activeRentalTime != curTime) {
                activeRentalTime = curTime;
                activeBikePass = r.bikePassword != null ? r.bikePassword : "";
            }
            setButtons();
        } else {
           unsetSmallTexts();
        }
    }

    /**
     * Zeroing both values makes setButtons hide the password and stop and hide the chronometer.
     */
    private void unsetSmallTexts() {
        activeRentalTime = 0;
        activeBikePass = "";
        setButtons();
    }

    /**
     * Set small headers above buttons - for bike password and rental time.
     */
    protected void setButtons() {
        try {
            // Only the logged-in screen shows these texts; the guest screen hides them in
            // switchToAnotherScreen.
            if (position) {
                if (activeBikePass != null && !activeBikePass.isEmpty()) {
                    btn[8].tvSmall.setVisibility(View.VISIBLE);
                    btn[8].tvSmall.setText("" + activeBikePass);
                } else {
                    btn[8].tvSmall.setVisibility(View.INVISIBLE);
                    btn[8].tvSmall.setText("");
                }
                if (activeRentalTime != 0) {
                    btn[9].chronometer.setVisibility(View.VISIBLE);
                    // The base is set back by the elapsed time, so the chronometer starts at the
                    // rental's age and keeps counting. For example, 330,000 ms shows 05:30.
                    // Stopping first lets a new base take effect on each update.
                    btn[9].chronometer.stop();
                    btn[9].chronometer.setBase(
                            SystemClock.elapsedRealtime() - activeRentalTime);
                    btn[9].chronometer.start();
                } else {
                    btn[9].chronometer.stop();
                    btn[9].chronometer.setText("");
                    btn[9].chronometer.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Back on the logged-in screen returns to the guest screen instead of closing the
        // activity.
        if (position == true) {
            position = false;
            switchToAnotherScreen();
        } else {
            finish();
        }
    }

    @Override
    public void onSwipe(int direction) {
        // A right swipe on the guest screen opens the user screen for logged-in users. Others are
        // sent to login with UPDATE_REQUEST_CODE; the arrow tap starts login without a request
        // code.
        if (direction == SimpleGestureFilter.SWIPE_RIGHT && !position) {
            if (UserSession.loggedIn) {
                position = true;
                switchToAnotherScreen();
            } else {
                startActivityForResult(new Intent(this, LoginActivity.class),
                        UPDATE_REQUEST_CODE);
            }
        } else if (direction == SimpleGestureFilter.SWIPE_LEFT && position) {
            position = false;
            switchToAnotherScreen();
        }
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys read back in handleSavedInstanceState during onCreate.
        bundle.putBoolean("position", position);
        bundle.putString("activeBikePass", activeBikePass);
        bundle.putLong("activeRentalTime", activeRentalTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // The values were already restored in onCreate; this only redraws the tiles and the screen
        // from them.
        setButtons();
        switchToAnotherScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Alarms run only while the activity is in the foreground; onResume starts a single update
        // again for logged-in users.
        cancelUpdateService();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UserSession.loggedIn) {
            updateImmediately();
        }
    }

    public void openSoc1(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.soc1_url)));
        startActivity(intent);
    }

    public void openSoc2(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.soc2_url)));
        startActivity(intent);
    }

    /**
     * First run comes one period after now and then repeats about every minute. The alarm wakes
     * the device, and the inexact timing lets the system shift it.
     */
    public void frequentUpdateService() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, UpdateService.class);
        i.putExtra("userID", UserSession.getInstance().getUserID());
        // Request code 0 with the same service component yields the same PendingIntent for all
        // three scheduling methods. Extras play no part in that match, so cancelUpdateService
        // finds it even without userID; FLAG_UPDATE_CURRENT puts the current userID into it.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);  // otherwise previous intent is used
        if (DEBUG) {
            Log.d(TAG, "frequentUpdateService");
        }
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + IndexActivityCommon.DOWNLOAD_PERIOD,
                IndexActivityCommon.DOWNLOAD_PERIOD, pi);
    }

    /**
     * Schedule the update service to repeat every 5 minutes
     */
    private void delayedUpdateService() {
        // Uses the same PendingIntent as frequentUpdateService, so setting this schedule replaces
        // the one-minute alarm with a five-minute one.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, UpdateService.class);
        i.putExtra("userID", UserSession.getInstance().getUserID());
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        if (DEBUG) {
            Log.d(TAG, "setDelayedUpdate");
        }
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (IndexActivityCommon.DOWNLOAD_PERIOD * 5),
                IndexActivityCommon.DOWNLOAD_PERIOD * 5, pi);
    }

    /** Start the update service right away */
    private void updateImmediately() {
        if (DEBUG) {
            Log.d(TAG, "updateImmediately");
        }
        // Starts the service directly and sets no alarm, so any existing schedule is left as it
        // is.
        Intent i = new Intent(this, UpdateService.class);
        i.putExtra("userID", UserSession.getInstance().getUserID());
        startService(i);
    }

    /**
     * Called from onPause, logout and onDestroy, so no alarm outlives the foreground activity or
     * the session.
     */
    private void cancelUpdateService() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, UpdateService.class);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        am.cancel(pi);
    }

    protected void initLogo() {
        final int pxs = BitmapUtils.getTilePixels() * 2;
        Resources res = getApplicationContext().getResources();
        ImageView logoIv = (ImageView) findViewById(R.id.img_logo);

        int drawableResourceId = res.getIdentifier(BitmapUtils.getLogoName(), "drawable",
                this.getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, to read the logo's width and height without loading its
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, drawableResourceId, options);
        // keep the logo's aspect ratio
        double imgAspect = options.outWidth / (double) options.outHeight;
        // Height is twice the tile pixels, and width follows the aspect ratio. For example, a 600
        // × 200 logo with 96 tile pixels gives a height of 192, an aspect of 3.0 and a width of
        // 576.
        int newWidth = (int)(pxs * imgAspect);

        Picasso.with(context).load(drawableResourceId)
                .resize(newWidth, pxs).centerCrop()
                .into(logoIv);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the alarm is cancelled as well.
        unregisterReceiver(updateReceiver);
        cancelUpdateService();
    }
}
