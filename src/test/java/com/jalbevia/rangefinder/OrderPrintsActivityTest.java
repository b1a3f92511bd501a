/*
 * Walks OrderPrintsActivity through its ViewFlipper pages, from choosing pics and products through
 * shipping, billing, review and checkout to the receipt, with host.server answering the print lab
 * calls. openPrints signs in, posts JPEGs through the service and opens the screen from a
 * dashboard's requestPrints command, storing it in prints, which every small helper (tap, type,
 * text, error, shown, row) acts on, so openPrints or orderOnePic has to run first in each test.
 * tap pumps after every click; where the next page depends on a server answer, the test waits on
 * shown() or on an error dialog.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.fujipub.Order;
import com.jalbevia.clientplz.service.IServicePlz;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderPrintsActivityTest {
    private AppHost host;
    /**
     * Set by openPrints; all view helpers look their ids up in this activity.
     */
    private OrderPrintsActivity prints;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void anOrderIsDeclinedUntilThePrintLabTakesTheCardThenEndsOnTheReceipt() throws Exception {
        // Two pics are posted, 640x480 and 200x150.
        openPrints(640, 480, 200, 150);
        ListView pics = (ListView) prints.findViewById(R.id.ChoosePicsListView);
        assertEquals("the 200x150 pic is too small to print", 1, pics.getAdapter().getCount());
        ((CheckBox) row(pics, 0).findViewById(R.id.ChoosePicItemCheckBox)).performClick();
        // Checking a pic gives it the default 5x7 product.
        assertEquals("5x7", text(row(pics, 0), R.id.ChoosePicItemTextView));
        // Tapping the row itself opens that pic's product list, where row 1 is the 4x6 print.
        pics.performItemClick(row(pics, 0), 0, 0);
        host.await("product list", () -> shown() == R.id.ChooseProductView);
        ListView products = (ListView) prints.findViewById(R.id.ChooseProductListView);
        products.performItemClick(row(products, 1), 1, 1);
        tap(R.id.ChooseProductBackButton);
        assertEquals("4x6", text(row(pics, 0), R.id.ChoosePicItemTextView));

        tap(R.id.ChoosePicsNextButton);
        fillShipping("1 Main St");
        tap(R.id.ShippingAddressNextButton);
        assertEquals("billing starts as the shipping address", "Oakland", text(R.id.BillingAddressCityEditText));
        type(R.id.BillingAddressPhoneEditText, "5105550100");
        type(R.id.BillingAddressEmailEditText, "ann@example.com");
        tap(R.id.BillingAddressNextButton);
        host.await("review", () -> shown() == R.id.ReviewOrderView);
        // 4x6 at 0.29, CA tax 7.25%, shipping 1.99 + 0.10 a print
        for (int[] cost : new int[][] {{R.id.ReviewSubtotalCostView, 29}, {R.id.ReviewTaxCostView, 2},
                {R.id.ReviewShippingCostView, 209}, {R.id.ReviewTotalCostView, 240}}) {
            // Worked figures in cents: subtotal 29; tax 7.25% of 29 is 2.1, shown as 2; shipping
            // 199 + 10 = 209; total 29 + 2 + 209 = 240, printed as "$ 2.40".
            assertEquals(String.format("$ %.2f", cost[1] / 100.0), text(cost[0]));
        }
        ListView lines = (ListView) prints.findViewById(R.id.ReviewOrderListView);
        // Waits for two rows and reads only position 1, which has to be an Order.Line.
        host.await("order lines", () -> lines.getAdapter().getCount() == 2 && lines.getItemAtPosition(1) instanceof Order.Line);
        assertEquals("4x6 Print", ((Order.Line) lines.getItemAtPosition(1)).displayName);

        tap(R.id.ReviewOrderNextButton);
        fillCard();
        tap(R.id.CheckoutOrderBuyButton);
        // The first purchase is declined with the payment error, and the screen stays on checkout
        // so the same card can be bought again.
        awaitErrorDialog(R.string.orderprints_error_payment).dismiss();
        assertEquals(R.id.CheckoutOrderView, shown());

        // Once the server accepts payments, the purchase reaches the receipt, whose order id must
        // be known to the server as placed.
        host.server.acceptPayments(true);
        tap(R.id.CheckoutOrderBuyButton);
        host.await("receipt", () -> shown() == R.id.ReceiptOrderView);
        String orderId = text(R.id.ReceiptOrderIDTextView);
        assertTrue("order " + orderId + " placed at the print lab", host.server.orderPlaced(orderId));
        tap(R.id.ReceiptOrderOKButton);
        assertTrue(prints.isFinishing());
    }

    @Test
    public void addressesAreCheckedOnScreenThenByThePrintLabWhoseCodesPickTheDialogText() throws Exception {
        orderOnePic();

        // every field is checked at once; a line 2 stands in for a line 1
        type(R.id.ShippingAddressZipEditText, "9460");
        type(R.id.ShippingAddressLine2EditText, "Apt 4");
        tap(R.id.ShippingAddressNextButton);
        assertEquals(R.id.ShippingAddressView, shown());
        for (int id : new int[] {R.id.ShippingAddressFirstNameEditText, R.id.ShippingAddressLastNameEditText,
                R.id.ShippingAddressCityEditText, R.id.ShippingAddressStateEditText}) {
            assertEquals(prints.getString(R.string.orderprints_required_field), error(id));
        }
        assertEquals(prints.getString(R.string.orderprints_required_validpostalcode), error(R.id.ShippingAddressZipEditText));
        assertNull(error(R.id.ShippingAddressLine1EditText));

        fillShipping("");
        tap(R.id.ShippingAddressNextButton);
        type(R.id.BillingAddressPhoneEditText, "5105550100");
        // An address without a dot in its domain fails the email check.
        type(R.id.BillingAddressEmailEditText, "ann@example");
        tap(R.id.BillingAddressNextButton);
        assertEquals(prints.getString(R.string.orderprints_required_validemail), error(R.id.BillingAddressEmailEditText));

        // the print lab wants a line 1: first the shipping address, then the billing one, each its own text
        type(R.id.BillingAddressEmailEditText, "ann@example.com");
        tap(R.id.BillingAddressNextButton);
        awaitErrorDialog(R.string.orderprints_error_shipping).dismiss();
        tap(R.id.BillingAddressBackButton);
        type(R.id.ShippingAddressLine1EditText, "1 Main St");
        tap(R.id.ShippingAddressNextButton);
        tap(R.id.BillingAddressNextButton);
        awaitErrorDialog(R.string.orderprints_error_billing).dismiss();
        assertEquals(R.id.BillingAddressView, shown());
    }

    @Test
    public void aNameOutsideLatin1ReachesThePrintLabAsTyped() throws Exception {
        // The screen has to be open with one pic checked before any address is typed.
        orderOnePic();
        fillShipping("1 Main St");
        type(R.id.ShippingAddressFirstNameEditText, "Łucja");
        type(R.id.ShippingAddressLastNameEditText, "王");
        tap(R.id.ShippingAddressNextButton);
        type(R.id.BillingAddressPhoneEditText, "5105550100");
        type(R.id.BillingAddressEmailEditText, "lucja@example.com");
        tap(R.id.BillingAddressNextButton);
        host.await("review", () -> shown() == R.id.ReviewOrderView);
        // The first order the server received must carry both names unchanged.
        JSONObject shipTo = host.server.orders().get(0).getJSONObject("ShipTo");
        assertEquals("Łucja 王", shipTo.getString("FirstName") + " " + shipTo.getString("LastName"));
    }

    @Test
    public void thePrintLabUnreachableAtOrderAndCheckoutShowsTheNetworkDialog() throws Exception {
        orderOnePic();
        fillShipping("1 Main St");
        tap(R.id.ShippingAddressNextButton);
        type(R.id.BillingAddressPhoneEditText, "5105550100");
        type(R.id.BillingAddressEmailEditText, "ann@example.com");
        // Each of the three server calls, creating the order, updating it after going back, and
        // checking out, is made to fail once and then retried.
        unreachable(R.id.BillingAddressNextButton); // creating the order
        tap(R.id.BillingAddressNextButton);
        host.await("review", () -> shown() == R.id.ReviewOrderView);
        tap(R.id.ReviewOrderBackButton);
        unreachable(R.id.BillingAddressNextButton); // updating it
        tap(R.id.BillingAddressNextButton);
        host.await("review", () -> shown() == R.id.ReviewOrderView);
        tap(R.id.ReviewOrderNextButton);
        fillCard();
        unreachable(R.id.CheckoutOrderBuyButton);
    }

    /** Taps the button while the print lab can't be reached, expects the network dialog, and brings the lab back. */
    private void unreachable(int button) throws Exception {
        // The port is kept so the server comes back at the same address the app already uses.
        int port = URI.create(host.server.url()).getPort();
        host.server.stop();
        tap(button);
        // The dialog is dismissed before the server restarts and the test carries on.
        awaitErrorDialog(R.string.plz_network_error_message).dismiss();
        host.server.start(port);
    }

    /** Opens prints with one pic posted, chooses it and goes on to shipping. */
    private void orderOnePic() throws Exception {
        // One pic of 640x480.
        openPrints(640, 480);
        ListView pics = (ListView) prints.findViewById(R.id.ChoosePicsListView);
        ((CheckBox) row(pics, 0).findViewById(R.id.ChoosePicItemCheckBox)).performClick();
        tap(R.id.ChoosePicsNextButton);
    }

    /** Signs in, posts pics of the given sizes through the service, and opens prints from the dashboard. */
    private void openPrints(int... sizes) throws Exception {
        // Pics are only posted for a signed-in account, so sign-in comes first; signedIn from
        // AccountsTest is the wait condition.
        host.server.addAccount("ann", "ann@example.com", "secret", "Ann Lee");
        IServicePlz service = (IServicePlz) host.service.get().onBind(new Intent());
        service.authenticateUser("ann", "secret");
        host.await("signed in", () -> AccountsTest.signedIn(service));
        long account = host.server.accountId("ann");
        // sizes holds width and height pairs, so the loop steps by 2 and an odd length would index
        // past the end; files are named pic0, pic2 and so on.
        for (int i = 0; i < sizes.length; i += 2) {
            File jpeg = new File(host.app.getCacheDir(), "pic" + i + ".jpg");
            ImageIO.write(new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            service.acceptPic(service.addPic(jpeg.getPath()), new PicInfoData("", null, null, null, new ArrayList<>()));
        }
        // Waits until the server has both the file and the info for every pic, i.e. sizes.length /
        // 2 of them.
        host.await("pics posted", () -> host.server.picIds(account).stream()
                .filter(id -> host.server.picFile(id) != null && host.server.picInfo(id) != null).count() == sizes.length / 2);

        // Built without an intent; the dashboard only has to turn the requestPrints link into the
        // start of OrderPrintsActivity.
        WebContentActivity dashboard = Robolectric.buildActivity(WebContentActivity.class).setup().get();
        host.pump();
        WebView webView = (WebView) dashboard.findViewById(R.id.WebContentWebView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "jalbevia://webtab.requestPrints/" + Uri.encode("{}"));
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(OrderPrintsActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the dashboard started, so whatever extras it carries reach the
        // screen.
        prints = Robolectric.buildActivity(OrderPrintsActivity.class, next).setup().get();
        ListView pics = (ListView) prints.findViewById(R.id.ChoosePicsListView);
        // Rows are created lazily, so the test waits until the first row exists and has its check
        // box.
        host.await("pics listed", () -> row(pics, 0) != null && row(pics, 0).findViewById(R.id.ChoosePicItemCheckBox) != null);
    }

    private void fillShipping(String line1) {
        // The six fields in the order of values; line1 is a parameter so a test can leave it
        // empty.
        int[] ids = {R.id.ShippingAddressFirstNameEditText, R.id.ShippingAddressLastNameEditText, R.id.ShippingAddressLine1EditText,
                R.id.ShippingAddressCityEditText, R.id.ShippingAddressStateEditText, R.id.ShippingAddressZipEditText};
        String[] values = {"Ann", "Lee", line1, "Oakland", "CA", "94607"};
        for (int i = 0; i < ids.length; i++) {
            type(ids[i], values[i]);
        }
    }

    private void fillCard() {
        type(R.id.CheckoutCardNumberEditText, "4111111111111111");
        type(R.id.CheckoutExpMonthEditText, "7");
        type(R.id.CheckoutExpYearEditText, "2031");
        type(R.id.CheckoutSecurityCodeEditText, "123");
    }

    private AlertDialog awaitErrorDialog(int message) {
        String expected = prints.getString(message);
        // Matches the latest dialog only while it is showing and its message equals the expected
        // text; String.valueOf turns a missing message into "null" instead of throwing.
        host.await("dialog: " + expected, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Returned so the caller can dismiss it before going on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private int shown() {
        // The id of the flipper page on screen, compared with page ids such as
        // R.id.ReviewOrderView.
        return ((ViewFlipper) prints.findViewById(R.id.OrderPrintsViewFlipper)).getCurrentView().getId();
    }

    private View row(ListView list, int position) {
        // populateItems has Robolectric create the row views, so getChildAt can find one.
        shadowOf(list).populateItems();
        // Turns an adapter position into a child index by adding header rows and subtracting the
        // first visible position; null when that row has no view.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private void tap(int id) {
        prints.findViewById(id).performClick();
        // Pumped after every click so work the click queued has run before the next assertion.
        host.pump();
    }

    private void type(int id, String text) {
        ((EditText) prints.findViewById(id)).setText(text);
    }

    private String error(int id) {
        CharSequence error = ((EditText) prints.findViewById(id)).getError();
        // null when the field has no error set.
        return error == null ? null : error.toString();
    }

    private String text(int id) {
        return text(prints.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        // Static so it can read a text view inside a list row as well as in the window.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
