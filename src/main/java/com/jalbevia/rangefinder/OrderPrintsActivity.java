/*
 * Runs a wizard for ordering mail-order prints inside one ViewFlipper. The user picks pics from a
 * paged feed, enters shipping and then billing addresses, can change the product for each picked
 * pic, reviews the priced order, pays, and finally sees a receipt. Each screen has a Controller
 * subclass, and ViewMap ties that controller to a flipper child index; showNextView and
 * showPreviousView switch the child, make that controller active and call its onActivate, and the
 * back key goes to whichever controller is active. All controllers share the outer Model, the
 * cached catalog, the last order result and a set of in-flight flags. Pic pages arrive by
 * broadcast from the bound service, while catalog, order and checkout calls go through fujiPub
 * with handlers that clear their flag and run a stored follow-up Runnable only on success.
 */
package com.jalbevia.rangefinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbevia.clientplz.ClientPlzResultHandler;
import com.jalbevia.clientplz.feed.Pic;
import com.jalbevia.clientplz.feed.PicFeedResult;
import com.jalbevia.clientplz.feed.PicFile;
import com.jalbevia.clientplz.fujipub.Catalog;
import com.jalbevia.clientplz.fujipub.FujiPub;
import com.jalbevia.clientplz.fujipub.Order;
import com.jalbevia.clientplz.util.BitmapLoader;
import com.jalbevia.clientplz.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Extends ActivityPlz, which supplies servicePlz, showProgress/hideProgress and the
 * onServicePlzConnected hook used below; the first pic page is only requested once that hook
 * fires, since every feed call goes through servicePlz.
 */
public class OrderPrintsActivity extends ActivityPlz {

	/**
	 * Sent unchanged with every pic feed request, for the first page and for later pages alike.
	 */
	private static final String IMAGE_SIZES = "150r,1024r";
	
	/**
	 * Screen state shared by every controller: feed items, the current selection and both
	 * addresses.
	 */
	private Model model;
    private Catalog catalog;
    /**
     * Full order fetched by loadOrder for the review list; it is set back to null after each
     * successful create or update, so the review screen fetches it again.
     */
    private Order order;
    /**
     * Result of the last successful create or update; a non-empty orderID makes the next
     * createOrUpdateOrder an update, and its totals fill the review header and the checkout
     * payment.
     */
    private Order.OrderResult orderResult;
    /**
     * Reset to 0 before each order or checkout call and set to the Integer result data when a
     * failure carries data; createDialogOrderError reads it to pick a message.
     */
    private Integer orderErrorCode;
    private ViewFlipper viewFlipper;
    private FujiPub fujiPub;
    private final ChoosePicsController choosePicsController = new ChoosePicsController();
    private final BillingAddressController billingController = new BillingAddressController();
    private final ShippingAddressController shippingController = new ShippingAddressController();
    private final ChooseProductController productController = new ChooseProductController();
    private final ReviewOrderController reviewController = new ReviewOrderController();
    private final CheckoutOrderController checkoutController = new CheckoutOrderController();
    private final ReceiptOrderController receiptController = new ReceiptOrderController();
    /**
     * Receives the back key in onBackPressed; it changes only in showNextView and
     * showPreviousView.
     */
    private Controller activeController;
    private ViewMap viewMap = new ViewMap();

    /**
     * ID of the latest feed request; broadcasts carrying any other request ID are ignored, so an
     * older page is never applied.
     */
    private long plzRequest = -1;
    /**
     * Shared by the create, update and getOrder calls; the cancel paths reset it to -1, its
     * starting value, so the pending handler's requestID check no longer matches.
     */
    private long orderRequest = -1;
    /**
     * Guard flags: each is set when a request of that kind starts and cleared by its handler or
     * cancel path, so a repeated tap doesn't start a duplicate request.
     */
    private boolean loadingFirstPics = false;
    private boolean loadingMorePics = false;
    private boolean loadingCatalog = false;
    private boolean processingOrder = false;
    private boolean checkingOut = false;
    private boolean loadingOrder = false;
    /**
     * True only between onResume and onPause; onCreateDialog builds no dialog while it is false.
     */
    private boolean active = false;
    /**
     * Follow-up actions that run only when the matching request succeeds. Each is cleared after
     * its result so it runs at most once, and nulling one early (on progress cancel) turns the
     * later result into a silent no-op.
     */
    private Runnable afterLoadCatalogRunnable = null;
    private Runnable afterOrderRunnable = null;
    private Runnable afterCheckoutRunnable = null;

    /**
     * Product given to every newly added PicItem until the user picks another one on the product
     * screen.
     */
    private static final String FIVE_BY_SEVEN_PRODUCT_CODE = "Print;65030";
    private static final String FIVE_BY_SEVEN_PRODUCT_NAME = "5x7";
    
	private static final int DIALOG_NETWORK_ERROR = 1;
	private static final int DIALOG_NO_PICS = 2;
	private static final int DIALOG_ORDER_ERROR = 3;
    
    /**
     * Registered only for the feed-complete action, so every broadcast it gets is handed to
     * handleReceivedMyPics.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            
            if("com.jalbevia.clientplz.service.ServicePlzGetMyPicsComplete".equals(action)) {
                handleReceivedMyPics(extras);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// setContentView must come before the controllers' onCreate calls and the ViewMap entries
    	// below, because both look up views in this layout.
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.orderprintsactivity);
        
        model = new Model();
        
        fujiPub = new FujiPub();
        
        // Restores the saved addresses before any address controller's onActivate copies them into
        // its fields.
        model.load(this);
        
        viewFlipper = (ViewFlipper) findViewById(R.id.OrderPrintsViewFlipper);
        
        choosePicsController.onCreate();
        billingController.onCreate();
        shippingController.onCreate();
        productController.onCreate();
        reviewController.onCreate();
        checkoutController.onCreate();
        receiptController.onCreate();
        
        viewMap.addMapping(viewFlipper, R.id.ChoosePicsView, choosePicsController);
        viewMap.addMapping(viewFlipper, R.id.BillingAddressView, billingController);
        viewMap.addMapping(viewFlipper, R.id.ShippingAddressView, shippingController);
        viewMap.addMapping(viewFlipper, R.id.ChooseProductView, productController);
        viewMap.addMapping(viewFlipper, R.id.ReviewOrderView, reviewController);
        viewMap.addMapping(viewFlipper, R.id.CheckoutOrderView, checkoutController);
        viewMap.addMapping(viewFlipper, R.id.ReceiptOrderView, receiptController);

        // The pics screen starts active, so the back key finishes the activity from there.
        activeController = choosePicsController;
        
        registerReceivers();
        
        // A null follow-up prefetches the catalog quietly: no progress dialog is shown, and a
        // failure shows no error dialog.
        loadCatalog(null);
    }

    /**
     * Unregisters the receiver first so no feed broadcast reaches a torn-down adapter; only the
     * controllers whose adapters own a BitmapLoader need onDestroy.
     */
    public void onDestroy() {
    	unregisterReceivers();
    	choosePicsController.onDestroy();
    	productController.onDestroy();
    	reviewController.onDestroy();
    	fujiPub.onDestroy();
    	super.onDestroy();
    }

    public void onStart() { super.onStart(); }
    public void onRestart() { super.onRestart(); }
    
    public void onStop() {
    	// Persists whatever addresses the model holds now; text typed into a form reaches the
    	// model only through saveFields on that form's next or back tap.
    	model.save(this);
    	super.onStop();
    }
    
    public void onPause() {
    	active = false;
    	super.onPause();
    }
    public void onResume() {
    	super.onResume();
    	active = true;
    }
    
    /**
     * The first pic page is requested here because loadFirstPics does nothing until servicePlz is
     * set.
     */
    protected void onServicePlzConnected() {
    	super.onServicePlzConnected();
    	loadFirstPics();
    }

	/**
	 * Cancelling during a catalog load drops only the follow-up and leaves loadingCatalog set, so
	 * the request still completes and caches the catalog. Cancelling during an order call clears
	 * the flag and resets orderRequest, so the late result fails the handler's ID check and is
	 * dropped.
	 */
	protected void handleProgressDialogCancelled() {
		if (loadingCatalog) {
	    	afterLoadCatalogRunnable = null;
		}
		if (processingOrder) {
			processingOrder = false;
			afterOrderRunnable = null;
			orderRequest = -1;
		}
	}
    
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalbevia.clientplz.service.ServicePlzGetMyPicsComplete");
        registerReceiver(receiver, filter);
    }
    
    private void unregisterReceivers() {
        unregisterReceiver(receiver);
    }

    /**
     * Requests the feed from ID 0. The flag and spinner are set only after the call returns, so a
     * RemoteException leaves loadingFirstPics false and a later call can try again.
     */
    private void loadFirstPics() {
        if (servicePlz != null && !loadingFirstPics) {
            try {
                plzRequest = servicePlz.getMyPicsFeed(0, IMAGE_SIZES);
                loadingFirstPics = true;
                choosePicsController.showLoading();
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Continues the feed from model.nextPicID, and only while the last page reported more. It is
     * called when the last pic row is drawn and when no pic has qualified yet; loadingMorePics
     * stops a second request while one is pending.
     */
    private void loadMorePics() {
        if (servicePlz != null && !loadingMorePics && model.hasMore) {
            try {
                plzRequest = servicePlz.getMyPicsFeed(model.nextPicID, IMAGE_SIZES);
                loadingMorePics = true;
                choosePicsController.showLoading();
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no items yet, the first page is requested again; otherwise the feed continues from
     * nextPicID. hideError runs last, so the error row also goes away when neither load starts
     * (service not bound, or a load already pending).
     */
    private void retryLoadPics() {
    	if(model.items.size() == 0) {
    		loadFirstPics();
    	} else {
    		loadMorePics();
    	}
    	choosePicsController.hideError();
    }

    /**
     * The request ID check keeps a stale or foreign result from being applied. There are three
     * outcomes: a failure or missing data shows the error row; a first page with no pics shows the
     * no-pics dialog, whose OK finishes the activity; anything else is added to the model.
     */
    private void handleReceivedMyPics(Bundle extras) {
        long requestID = extras.getLong("com.jalbevia.clientplz.service.requestID");
        
        if(requestID == plzRequest) {
            PicFeedResult result =
            	extras.getParcelable("com.jalbevia.clientplz.service.resultData");
            boolean success = extras.getBoolean("com.jalbevia.clientplz.service.success")
            	&& result != null;
            
            if(!success){
            	loadingFirstPics = false;
            	loadingMorePics = false;
            	choosePicsController.showError();
            } else if (success && loadingFirstPics && result.pics.size() < 1) {
            	showDialog(DIALOG_NO_PICS);
        		loadingFirstPics = false;
            }else{
                // addPics keeps only pics that pass its size check, so items can grow by less than
                // the page size. For example, a first page of 20 small pics adds nothing, items
                // stays empty, and the branch below asks for the next page while hasMore holds.
                model.addPics(result);
                choosePicsController.onReceiveFeedData();
                choosePicsController.hideLoading();
                loadingFirstPics = false;
                loadingMorePics = false;
                
                if (model.items.size() < 1) {
                    // None of the loaded pics is large enough to order yet; try the next page.
                    loadMorePics();
                }
            }
        }
    }

    /**
     * A cached catalog runs the follow-up at once. Otherwise the follow-up replaces any earlier
     * one, and only one request is ever in flight. For example, if the silent prefetch from
     * onCreate is still pending when the user taps a selected pic, that tap's Runnable is stored
     * and the pending handler runs it. A progress dialog appears only when a caller waits for a
     * follow-up.
     */
    private void loadCatalog(final Runnable onSuccessRunnable) {
        if (catalog != null) {
            if (onSuccessRunnable != null) onSuccessRunnable.run();
            return;
        }

        if (onSuccessRunnable != null) {
            showProgress(getString(R.string.orderprints_loading_catalog));
        }
        afterLoadCatalogRunnable = onSuccessRunnable;
        
        if (!loadingCatalog) {
	        fujiPub.getMailOrderCatalog(new ClientPlzResultHandler() {
				@Override
				public void handleResult(long requestID,
						ResultCode resultCode, String resultMessage,
						Object resultData) {
					// A failure shows the network dialog only if some caller is waiting; a failed
					// silent prefetch leaves catalog null, so the next caller with a follow-up
					// sends a new request.
					boolean success = (resultCode == ResultCode.OK && resultData != null);
					
					loadingCatalog = false;
					hideProgress();
					
					if (success) {
						catalog = (Catalog) resultData;
						if (afterLoadCatalogRunnable != null) {
							afterLoadCatalogRunnable.run();
						}
					} else {
						if (afterLoadCatalogRunnable != null) {
							showDialog(DIALOG_NETWORK_ERROR);
						}
					}
					
					afterLoadCatalogRunnable = null;
				}
			});
	        loadingCatalog = true;
        }
    }

    /**
     * Builds a fresh Order from the model and sends it as a create, or as an update when the last
     * result has a non-empty orderID. The local order variable shadows the field, which only
     * loadOrder and the billing flow set. Callers must have loaded the catalog first, because each
     * line's price comes from catalog.productMap.
     */
    private void createOrUpdateOrder(final Runnable onSuccessRunnable) {    	
    	String orderID = null;
    	if (orderResult != null && orderResult.orderID != null && orderResult.orderID.length() != 0) {
    		orderID = orderResult.orderID;
    	}
    	if (orderID == null) {
    		showProgress(getString(R.string.orderprints_creating_order));
    	} else {
    		showProgress(getString(R.string.orderprints_updating_order));
    	}
    	
    	if (!processingOrder) {
    		afterOrderRunnable = onSuccessRunnable;
    	
    		Order order = new Order();
    		// billTo and shipTo are the model's own address objects, not copies. So the email,
    		// phone and country set below are written into model.shippingAddress and
    		// model.billingAddress, and onStop saves them.
    		order.billTo = model.billingAddress;
    		order.shipTo = model.shippingAddress;
    		order.shipTo.email = order.billTo.email;
    		order.shipTo.phone = order.billTo.phone;
    		order.shipTo.country = "US";
    		order.billTo.country = "US";
    		
    		// Any exception from getUserId, including one caused by a missing service, leaves
    		// originatorId null, and the order is still sent.
    		try {
    			order.billTo.originatorId = servicePlz.getUserId();
    		} catch (Exception e) {
    			order.billTo.originatorId = null;
    		}

    		// One line per selected pic, each with quantity 1 and the unit price of that pic's
    		// chosen product. selectedItems is a HashSet, so the line order follows set iteration,
    		// not feed order.
    		for (PicItem anItem : model.selectedItems) {
    			Catalog.Product theProduct = catalog.productMap.get(anItem.productCode);
    			
    			Order.Line lineItem = new Order.Line();
    			lineItem.name = "Pic";
    			lineItem.productCode = theProduct.productCode;
    			lineItem.quantity = 1;
    			lineItem.unitPrice = theProduct.unitPrice;
    			// The order line always points at the largest rendition of the pic, while the pics
    			// list shows the smallest.
    			lineItem.hiResUrl = anItem.pic.getLargestPicFile().url;
    			order.lines.add(lineItem);
    		}
    		
    		ClientPlzResultHandler resultHandler = new ClientPlzResultHandler() {
				@Override
				public void handleResult(long requestID,
						ResultCode resultCode, String resultMessage,
						Object resultData) {
					
					// Results for an earlier or cancelled request (orderRequest reset to -1) are
					// ignored here, so flags and dialogs are left alone.
					if (requestID == orderRequest) {
						boolean success = (resultCode == ResultCode.OK && resultData != null);
						
						processingOrder = false;
						hideProgress();
						
						if (success) {
							orderResult = (Order.OrderResult) resultData;
							if (afterOrderRunnable != null) {
								afterOrderRunnable.run();
							}
						} else {
							if (afterOrderRunnable != null) {
								// Null result data counts as a network failure; otherwise the data
								// is an Integer error code. removeDialog comes first because
								// Android reuses a managed dialog by ID, and the message must be
								// rebuilt for the new code.
								if (resultData == null) {
									showDialog(DIALOG_NETWORK_ERROR);
								} else {
									orderErrorCode = (Integer) resultData;
									removeDialog(DIALOG_ORDER_ERROR);
									showDialog(DIALOG_ORDER_ERROR);
								}
							}
						}
						
						afterOrderRunnable = null;
					}
				}
			};
			
			// Cleared before the call so a code from an earlier failure can't reach the dialog.
			orderErrorCode = 0;
			if (orderID == null) {
				orderRequest = fujiPub.createOrder(order, resultHandler);
			} else {
				orderRequest = fujiPub.updateOrder(orderID, order, resultHandler);
			}
    		
    		processingOrder = true;
    	}
    }
    
    /**
     * Runs only with a result ID and no load pending. It reuses orderRequest so cancelLoadOrder
     * can invalidate the call. On success the fetched order fills the review list; on failure an
     * error row appears, and tapping it calls this again.
     */
    private void loadOrder() {
    	if (orderResult != null && !loadingOrder) {
    		reviewController.showLoading();
    		orderRequest = fujiPub.getOrder(orderResult.orderID, new ClientPlzResultHandler() {
				@Override
				public void handleResult(long requestID, ResultCode resultCode,
						String resultMessage, Object resultData) {
					if (requestID == orderRequest) {
						boolean success = (resultCode == ResultCode.OK && resultData != null);
						
						reviewController.hideLoading();
						loadingOrder = false;
						
						if (success) {
							order = (Order) resultData;
					    	reviewController.notifyOrderLoaded();
						} else {
							reviewController.showError();
						}
					}
				}				
			});
    		loadingOrder = true;
    	}
    }
    
    /**
     * Called on leaving the review screen: it hides the spinner and resets orderRequest so the
     * pending result is ignored.
     */
    private void cancelLoadOrder() {
    	if (loadingOrder) {
    		loadingOrder = false;
    		reviewController.hideLoading();
    		orderRequest = -1;
    	}
    }

    /**
     * Sends the payment for the current orderResult.orderID; checkingOut blocks a second purchase
     * and also the checkout screen's back button. Unlike the order calls, this handler has no
     * request ID check. On success the follow-up shows the receipt; on failure the same
     * null-or-code split picks the network or order-error dialog.
     */
    private void checkoutOrder(final Order.Payment payment, final Runnable onSuccessRunnable) {
		if (!checkingOut) {
			showProgress(getString(R.string.orderprints_purchasing_order), false);
	    	afterCheckoutRunnable = onSuccessRunnable;
			orderErrorCode = 0;
			fujiPub.checkout(orderResult.orderID, payment, new ClientPlzResultHandler() {
				@Override
				public void handleResult(long requestID, ResultCode resultCode, String resultMessage, Object resultData) {
					boolean checkedOut = (resultCode == ResultCode.OK && resultData != null);
					
					checkingOut = false;
					hideProgress();
					
					if (checkedOut) {
						if (afterCheckoutRunnable != null) {
							afterCheckoutRunnable.run();
						}
					} else if (afterCheckoutRunnable != null) {
						if (resultData == null) {
							showDialog(DIALOG_NETWORK_ERROR);
						} else {
							orderErrorCode = (Integer) resultData;
							removeDialog(DIALOG_ORDER_ERROR);
							showDialog(DIALOG_ORDER_ERROR);
						}
					}
					afterCheckoutRunnable = null;
				}
			});
			checkingOut = true;
		}
    }
    
    /**
     * Hides the soft keyboard only when some view has focus and is attached to a window; otherwise
     * there is no token to pass.
     */
    private void hideKeyboard() {
    	IBinder windowToken = null;
    	View editView = getCurrentFocus();
    	if (editView != null) {
    		windowToken = editView.getWindowToken();
    	}
    	if (windowToken != null) {
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(windowToken, 0);
    	}
    }
    
    /**
     * viewID must be one registered in onCreate, because getMapping returns null for any other ID.
     * The animations are set before the child switch so the forward pair is used, and onActivate
     * runs after the switch so each screen refreshes its fields as it appears.
     */
    public void showNextView(int viewID) {
    	hideKeyboard();
    	
    	ViewMap.Entry entry = viewMap.getMapping(viewID);
    	viewFlipper.setInAnimation(this, R.anim.next_view_in);
    	viewFlipper.setOutAnimation(this, R.anim.next_view_out);
        viewFlipper.setDisplayedChild(entry.index);
        activeController = entry.controller;
        activeController.onActivate();
    }

    /**
     * Same as showNextView but with the reverse animation pair, for steps back through the wizard.
     */
    public void showPreviousView(int viewID) {
    	hideKeyboard();
    	
    	ViewMap.Entry entry = viewMap.getMapping(viewID);
    	viewFlipper.setInAnimation(this, R.anim.previous_view_in);
    	viewFlipper.setOutAnimation(this, R.anim.previous_view_out);
        viewFlipper.setDisplayedChild(entry.index);
        activeController = entry.controller;
        activeController.onActivate();
    }

    /**
     * Never calls super, so the back key only does what the active controller decides: the pics
     * and receipt screens finish the activity, and the others step back.
     */
    public void onBackPressed() {
    	activeController.onBackTapped();
    }
    
    /**
     * While the activity is paused no dialog is built, and null is returned for every ID.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (active) {
	        switch (id) {
	        case DIALOG_NETWORK_ERROR:
	        	dialog = createDialogNetworkError();
	            break;
	        case DIALOG_NO_PICS:
	        	dialog = createDialogNoPics();
	        	break;
	        case DIALOG_ORDER_ERROR:
	        	dialog = createDialogOrderError();
	        	break;
	        }
        }
        return dialog;
    }

    private Dialog createDialogNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.plz_network_error_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    /**
     * The category checks run in order and the first match wins; for a code in none of them, the
     * unknown-error text is followed by " code: " and the raw number.
     */
    private Dialog createDialogOrderError() {
    	String message;
    	if (Order.isPayementError(orderErrorCode)) {
    		message = getString(R.string.orderprints_error_payment);
    	} else if (Order.isShippingError(orderErrorCode)) {
    		message = getString(R.string.orderprints_error_shipping);
		} else if (Order.isBillingError(orderErrorCode)) {
			message = getString(R.string.orderprints_error_billing);
		} else if (Order.isShipBillError(orderErrorCode)) {
			message = getString(R.string.orderprints_error_address);
		} else {
			message = getString(R.string.orderprints_error_unknown);
			message += " code: " + orderErrorCode;
		}
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }
    
    /**
     * Tapping OK finishes the activity, since without any pics there is nothing to order.
     */
    private Dialog createDialogNoPics() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.orderprints_nopics_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	finish();
            }
        });

        return builder.create();
    }
    
    /**
     * Static, so it holds no reference to the activity. items is the feed in order, filtered by
     * size; selectedItems holds the same PicItem objects that are flagged selected, and
     * setSelected keeps the two in step.
     */
    protected static class Model {
    	public List<PicItem> items = new ArrayList<PicItem>();
    	public Set<PicItem> selectedItems = new HashSet<PicItem>();
    	public boolean hasMore = false;
    	public long nextPicID = 0;
    	public Order.Address billingAddress = new Order.Address();
    	public Order.Address shippingAddress = new Order.Address();
    	
    	/**
    	 * hasMore and nextPicID follow every page, even one in which no pic qualifies, so the next
    	 * request always continues after that page. Skipped pics leave no gap, so item positions
    	 * don't match feed positions.
    	 */
    	public void addPics(PicFeedResult result) {
    		if (result != null) {
	    		hasMore = result.morePics;
	    		nextPicID = result.lastPicId;
	    		
	    		for (Pic aPic : result.pics) {
	    			if (!aPic.getLargestPicFile().isLessThenDimenension(300)) { // only enable larger sized pics for mail order
		    			PicItem aPicItem = new PicItem();
		    			aPicItem.pic = aPic;
		    			aPicItem.selected = false;
		    			aPicItem.productCode = FIVE_BY_SEVEN_PRODUCT_CODE;
		    			aPicItem.productName = FIVE_BY_SEVEN_PRODUCT_NAME;
	
		    			items.add(aPicItem);
	    			}
	    		}
    		}
    	}
    	
    	/**
    	 * Out-of-range positions, such as the trailing loading or error row, are ignored. PicItem
    	 * doesn't override equals, so the set compares by identity and each item is added or
    	 * removed only as itself.
    	 */
    	public void setSelected(int position, boolean selected) {
    		if (position >= 0 && position < items.size()) {
    			PicItem anItem = items.get(position);
	    		anItem.selected = selected;
	    		if (selected) {
	    			selectedItems.add(anItem);
	    		} else {
	    			selectedItems.remove(anItem);
	    		}
    		}
    	}
    	
    	/**
    	 * Returns false for positions outside items, which covers the trailing status row.
    	 */
    	public boolean isSelected(int position) {
    		if (position < 0 || position >= items.size()) {
    			return false;
    		} else {
	    		return items.get(position).selected;
    		}
    	}
    	
    	/**
    	 * Pre-fills billing from shipping the first time the user leaves the shipping form. Once
    	 * billingAddress.isEmpty() reports false, later shipping edits no longer change billing.
    	 */
    	public void copyShippingToBillingIfEmpty() {
    		if (billingAddress.isEmpty()) {
    			shippingAddress.copyTo(billingAddress);
    		}
    	}
    	
    	/**
    	 * A missing saved file leaves that address as a blank new object.
    	 */
    	public void load(Context context) {
    		JSONObject json = JSONUtil.readJSON(context, "Billing.Address");
    		if (json != null) {
    			billingAddress.fromJSON(json);
    		}
    		
    		json = JSONUtil.readJSON(context, "Shipping.Address");
    		if (json != null) {
    			shippingAddress.fromJSON(json);
    		}
    	}
    	
    	/**
    	 * Both addresses are written each time under the same keys that load reads.
    	 */
    	public void save(Context context) {
    		JSONUtil.writeJSON(billingAddress.toJSON(), context, "Billing.Address");
    		JSONUtil.writeJSON(shippingAddress.toJSON(), context, "Shipping.Address");
    	}
    }
    
    /**
     * One feed pic plus its chosen product; productCode is the key into catalog.productMap when
     * order lines are built, and productName is what the pics list shows.
     */
    protected static class PicItem {
    	public Pic pic;
    	public boolean selected;
    	public String productCode;
        public String productName;
    }
    
    /**
     * Maps a screen's view ID to its controller and to that view's position among the flipper's
     * children, worked out once in onCreate.
     */
    protected class ViewMap {
    	public class Entry {
    		public Controller controller;
    		public int index;
    		public Entry(Controller theController, int theIndex) {
    			controller = theController;
    			index = theIndex;
    		}
    	}
    	
    	private Map<Integer, Entry> map = new HashMap<Integer, Entry>();
    	
    	/**
    	 * viewID must name a direct child of the flipper; for any other view indexOfChild gives
    	 * -1, and that index would be stored.
    	 */
    	public void addMapping(ViewFlipper parent, int viewID, Controller controller) {
            View childView = parent.findViewById(viewID);
            map.put(viewID, new Entry(controller, parent.indexOfChild(childView)));
    	}
    	
    	public Entry getMapping(int viewID) {
    		return map.get(viewID);  
    	}
    }
    
    /**
     * Base for every screen, with no-op hooks. As an inner class, its findViewById calls go to the
     * activity's layout.
     */
    protected class Controller {
        public void onActivate() { }
        
        public void onNextTapped() { }
        public void onBackTapped() { }

        /**
         * The button must exist in the layout; a missing ID gives a null button and a
         * NullPointerException here.
         */
        protected void attachNextButton(int buttonID) {
            Button nextButton = (Button) findViewById(buttonID);
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	onNextTapped();
                }
            });        	
        }

        protected void attachBackButton(int buttonID) {
            Button backButton = (Button) findViewById(buttonID);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	onBackTapped();
                }
            });        	
        }
   }
    
    /**
     * Drives the first screen: a list of qualifying pics with checkboxes, a trailing row for
     * loading or error status, and taps on selected rows that open the product screen.
     */
    protected class ChoosePicsController extends Controller
    	implements AdapterView.OnItemClickListener {

        private ChoosePicsAdapter picsAdapter;
        private ListView listView;

        protected ChoosePicsController() {
        	super();
        }
        
        public void onCreate() {
            picsAdapter = new ChoosePicsAdapter();
            listView = (ListView) findViewById(R.id.ChoosePicsListView);

            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener(this);
            listView.setAdapter(picsAdapter);

            attachBackButton(R.id.ChoosePicsBackButton);
            attachNextButton(R.id.ChoosePicsNextButton);
        }
        
        public void onDestroy() {
        	picsAdapter.onDestroy();
        }

        /**
         * Without at least one picked pic the tap does nothing.
         */
        public void onNextTapped() {
            if(model.selectedItems.size() >= 1){
            	showNextView(R.id.ShippingAddressView);
            }
        }

        /**
         * Back from the first screen leaves the whole wizard.
         */
        public void onBackTapped() {
        	finish();
        }
        
        public void showLoading() { picsAdapter.showLoading(); }
        public void hideLoading() { picsAdapter.hideLoading(); }
        public void showError() { picsAdapter.showError(); }
        public void hideError() { picsAdapter.hideError(); }
        public void onReceiveFeedData() { picsAdapter.notifyDataSetChanged(); }
        public void onPicItemProductChanged() { picsAdapter.notifyDataSetChanged(); }

        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        	// Ignore taps on the loading spinner
            if(picsAdapter.isLoadingPicsPosition(position)){
                return;
            }
            
            // Try again if we encounter an error
            if(picsAdapter.isLoadingPicsErrorPosition(position)) {
                retryLoadPics();
                return;
            }
            
            if (model.isSelected(position)) { // if this item is checked, then show choose product screen
                // position is final so the Runnable can use it later. With a cached catalog it
                // runs at once; otherwise it runs after the load, behind a progress dialog.
                loadCatalog(new Runnable() {
					@Override
					public void run() {
			            productController.setEditPicItemPosition(position);
			        	showNextView(R.id.ChooseProductView);
					}
				});
            }
        }
        
        /**
         * The row count is the item count plus one trailing status row while loading or error is
         * shown. For example, 10 items with showLoading give getCount 11, and position 10 is the
         * spinner row.
         */
        private class ChoosePicsAdapter extends BaseAdapter implements BitmapLoader.Delegate {
            private LayoutInflater inflater
            	= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            private BitmapLoader loader = new BitmapLoader(this);
            
            private boolean showLoading = false;
            private boolean showError = false;
            
            public ChoosePicsAdapter() {
            }
            
            public void onDestroy() {
                loader.onDestroy();
            }
            
            /**
             * showLoading clears showError and showError clears showLoading, so at most one status
             * row ever appears.
             */
            public void showLoading() {
                showLoading = true;
                showError = false;
            	notifyDataSetChanged();
            }
            
            public void hideLoading() {
                showLoading = false;
                notifyDataSetChanged();
            }
            
            public void showError() {
                showError = true;
                showLoading = false;
                notifyDataSetChanged();
            }
            
            public void hideError() {
                showError = false;
            	notifyDataSetChanged();
            }
            
            private void startSpinnerAnimation(View view) {
            	if(view != null){
                    Animation anim = AnimationUtils.loadAnimation(OrderPrintsActivity.this, R.anim.spin);
                    anim.setInterpolator(new LinearInterpolator());
	            	view.startAnimation(anim);
            	}
            }
            
            public boolean isLoadingPicsPosition(int position) {
            	return showLoading
            		&& position >= model.items.size();
            }
            
            public boolean isLoadingPicsErrorPosition(int position) {
                return showError
                    && position >= model.items.size();
            }
            
            public int getCount() {
            	return showLoading || showError
            		? model.items.size()+1 : model.items.size();
            }
            
            public Object getItem(int position) {
            	if(isLoadingPicsPosition(position) || isLoadingPicsErrorPosition(position)){
            		return this;
            	}else{
            		return model.items.get(position);
            	}
            }
            
            /**
             * Status rows get IDs at the top of the long range, so they can't collide with item
             * rows, whose ID is their position.
             */
            public long getItemId(int position) {
            	if(isLoadingPicsPosition(position)){
            		return Long.MAX_VALUE;
            	}else if(isLoadingPicsErrorPosition(position)){
                	return Long.MAX_VALUE-1;
            	}else{
                	return position;
            	}
            }
            
            /**
             * Three view types (0 pic, 1 loading, 2 error) keep recycled rows from being reused
             * across layouts; getItemViewType must only return values below this count.
             */
            public int getViewTypeCount() {
            	return 3;
            }
            
            public int getItemViewType(int position) {
            	if(isLoadingPicsPosition(position)){
            		return 1;
            	}else if(isLoadingPicsErrorPosition(position)){
                	return 2;
            	}else{
            		return 0;
            	}
            }
            
            public boolean hasStableIds() {
                return true;
            }
            
            public boolean areAllItemsEnabled()  {
                return true;
            }
            
            public View getView(final int position, View convertView, ViewGroup parent) {
                if(isLoadingPicsPosition(position)){
                	return getLoadingPicsView(convertView, parent);
                }else if(isLoadingPicsErrorPosition(position)){
                	return getLoadingPicsErrorView(convertView, parent);
                }else{
                	return getPicView(position, convertView, parent);
                }
            }
            
            /**
             * The spin animation is restarted on every bind, since a recycled spinner view may
             * have lost its animation.
             */
            private View getLoadingPicsView(View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.loadingpicsitem, parent, false);
                }
            	
                View theSpinnerView = convertView.findViewById(R.id.LoadingPicsSpinner);
                startSpinnerAnimation(theSpinnerView);
                
                return convertView;
            }

            private View getLoadingPicsErrorView(View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.loadingpicserroritem, parent, false);
                }
                
                return convertView;
            }
            
            /**
             * Binds one pic row, starts an async icon load on a cache miss, and requests the next
             * feed page when the last pic row is drawn.
             */
            private View getPicView(final int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.choosepicitem, parent, false);
                }
                
                final PicItem picItem = model.items.get(position);
                
            	CheckBox picCheckBox = (CheckBox) convertView.findViewById(R.id.ChoosePicItemCheckBox);
            	// The old listener is removed before setChecked; otherwise rebinding a recycled
            	// row would fire the listener of the position it last showed and change that pic's
            	// selection.
            	picCheckBox.setOnCheckedChangeListener(null);
            	picCheckBox.setChecked(picItem.selected);
            	
            	final ViewGroup containerView = (ViewGroup) convertView.findViewById(R.id.ChoosePicItemContainer);
            	final TextView nameView = (TextView) convertView.findViewById(R.id.ChoosePicItemTextView);
            	final ImageView chevronView = (ImageView) convertView.findViewById(R.id.ChoosePicItemChevron);
            	
                nameView.setText(picItem.productName);
                updateVisibility(containerView, nameView, chevronView, picItem.selected);
            	
                // The new listener captures this row's position, so toggling the box updates the
                // right model item.
                picCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                		model.setSelected(position, isChecked);
                		updateVisibility(containerView, nameView, chevronView, isChecked);
                	}
                });
                
    			ImageView iconView = (ImageView) convertView.findViewById(R.id.ChoosePicItemIcon);
    			
    			PicFile picFile = picItem.pic.getSmallestPicFile();
    			
    			// On a cache miss the icon is cleared to null rather than left showing the
    			// previous row's bitmap, and bitmapLoaded refreshes the whole list once the icon
    			// arrives.
    			Bitmap picBitmap = loader.getBitmap(picFile.url);
    			
    			iconView.setImageBitmap(picBitmap);
    			
    			if (picBitmap == null) {
    				loader.loadPicIconInThread(picFile.url);
    			}
                
    			// Drawing the last pic row asks for the next page; for example, with 20 items,
    			// drawing position 19 calls loadMorePics, whose guards ignore repeats.
    			if (position >= model.items.size()-1) {
    				loadMorePics();
    			}
    			
                return convertView;
            }
            
            /**
             * Unselected rows hide the product name and chevron, matching onItemClick, which opens
             * the product screen only for selected rows.
             */
            private void updateVisibility(ViewGroup containerView, TextView nameView, ImageView chevronView, boolean isSelected) {
                if (isSelected) {
                    nameView.setVisibility(View.VISIBLE);
                    chevronView.setVisibility(View.VISIBLE);
                    containerView.setBackgroundResource(R.color.clear);
                    containerView.setDrawingCacheEnabled(false);
                } else {
                    nameView.setVisibility(View.INVISIBLE);
                    chevronView.setVisibility(View.INVISIBLE);
                    containerView.setBackgroundResource(R.color.listitem_background);
                }
            }

			@Override
			public void bitmapLoaded(String url, Bitmap bmp) {
				notifyDataSetChanged();
			}
        }
    }
    
    /**
     * Lets the user pick a catalog product for the one pic at editPicItemPosition. Taps write the
     * choice into that PicItem at once; there is no next button, and back returns to the pics
     * list.
     */
    protected class ChooseProductController extends Controller implements AdapterView.OnItemClickListener {
	
        private ChooseProductAdapter adapter;
        private ListView listView;
    	/**
    	 * -1 until a pic is chosen; isSelectedProduct then reports no product as checked.
    	 */
    	private int editPicItemPosition = -1;
	
	    protected ChooseProductController() {
	    	super();
	    }
	    
	    public void onCreate() {
	        adapter = new ChooseProductAdapter();
	        listView = (ListView) findViewById(R.id.ChooseProductListView);
	
	        listView.setItemsCanFocus(true);
	        listView.setOnItemClickListener(this);
	        listView.setAdapter(adapter);

	        attachBackButton(R.id.ChooseProductBackButton);
	    }
	    
	    public void onDestroy() {
	    	adapter.onDestroy();
	    }
	
	    public void onBackTapped() {
	    	// Refreshes the pics list first so the edited row shows its new product name.
	    	choosePicsController.onPicItemProductChanged();
	    	showPreviousView(R.id.ChoosePicsView);
	    }
	    
	    public void setEditPicItemPosition(int position) {
	    	editPicItemPosition = position;
	    	// The radio states depend on the pic being edited, so every row is redrawn.
	    	adapter.notifyDataSetChanged();
	    }
	    
	    public int getEditPicItemPosition() {
	    	return editPicItemPosition;
	    }
	
	    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	        setSelectedProduct(position);
	    }
	    
	    /**
	     * Both the catalog and a valid editPicItemPosition are required; the screen is only shown
	     * from the loadCatalog follow-up, after the position has been set.
	     */
	    private void setSelectedProduct(int position) {
	    	Catalog.Product productItem = catalog.products.get(position);
	    	PicItem picItem = model.items.get(editPicItemPosition);
	    	picItem.productCode = productItem.productCode;
	    	picItem.productName = productItem.name;
	    	adapter.notifyDataSetChanged();
	    }
	
	    private boolean isSelectedProduct(int position) {
	    	if (editPicItemPosition < 0) {
	    		return false;
	    	}
	    	
	    	Catalog.Product productItem = catalog.products.get(position);
	    	PicItem picItem = model.items.get(editPicItemPosition);
	    	return picItem.productCode.equals(productItem.productCode);
	    }
	
	    private class ChooseProductAdapter extends BaseAdapter implements BitmapLoader.Delegate {
	        private LayoutInflater inflater
	        	= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        private BitmapLoader loader = new BitmapLoader(this);
	        
	        public ChooseProductAdapter() {
	        }
	        
	        public void onDestroy() {
	            loader.onDestroy();
	        }
	        
	        public int getCount() {
	        	// Shows an empty list while the catalog is not loaded.
	        	return catalog == null ? 0 : catalog.products.size();
	        }
	        
	        public Object getItem(int position) {
	        	return catalog.products.get(position);
	        }
	        
	        public long getItemId(int position) {
            	return position;
	        }
	        
	        public boolean hasStableIds() {
	            return true;
	        }
	        
	        public boolean areAllItemsEnabled()  {
	            return true;
	        }
	        
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            return getProductView(position, convertView, parent);
	        }
	        
	        private View getProductView(int position, View convertView, ViewGroup parent) {
	            if(convertView == null){
	                convertView = inflater.inflate(R.layout.chooseproductitem, parent, false);
	            }
	
	            boolean selected = isSelectedProduct(position);
	            
	            RadioButton productRadioButton = (RadioButton) convertView.findViewById(R.id.ChooseProductItemRadioButton);
	            productRadioButton.setChecked(selected);
	            
	            Catalog.Product productItem = catalog.products.get(position);
	            
	            TextView nameView = (TextView) convertView.findViewById(R.id.ChooseProductItemNameView);
	            nameView.setText(productItem.name);

	            TextView priceView = (TextView) convertView.findViewById(R.id.ChooseProductItemPriceView);
	            // Formatted with two decimals in the default locale; for example, a unit price of
	            // 1.5 shows as "$ 1.50".
	            priceView.setText(String.format("$ %.2f", Double.valueOf(productItem.unitPrice)));
	
	            ImageView iconView = (ImageView) convertView.findViewById(R.id.ChooseProductItemIcon);
	            
	            String url = productItem.getMarketingUrl();
	            
	    		// Products without a marketing URL show no icon, and no load is started for them.
	    		Bitmap productBitmap = null;
	    		if (url != null) {
		    		productBitmap = loader.getBitmap(url);
		    		if (productBitmap == null) {
		    			loader.loadPicIconInThread(url);
		    		}
	    		}
	            
	    		iconView.setImageBitmap(productBitmap);
	    		
	            return convertView;
	        }
	        
	        public void bitmapLoaded(String url, Bitmap bmp) {
	            notifyDataSetChanged();
	        }
	    }
    }

    /**
     * The review screen: a header of totals from orderResult above a list of the lines of the
     * order fetched by loadOrder, with the same trailing status row scheme as the pics list.
     */
    protected class ReviewOrderController extends Controller implements AdapterView.OnItemClickListener {

    	private View headerView;
        private OrderLinesAdapter linesAdapter;
        private ListView listView;

        protected ReviewOrderController() {
        	super();
        }
        
        public void onCreate() {
            listView = (ListView) findViewById(R.id.ReviewOrderListView);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.reviewheaderview, listView, false);
            // The header is added before setAdapter, which older ListView versions require.
            listView.addHeaderView(headerView);
            
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener(this);
            
            linesAdapter = new OrderLinesAdapter();
            listView.setAdapter(linesAdapter);
            
            attachNextButton(R.id.ReviewOrderNextButton);
            attachBackButton(R.id.ReviewOrderBackButton);
        }
        
        public void onDestroy() {
        	linesAdapter.onDestroy();
        }

        /**
         * The order is fetched only when it is null, which happens after each create or update;
         * coming back from checkout reuses the order already fetched. The header is always redrawn
         * from orderResult.
         */
        public void onActivate() {
        	if (order == null) {
        		loadOrder();
        	}
        	initializeFields();
        }
        
        public void onNextTapped() {
        	// Any pending fetch is cancelled before leaving, so its late result can't touch this
        	// screen.
        	cancelLoadOrder();
        	showNextView(R.id.CheckoutOrderView);
        }

        public void onBackTapped() {
        	cancelLoadOrder();
        	showPreviousView(R.id.BillingAddressView);
        }
        
        public void showLoading() { linesAdapter.showLoading(); }
        public void hideLoading() { linesAdapter.hideLoading(); }
        public void showError() { linesAdapter.showError(); }
        public void hideError() { linesAdapter.hideError(); }
        public void notifyOrderLoaded() { linesAdapter.notifyDataSetChanged(); }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        	// Ignore taps on the loading spinner
        	if (!linesAdapter.isLoadingPosition(position)) {
        		
	            // Try again if we encounter an error
	            if(linesAdapter.isLoadingErrorPosition(position)) {
	                loadOrder();
	            }
        	}
        }
        
        /**
         * Requires orderResult, which exists whenever this screen is reached after a successful
         * create or update; each amount is shown as "$ " followed by two decimals.
         */
        protected void initializeFields() {
        	TextView subtotalView = (TextView) headerView.findViewById(R.id.ReviewSubtotalCostView);
        	subtotalView.setText(String.format("$ %.2f", Double.valueOf(orderResult.subtotal)));
        	
        	TextView taxView = (TextView) headerView.findViewById(R.id.ReviewTaxCostView);
        	taxView.setText(String.format("$ %.2f", Double.valueOf(orderResult.tax)));
        	
        	TextView shippingView = (TextView) headerView.findViewById(R.id.ReviewShippingCostView);
        	shippingView.setText(String.format("$ %.2f", Double.valueOf(orderResult.shipping)));
        	
        	TextView totalView = (TextView) headerView.findViewById(R.id.ReviewTotalCostView);
        	totalView.setText(String.format("$ %.2f", Double.valueOf(orderResult.total)));
        }

        /**
         * Lists the lines of the fetched order; getItemCount is 0 until an order with lines is
         * present, so only the status row can appear before then.
         */
        private class OrderLinesAdapter extends BaseAdapter implements BitmapLoader.Delegate {
            private LayoutInflater inflater
            	= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            private BitmapLoader loader = new BitmapLoader(this);
            
            private boolean showLoading = false;
            private boolean showError = false;
            
            public OrderLinesAdapter() {
            }
            
            public void onDestroy() {
                loader.onDestroy();
            }
            
            public void showLoading() {
                showLoading = true;
                showError = false;
            	notifyDataSetChanged();
            }
            
            public void hideLoading() {
                showLoading = false;
                notifyDataSetChanged();
            }
            
            public void showError() {
                showError = true;
                showLoading = false;
                notifyDataSetChanged();
            }
            
            public void hideError() {
                showError = false;
            	notifyDataSetChanged();
            }
            
            private void startSpinnerAnimation(View view) {
            	if(view != null){
                    Animation anim = AnimationUtils.loadAnimation(OrderPrintsActivity.this, R.anim.spin);
                    anim.setInterpolator(new LinearInterpolator());
	            	view.startAnimation(anim);
            	}
            }
            
            public boolean isLoadingPosition(int position) {
            	return showLoading
            		&& position >= getItemCount();
            }
            
            public boolean isLoadingErrorPosition(int position) {
                return showError
                    && position >= getItemCount();
            }

            public int getItemCount() {
            	int count = 0;
            	if (order != null && order.lines != null) {
            		count = order.lines.size();
            	}
            	return count;
            }

            public int getCount() {
            	return showLoading || showError
            		? getItemCount()+1 : getItemCount();
            }
            
            public Object getItem(int position) {
            	if(isLoadingPosition(position) || isLoadingErrorPosition(position)){
            		return this;
            	}else{
            		return order.lines.get(position);
            	}
            }
            
            public long getItemId(int position) {
            	if(isLoadingPosition(position)){
            		return Long.MAX_VALUE;
            	}else if(isLoadingErrorPosition(position)){
                	return Long.MAX_VALUE-1;
            	}else{
                	return position;
            	}
            }
            
            public int getViewTypeCount() {
            	return 3;
            }
            
            public int getItemViewType(int position) {
            	if(isLoadingPosition(position)){
            		return 1;
            	}else if(isLoadingErrorPosition(position)){
                	return 2;
            	}else{
            		return 0;
            	}
            }
            
            public boolean hasStableIds() {
                return true;
            }
            
            public boolean areAllItemsEnabled()  {
                return true;
            }
            
            public View getView(final int position, View convertView, ViewGroup parent) {
                if(isLoadingPosition(position)){
                	return getLoadingView(convertView, parent);
                }else if(isLoadingErrorPosition(position)){
                	return getLoadingErrorView(convertView, parent);
                }else{
                	return getItemView(position, convertView, parent);
                }
            }
            
            private View getLoadingView(View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.loadingpicsitem, parent, false);
                }
            	
                View theSpinnerView = convertView.findViewById(R.id.LoadingPicsSpinner);
                startSpinnerAnimation(theSpinnerView);
                
                return convertView;
            }

            private View getLoadingErrorView(View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.loadingpicserroritem, parent, false);
                }
                
                return convertView;
            }
            
            private View getItemView(int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.reviewlineitem, parent, false);
                }
                
                Order.Line lineItem = order.lines.get(position);

                TextView nameView = (TextView) convertView.findViewById(R.id.ReviewLineItemTextView);
                nameView.setText(lineItem.displayName);
            	
            	ImageView iconView = (ImageView) convertView.findViewById(R.id.ReviewLineItemIcon);
            	
            	String url = lineItem.previewUrl;
            	// The preview URL is preferred, and the line's hi-res URL is used when the preview
            	// is missing or empty.
            	if (url == null || url.length() < 1) {
            		url = lineItem.hiResUrl;
            	}

            	Bitmap picBitmap = loader.getBitmap(url);

            	iconView.setImageBitmap(picBitmap);

            	if (picBitmap == null) {
            		loader.loadPicIconInThread(url);
            	}
                
                return convertView;
            }
            
            public void bitmapLoaded(String url, Bitmap bmp) {
                notifyDataSetChanged();
            }
        }
        
    }

    /**
     * Shared form logic for both address screens. Subclasses supply field IDs, and a subclass
     * returns -1 for a field its form lacks; findViewById then gives null, and each optional field
     * (phone, email) is null-checked. editingAddress must be set, as the subclasses' onActivate
     * does, before any method here runs.
     */
    protected abstract class AddressController extends Controller {

        /**
         * String.matches requires the whole value to match. A value with no dot-separated part
         * after the @ fails, as does one with a space anywhere.
         */
        private static final String EMAIL_REGEX = "\\w+([\\-+.\\']\\w+)*@\\w+([\\-.]\\w+)*\\.\\w+([\\-.]\\w+)*";
        /**
         * Accepts five digits with an optional dash and four more digits: "12345" and "12345-6789"
         * pass, while "1234" or "12345-67" fail.
         */
        private static final String US_ZIP_REGEX = "^\\d{5}(-\\d{4})?$";
        
        protected View rootView;
        protected Order.Address editingAddress;

        protected abstract int getFirstNameFieldId();
        protected abstract int getLastNameFieldId();
        protected abstract int getPhoneFieldId();
        protected abstract int getEmailFieldId();
        protected abstract int getLine1FieldId();
        protected abstract int getLine2FieldId();
        protected abstract int getCityFieldId();
        protected abstract int getStateFieldId();
        protected abstract int getZipFieldId();
        
        /**
         * Copies the model address into the form each time the screen is activated, overwriting
         * whatever the fields showed before.
         */
        protected void initializeFields() {
            EditText firstNameField = (EditText) rootView.findViewById(getFirstNameFieldId());
            firstNameField.setText(editingAddress.firstName);

            EditText lastNameField = (EditText) rootView.findViewById(getLastNameFieldId());
            lastNameField.setText(editingAddress.lastName);

            EditText phoneField = (EditText) rootView.findViewById(getPhoneFieldId());
            if (phoneField != null) {
            	phoneField.setText(editingAddress.phone);
            }

            EditText emailField = (EditText) rootView.findViewById(getEmailFieldId());
            if (emailField != null) {
            	emailField.setText(editingAddress.email);
            }

            EditText line1Field = (EditText) rootView.findViewById(getLine1FieldId());
            line1Field.setText(editingAddress.line1);

            EditText line2Field = (EditText) rootView.findViewById(getLine2FieldId());
            line2Field.setText(editingAddress.line2);

            EditText cityField = (EditText) rootView.findViewById(getCityFieldId());
            cityField.setText(editingAddress.city);

            EditText stateField = (EditText) rootView.findViewById(getStateFieldId());
            stateField.setText(editingAddress.state);

            EditText zipField = (EditText) rootView.findViewById(getZipFieldId());
            zipField.setText(editingAddress.postalCode);
        }

        protected boolean validateFields() {
            boolean isValid = true;
        	
            EditText firstNameField = (EditText) rootView.findViewById(getFirstNameFieldId());
            String value = firstNameField.getText().toString();
            if (value.length() == 0) {
            	firstNameField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }

            EditText lastNameField = (EditText) rootView.findViewById(getLastNameFieldId());
            value = lastNameField.getText().toString();
            if (value.length() == 0) {
            	lastNameField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }

            EditText phoneField = (EditText) rootView.findViewById(getPhoneFieldId());
            if (phoneField != null) {
                value = phoneField.getText().toString();
	            if (value.length() == 0) {
	            	phoneField.setError(getString(R.string.orderprints_required_field));
	            	isValid = false;
	            }
            }

            EditText emailField = (EditText) rootView.findViewById(getEmailFieldId());
            if (emailField != null) {
                value = emailField.getText().toString();
	            if (value.length() == 0) {
	            	emailField.setError(getString(R.string.orderprints_required_field));
	            	isValid = false;
	            } else if (!value.matches(EMAIL_REGEX)) {
	            	emailField.setError(getString(R.string.orderprints_required_validemail));
	            	isValid = false;
	            }
            }
            
            EditText line2Field = (EditText) rootView.findViewById(getLine2FieldId());
            int line2Len = line2Field.getText().toString().length();
            EditText line1Field = (EditText) rootView.findViewById(getLine1FieldId());
            int line1Len = line1Field.getText().toString().length();
            if(line1Len == 0 && line2Len == 0){
            	line1Field.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }

            EditText cityField = (EditText) rootView.findViewById(getCityFieldId());
            if (cityField.getText().toString().length() == 0) {
            	cityField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }

            EditText stateField = (EditText) rootView.findViewById(getStateFieldId());
            if (stateField.getText().toString().length() == 0) {
            	stateField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }

            EditText zipField = (EditText) rootView.findViewById(getZipFieldId());
            value = zipField.getText().toString();
            if (value.length() == 0) {
            	zipField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            } else if (!value.matches(US_ZIP_REGEX)) {
            	zipField.setError(getString(R.string.orderprints_required_validpostalcode));
            	isValid = false;
            }
            
            return isValid;
        }

        /**
         * Writes the fields into the model address without validation; the back taps use this too,
         * so partial input survives a step back.
         */
        protected void saveFields() {
            EditText firstNameField = (EditText) rootView.findViewById(getFirstNameFieldId());
            editingAddress.firstName = firstNameField.getText().toString();

            EditText lastNameField = (EditText) rootView.findViewById(getLastNameFieldId());
            editingAddress.lastName = lastNameField.getText().toString();
            
            EditText phoneField = (EditText) rootView.findViewById(getPhoneFieldId());
            if (phoneField != null) {
            	editingAddress.phone = phoneField.getText().toString();
            }
            
            EditText emailField = (EditText) rootView.findViewById(getEmailFieldId());
            if (emailField != null) {
            	editingAddress.email = emailField.getText().toString();
            }
            
            EditText line1Field = (EditText) rootView.findViewById(getLine1FieldId());
            editingAddress.line1 = line1Field.getText().toString();

            EditText line2Field = (EditText) rootView.findViewById(getLine2FieldId());
            editingAddress.line2 = line2Field.getText().toString();

            EditText cityField = (EditText) rootView.findViewById(getCityFieldId());
            editingAddress.city = cityField.getText().toString();

            EditText stateField = (EditText) rootView.findViewById(getStateFieldId());
            editingAddress.state = stateField.getText().toString();

            EditText zipField = (EditText) rootView.findViewById(getZipFieldId());
            editingAddress.postalCode = zipField.getText().toString();
        }
    }
    
    /**
     * The shipping form has no phone or email fields; createOrUpdateOrder copies those from
     * billing into the shipping address.
     */
    protected class ShippingAddressController extends AddressController {

        protected ShippingAddressController() {
        	super();
        }
        
        public void onCreate() {
        	rootView = findViewById(R.id.ShippingAddressView);
            attachNextButton(R.id.ShippingAddressNextButton);
            attachBackButton(R.id.ShippingAddressBackButton);
        }

        public void onActivate() {
        	editingAddress = model.shippingAddress;
        	initializeFields();
        }
        
        /**
         * After a valid save, billing is pre-filled if it is still empty, then the billing form is
         * shown.
         */
        public void onNextTapped() {
        	if (validateFields()) {
        		saveFields();
        		model.copyShippingToBillingIfEmpty();
        		showNextView(R.id.BillingAddressView);
        	}
        }

        public void onBackTapped() {
        	saveFields();
        	showPreviousView(R.id.ChoosePicsView);
        }
        
		@Override
		protected int getFirstNameFieldId() {
			return R.id.ShippingAddressFirstNameEditText;
		}

		@Override
		protected int getLastNameFieldId() {
			return R.id.ShippingAddressLastNameEditText;
		}

        protected int getPhoneFieldId() {
        	return -1;
        }

        protected int getEmailFieldId() {
        	return -1;
        }

		@Override
		protected int getLine1FieldId() {
			return R.id.ShippingAddressLine1EditText;
		}

		@Override
		protected int getLine2FieldId() {
			return R.id.ShippingAddressLine2EditText;
		}

		@Override
		protected int getCityFieldId() {
			return R.id.ShippingAddressCityEditText;
		}

		@Override
		protected int getStateFieldId() {
			return R.id.ShippingAddressStateEditText;
		}

		@Override
		protected int getZipFieldId() {
			return R.id.ShippingAddressZipEditText;
		}
    }
    
    protected class BillingAddressController extends AddressController {

        protected BillingAddressController() {
        	super();
        }
        
        public void onCreate() {
        	rootView = findViewById(R.id.BillingAddressView);
            attachNextButton(R.id.BillingAddressNextButton);
            attachBackButton(R.id.BillingAddressBackButton);
        }

        public void onActivate() {
        	editingAddress = model.billingAddress;
        	initializeFields();
        }
        
        /**
         * Runs a chain in which each step proceeds only if the one before succeeds: validate and
         * save, make sure the catalog is loaded, create or update the order, then drop the
         * previously fetched order so the review screen fetches the new one.
         */
        public void onNextTapped() {
        	if (validateFields()) {
        		saveFields();
        		loadCatalog(new Runnable() {
					@Override
					public void run() {
		        		createOrUpdateOrder(new Runnable() {
							@Override
							public void run() {
								order = null;
			                	showNextView(R.id.ReviewOrderView);
							}
		        		});
					}
        		});
        	}
        }

        public void onBackTapped() {
        	saveFields();
        	showPreviousView(R.id.ShippingAddressView);
        }
        
		@Override
		protected int getFirstNameFieldId() {
			return R.id.BillingAddressFirstNameEditText;
		}

		@Override
		protected int getLastNameFieldId() {
			return R.id.BillingAddressLastNameEditText;
		}

        protected int getPhoneFieldId() {
        	return R.id.BillingAddressPhoneEditText;
        }

        protected int getEmailFieldId() {
        	return R.id.BillingAddressEmailEditText;
        }

		@Override
		protected int getLine1FieldId() {
			return R.id.BillingAddressLine1EditText;
		}

		@Override
		protected int getLine2FieldId() {
			return R.id.BillingAddressLine2EditText;
		}

		@Override
		protected int getCityFieldId() {
			return R.id.BillingAddressCityEditText;
		}

		@Override
		protected int getStateFieldId() {
			return R.id.BillingAddressStateEditText;
		}

		@Override
		protected int getZipFieldId() {
			return R.id.BillingAddressZipEditText;
		}
    }
    
    /**
     * Collects card details and sends them with checkoutOrder; back is blocked while a checkout is
     * pending.
     */
    protected class CheckoutOrderController extends Controller {

        protected CheckoutOrderController() {
        	super();
        }
        
        public void onCreate() {
            attachNextButton(R.id.CheckoutOrderBuyButton);
            attachBackButton(R.id.CheckoutOrderBackButton);
        }

        private String getCardNumber() {
            EditText cardNumberField = (EditText) findViewById(R.id.CheckoutCardNumberEditText);
            return cardNumberField.getText().toString();
        }
        
        /**
         * A one-character month gets a leading zero, so month "3" with a four-character year gives
         * "03" followed by the year.
         */
        private String getExpDate() {
            EditText expMonthField = (EditText) findViewById(R.id.CheckoutExpMonthEditText);
            String mm = expMonthField.getText().toString();
            if (mm.length() == 1) {
            	mm = "0" + mm;
            }
            
            EditText expYearField = (EditText) findViewById(R.id.CheckoutExpYearEditText);
            String yyyy = expYearField.getText().toString();
            
            return mm + yyyy;
        }
        
        private String getSecurityCode() {
            EditText securityCodeField = (EditText) findViewById(R.id.CheckoutSecurityCodeEditText);
            return securityCodeField.getText().toString();
        }
        
        /**
         * Only lengths are checked: the year must be exactly four characters, and the other fields
         * just must be non-empty.
         */
        protected boolean validateFields() {
            boolean isValid = true;
        	
            EditText cardNumberField = (EditText) findViewById(R.id.CheckoutCardNumberEditText);
            String value = cardNumberField.getText().toString();
            if (value.length() == 0) {
            	cardNumberField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }
            
            EditText expMonthField = (EditText) findViewById(R.id.CheckoutExpMonthEditText);
            value = expMonthField.getText().toString();
            if (value.length() == 0) {
            	expMonthField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }

            EditText expYearField = (EditText) findViewById(R.id.CheckoutExpYearEditText);
            value = expYearField.getText().toString();
            if (value.length() != 4) {
            	expYearField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }

            EditText securityCodeField = (EditText) findViewById(R.id.CheckoutSecurityCodeEditText);
            value = securityCodeField.getText().toString();
            if (value.length() == 0) {
            	securityCodeField.setError(getString(R.string.orderprints_required_field));
            	isValid = false;
            }
            
            return isValid;
        }

        public void onNextTapped() {
        	if (validateFields()) {
	        	Order.Payment payment = new Order.Payment();
	        	payment.cardNumber = getCardNumber();
	        	payment.expDate = getExpDate();
	        	payment.securityCode = getSecurityCode();
	        	// The amount charged is the total from the last create or update.
	        	payment.totalPrice = orderResult.total;
                
	        	checkoutOrder(payment, new Runnable() {
					@Override
					public void run() {
			        	showNextView(R.id.ReceiptOrderView);
					}
	        	});
        	}
        }

        public void onBackTapped() {
        	if (!checkingOut) {
        		showPreviousView(R.id.ReviewOrderView);
        	}
        }
    }
    
    /**
     * Shows the order ID from the last result; both its button and the back key finish the
     * activity.
     */
    protected class ReceiptOrderController extends Controller {

        protected ReceiptOrderController() {
        	super();
        }
        
        public void onCreate() {
            attachNextButton(R.id.ReceiptOrderOKButton);
        }

        public void onActivate() {
        	initializeFields();
        }
        
        public void onNextTapped() {
        	finish();
        }

        public void onBackTapped() {
        	finish();
        }
        
        protected void initializeFields() {
        	TextView orderIdView = (TextView) findViewById(R.id.ReceiptOrderIDTextView);
        	orderIdView.setText(orderResult.orderID);
        }
    }
}
