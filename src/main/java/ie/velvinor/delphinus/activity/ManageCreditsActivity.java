/*
 * Shows the signed-in user's remaining trip credit total and a list of credit bundles that can be
 * bought through in-app billing. On create it binds views and strings, then starts IabHelper
 * setup; when setup succeeds, a background task loads the inventory. One row is built per SKU that
 * has details, and any SKUs the user already owns are verified and consumed. Tapping a row either
 * consumes an owned purchase or gets a server-made payload and launches the purchase flow, whose
 * result comes back through onActivityResult, payload verification, consumption and a server task
 * that returns the new credit. The shared user field holds the credit that each server-confirmed
 * consumption replaces and redisplays, and mHelper must finish setup before any purchase or
 * consume call.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.CreditItem;
import ie.velvinor.delphinus.domain.InventoryResponse;
import ie.velvinor.delphinus.domain.PlayStorePurchaseItem;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.task.ConsumeMultiPurchaseItemTask;
import ie.velvinor.delphinus.task.ConsumePurchaseItemTask;
import ie.velvinor.delphinus.task.GenerateDeveloperPayloadTask;
import ie.velvinor.delphinus.task.GetAvailableSkusTask;
import ie.velvinor.delphinus.task.VerifyDeveloperPayloadTask;
import ie.velvinor.delphinus.task.VerifyMultiDeveloperPayloadTask;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.EncodedKeyBuilder;
import ie.velvinor.delphinus.util.billing.IabHelper;
import ie.velvinor.delphinus.util.billing.IabResult;
import ie.velvinor.delphinus.util.billing.Inventory;
import ie.velvinor.delphinus.util.billing.Purchase;
import ie.velvinor.delphinus.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * Activity class that displays billing information and most importantly
 * - remaining number of available trips
 * - upgrade options in the form of IapProducts purchase
 */
public class ManageCreditsActivity extends DelphinusRoboSherlockActivity implements Assistable {

	/**
	 * Key under which the assistant decides whether help is needed, shows it, checks whether it is
	 * showing and removes it for this screen.
	 */
	private static final String HELP_SCREEN_NAME = "manageTripCredits";
	
    // Debug tag, for logging
    static final String TAG = "ManageCreditsActivity";

    // The helper object
    private IabHelper mHelper;
    private RelativeLayout rootLayout;
    
    // Activity class fields
    private TextView remainingCreditsValue;
    private TextView viewStatementInfoLinkTextView;
    private TextView nothingAvailableLabel;
    private LinearLayout productItemTableLayout;
    private ScrollView manageScrollView;

    private String viewJalmeRiaLink;
    private String tripQuantityLabel;
    private String bonusTripsLabel;
    private String statementLink;

    private User user;
    private AppAssistant assistant;
    private View helpBackground;
    
    /**
     * Refers to the views of the first product row that has SKU details; it stays null until such
     * a row is built and is reset on each repopulation, so displayHelp does nothing before rows
     * exist.
     */
    private HelpViewHolder helpViewHolder;

    private class HelpViewHolder {
    	TextView firstPurchaseQuantityTextView;
		ImageView firstCreditsArrowImageView;
		LinearLayout firstProductPriceLayout;
    }
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 900012;

    @Override
	public boolean ignoreNullUser() {
		return false;
	}

    @Override
	protected boolean doOnBackPressed() {
		return false;
	}

    /**
     * The purchase flow is launched with RC_REQUEST, so its outcome arrives here; the helper must
     * get it first or mPurchaseFinishedListener is never called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // Called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the purchase flow returns; a failure with the cancellation code matches
        // neither branch and ends with no dialog.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Failures other than a user cancellation (-1005) are reported
            if (result.isFailure() && result.getResponse() != -1005) {
                showAlertDialog(R.string.processingPurchaseRequestServiceFailedMessage, R.string.processingPurchaseRequestServiceFailedTitle, false, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
                return;
            }
            else if (result.isSuccess()) {
                // The payload carried by the purchase is checked by the server against this user
                // and SKU before anything is consumed, so credit is granted only for a payload the
                // server accepts.
                verifyDeveloperPayload(purchase, new PostActionCommand() {
					
					@Override
					public void onError(String errorMessage) {
						// Verification errors only dismiss the dialog, which leaves the screen
						// open; the purchase is not consumed, and a later inventory query finds it
						// again as owned.
						showAlertDialog(R.string.processingPurchaseRequestServiceFailedMessage, R.string.processingPurchaseRequestServiceFailedTitle, false, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						return;
					}
					
					@Override
					public void onError(HttpStatus statusCode, String errorMessage) {
						showAlertDialog(R.string.processingPurchaseRequestServiceFailedMessage, R.string.processingPurchaseRequestServiceFailedTitle, false, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						return;
					}
					
					@Override
					public void executeAction(Object result) {
						Log.d(TAG, "Developer payload verified.");
		                // Consumption reports to mConsumeFinishedListener, which sends the
		                // purchase to the server to be turned into credit.
		                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				});
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Turns one consumed purchase into a PlayStorePurchaseItem and sends it to the server,
        // whose reply is the user's new Credit.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
            	Log.d(TAG, "Consumption successful. Provisioning credits to account.");
            	PlayStorePurchaseItem item = new PlayStorePurchaseItem();
            	// The payload made by the server before the purchase serves as the item id, which
            	// ties the credit request to that earlier payload.
            	item.set_id(purchase.getDeveloperPayload());
            	item.setUserId(user.getUserId());
            	item.setSku(purchase.getSku());
            	item.setOrderId(purchase.getOrderId());
            	item.setPurchaseTime(purchase.getPurchaseTime());
            	item.setPurchaseToken(purchase.getToken());

            	ConsumePurchaseItemTask consumePurchaseItemTask = new ConsumePurchaseItemTask(ManageCreditsActivity.this, item, new PostActionCommand<Credit>() {

					@Override
					public void onError(String errorMessage) {
						// Server errors here use closeDialogAndFinishOnClick, so OK also closes
						// the screen; a billing-side consume failure below only dismisses the
						// dialog.
						showAlertDialog(R.string.consumePurchaseErrorMessage, R.string.consumePurchaseErrorTitle, false, closeDialogAndFinishOnClick);
					}

					@Override
					public void onError(HttpStatus statusCode, String errorMessage) {
						showAlertDialog(R.string.consumePurchaseErrorMessage, R.string.consumePurchaseErrorTitle, false, closeDialogAndFinishOnClick);
					}

					@Override
					public void executeAction(Credit credit) {
						// The server's Credit replaces the one on the shared user object, and the
						// total is recomputed from it at once.
						user.setCredit(credit);
		            	setRemainingCreditsValue();
					}
				});
            	consumePurchaseItemTask.execute();
            }
            else {
                showAlertDialog(R.string.consumePurchaseErrorMessage, R.string.consumePurchaseErrorTitle, false, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Called after a batch consume; purchases and results are parallel lists paired by index, so
     * purchases must hold at least as many entries as results.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
  	
  	@Override
  	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
  	    List<PlayStorePurchaseItem> consumedPurchases = new ArrayList<PlayStorePurchaseItem>();
  	    for (int i = 0; i < results.size(); ++i) {
  		IabResult result = results.get(i);
  		Purchase purchase = purchases.get(i);
  		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

  		// Failed consumptions are dropped from the batch; for example, with three purchases where
  		// the second fails, only two items go to the server.
  		if (result.isSuccess()) {
  		    PlayStorePurchaseItem item = new PlayStorePurchaseItem();
  		    item.set_id(purchase.getDeveloperPayload());
  		    item.setUserId(user.getUserId());
  		    item.setSku(purchase.getSku());
  		    item.setOrderId(purchase.getOrderId());
  		    item.setPurchaseTime(purchase.getPurchaseTime());
  		    item.setPurchaseToken(purchase.getToken());

  		    consumedPurchases.add(item);
  		}
  	    }
  	    // All successful items go to the server in one request, which returns a single updated
  	    // Credit; if none succeeded, the dialog below only dismisses.
  	    if(!consumedPurchases.isEmpty()) {
  		ConsumeMultiPurchaseItemTask consumePreviouslyPurchasedItemTask = 
  		    new ConsumeMultiPurchaseItemTask(ManageCreditsActivity.this, consumedPurchases, 
  			    new PostActionCommand<Credit>() {

  				@Override
  				public void onError(String errorMessage) {
  				    showAlertDialog(R.string.consumePurchaseErrorMessage, 
  					    R.string.consumePurchaseErrorTitle, false, 
  					    closeDialogAndFinishOnClick);
  				}

  				@Override
  				public void onError(HttpStatus statusCode,
  					String errorMessage) {
  				    showAlertDialog(R.string.consumePurchaseErrorMessage, 
  					    R.string.consumePurchaseErrorTitle, false, 
  					    closeDialogAndFinishOnClick);
  				}

  				@Override
  				public void executeAction(Credit credit) {
  				    user.setCredit(credit);
  				    setRemainingCreditsValue();
  				}
  			    });
  		consumePreviouslyPurchasedItemTask.execute();
  	    }
  	    else {
  		showAlertDialog(R.string.consumePurchaseErrorMessage, R.string.consumePurchaseErrorTitle, false, new DialogInterface.OnClickListener() {
  				
  				@Override
  				public void onClick(DialogInterface dialog, int which) {
  				    dialog.dismiss();
  				}
  			    });
  	    }

  	    Log.d(TAG, "End multi consumption flow.");
  	}
      };

    /**
     * Used where the screen cannot go on: billing setup failure, an inventory failure, or a server
     * error while turning consumed purchases into credit.
     */
    private DialogInterface.OnClickListener closeDialogAndFinishOnClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	};
    
    @Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
    	return true;
    }

    @Override
    public void onDestroy() {
        // The helper is disposed with the activity, and the field is cleared even when it was
        // never created.
        super.onDestroy();

        if (mHelper != null) 
        {
        	mHelper.dispose();
        	
        }
        
        mHelper = null;       
    }

    @Override
    protected void clearAppAssistant() {
        // assistant is set only in initAppAssistant, which runs once a product row has been built,
        // so before that there is nothing to remove.
        if (assistant != null) {
            assistant.removeScreen(HELP_SCREEN_NAME);
        }
    }

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}
    
    @Override
    public void displayHelp() {
        // Acts only after a first product row exists and while the help screen is hidden; it
        // prepares help against that row's views and then shows it.
        if (assistant != null && helpViewHolder != null && !assistant.isScreenShowing(HELP_SCREEN_NAME)) {
        	initHelpScreen(false, helpViewHolder.firstPurchaseQuantityTextView, helpViewHolder.firstProductPriceLayout, helpViewHolder.firstCreditsArrowImageView);
        	assistant.show(HELP_SCREEN_NAME);
        }
    }

    /**
     * Must run before initScreen, which writes to the link text view and the credit value view
     * right away.
     */
    private void initializeView() {
        remainingCreditsValue = (TextView)findViewById(R.id.remainCreditsValue);
        viewStatementInfoLinkTextView = (TextView)findViewById(R.id.viewStatementInfoLink);
        productItemTableLayout = (LinearLayout)findViewById(R.id.productItemTableLayout);
        nothingAvailableLabel = (TextView)findViewById(R.id.nothingAvailableLabel);
        helpBackground = findViewById(R.id.helpBackground);
        rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
        manageScrollView = (ScrollView) findViewById(R.id.manageCreditsScrollView);
    }

    /**
     * tripQuantityLabel and bonusTripsLabel are format strings that populateProductItemList fills
     * with parts of each SKU.
     */
    private void initializeResources() {
        viewJalmeRiaLink = getResources().getString(R.string.visitJalmeRiaLink);
        tripQuantityLabel = getResources().getString(R.string.tripQuantityLabel);
        bonusTripsLabel = getResources().getString(R.string.bonusTripsLabel);
        statementLink = getResources().getString(R.string.statementLink);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.manage_credits);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        // Order matters: views and strings must be bound before initScreen uses them.
        initializeView();
        initializeResources();
        initScreen();
        flurryEvent = "ManageCreditsScreen";
    }

	/**
	 * Fetches the application-wide assistant and prepares help only while the assistant reports
	 * that this screen still needs it.
	 */
	private void initAppAssistant(final TextView purchaseQuantityTextView, final LinearLayout productPriceLayout, final ImageView creditsArrowImageView) {
		assistant = ((DelphinusApplication)getApplication()).getAssistant();
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_NAME)) {
        	initHelpScreen(true, purchaseQuantityTextView, productPriceLayout, creditsArrowImageView);
        }
	}

	private void initHelpScreen(boolean addGlobalLayoutListener, final TextView purchaseQuantityTextView, final LinearLayout productPriceLayout, final ImageView creditsArrowImageView) {
	}
    
    /**
     * Initialise the ManageCredits screen.
     */
    private void initScreen() {

        // Besides the anchor, the text view is made clickable so that taps reach the link movement
        // method.
        viewStatementInfoLinkTextView.setClickable(true);
        // The link text is the visitJalmeRiaLink string, and statementLink is the target.
        // LinkMovementMethod below is what makes the anchor respond to taps.
        viewStatementInfoLinkTextView.setText(Html.fromHtml("<a href=\""+ statementLink +"\">" +viewJalmeRiaLink+ "</a>"));
        viewStatementInfoLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The user is read again on each call, including on restore, so the credit shown follows
        // the application's current signed-in user.
        DelphinusApplication app = (DelphinusApplication) getApplication();
        user = app.getSignedInUser();
        // Credit is shown before billing setup starts, so the total appears even when billing
        // later fails.
        setRemainingCreditsValue();

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, EncodedKeyBuilder.build());

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs once setup completes; on failure the dialog closes the screen, because nothing
            // here can work without billing.
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showAlertDialog(R.string.billingApiNotSupportedMessage, R.string.billingApiNotSupportedTitle, false, closeDialogAndFinishOnClick);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");

                // The inventory task gets the ready helper and is only started after setup
                // succeeds.
                GetAvailableSkusTask getAvailableSkusTask = new GetAvailableSkusTask(ManageCreditsActivity.this, mHelper, new PostActionCommand<InventoryResponse>() {

					@Override
					public void onError(String errorMessage) {
						showAlertDialog(R.string.unableToQueryProductInventoryMessage, R.string.unableToQueryProductInventoryTitle, false, closeDialogAndFinishOnClick);
					}
					
					@Override
					public void onError(HttpStatus statusCode, String errorMessage) {
						showAlertDialog(R.string.unableToQueryProductInventoryMessage, R.string.unableToQueryProductInventoryTitle, false, closeDialogAndFinishOnClick);
					}
					
					@Override
					public void executeAction(InventoryResponse inventoryResponse) {
						Log.d(TAG, "Query inventory finished.");
	                    // We have the details of the available items, display them to the user.

						if (inventoryResponse != null && inventoryResponse.inventory != null && inventoryResponse.skus != null) {
							
							// A response missing its parts closes the screen through the error
							// dialog below, one with no details shows the empty label, and one
							// with details gets rows.
							if (inventoryResponse.hasDetails()) {
								Inventory inventory = inventoryResponse.inventory;
								Log.d(TAG, "Query inventory was successful.");
			                    // populate the screen with the available product items
			                    populateProductItemList(inventory, inventoryResponse.skus);
			                    
			                    // Check for previously purchased items
			                    List<Purchase> purchases = null;
			                    // Gathers the SKUs that this inventory records as owned; the list
			                    // is created only on the first one, so null means nothing is
			                    // owned.
			                    for (String sku : inventoryResponse.skus) {
			                        Purchase purchase = inventory.getPurchase(sku);
			                        if (purchase != null) {
			                        	if (purchases == null) {
			                        		purchases = new ArrayList<Purchase>();
			                        	}
			                            purchases.add(purchase);
			                        }
			                    }
			                    // Owned purchases are consumed first, and help is shown only when
			                    // nothing needed consuming.
			                    if(purchases != null && !purchases.isEmpty()) {
			                        consumePreviouslyPurchasedSkus(purchases);
			                    } else {
			                    	if (assistant.needsToShowHelpFor(ManageCreditsActivity.this, HELP_SCREEN_NAME)) {
			        	            	assistant.show(HELP_SCREEN_NAME);
			        	            }
			                    }
			                    
							} else {
		                        // no product details available to offer
		                        nothingAvailableLabel.setVisibility(View.VISIBLE);
							}

						} else {
	                        showAlertDialog(R.string.unableToQueryProductInventoryMessage, R.string.unableToQueryProductInventoryTitle, false, closeDialogAndFinishOnClick);
						}

					}
				});
                getAvailableSkusTask.execute();
            }
        });
    }

    /**
     * Adds the free and purchased balances, with a missing part counting as zero; for example,
     * free 2 and purchased 5 shows "x 7", and a null credit shows "x 0".
     */
    private void setRemainingCreditsValue() {
    	// calculate the total remaining credits of the user and display it on the screen
        Credit credit = user.getCredit();

        int remainingCredit = 0;
        if (credit != null) {
            CreditItem creditItemFree = credit.getFree();
            CreditItem creditItemPurchased = credit.getPurchased();

            if (creditItemFree != null) {
                remainingCredit += creditItemFree.getBalance();
            }
            if (creditItemPurchased != null) {
                remainingCredit += creditItemPurchased.getBalance();
            }
        }
        remainingCreditsValue.setText("x " + remainingCredit);
    }

    /**
     * Populates the screen with a list of product items available.
     *
     * @param inventory
     * @param skus
     */
    private void populateProductItemList(Inventory inventory, List<String> skus) {
        // userId is read once and captured by every row's click listener.
        final String userId = user.getUserId();
        // Old rows and help references are cleared so that repopulating, for example after a
        // restore, does not stack duplicate rows.
        productItemTableLayout.removeAllViews();
        helpViewHolder = null;

        boolean isAppAssistantUpdated = false;
        for (final String sku : skus) {
            SkuDetails skuDetails = inventory.getSkuDetails(sku);
            // SKUs without details get no row, so the row count can be smaller than the SKU list.
            if (skuDetails != null) {
                LinearLayout productItemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.trip_purchase_item, null);
                TextView quantityTextView = (TextView) productItemLayout.findViewById(R.id.purchaseQuantity);
                TextView bonusQuantityTextView = (TextView) productItemLayout.findViewById(R.id.bonusTrips);
                TextView priceTextView = (TextView) productItemLayout.findViewById(R.id.productPrice);
                LinearLayout productPriceLayout = (LinearLayout) productItemLayout.findViewById(R.id.productPriceLayout);
                ImageView creditsArrowImageView = (ImageView) productItemLayout.findViewById(R.id.creditsArrow);

                // Init help view holders
                if (helpViewHolder == null) {
                	helpViewHolder = new HelpViewHolder();
                	helpViewHolder.firstPurchaseQuantityTextView = quantityTextView;
                	helpViewHolder.firstCreditsArrowImageView = creditsArrowImageView;
                	helpViewHolder.firstProductPriceLayout = productPriceLayout;
                }


                priceTextView.setText(skuDetails.getPrice());

                // The last two dot-separated parts of the SKU are its quantity and bonus; for
                // example, "a.b.10.2" shows quantity "10" with bonus "2", while "a.b.5.0" hides
                // the bonus. A SKU needs at least one dot, or the index becomes negative and
                // throws.
                String[] parsedProductIdArr = sku.split("\\.");
                int quantityIdx = parsedProductIdArr.length - 2;
                int bonusQuantityIdx = parsedProductIdArr.length - 1;
                quantityTextView.setText(String.format(tripQuantityLabel, parsedProductIdArr[quantityIdx]));
                // The comparison is on text, so only the exact string "0" hides the bonus.
                if (!parsedProductIdArr[bonusQuantityIdx].equals("0")) {
                    bonusQuantityTextView.setText(String.format(bonusTripsLabel, parsedProductIdArr[bonusQuantityIdx]));
                }
                else {
                    bonusQuantityTextView.setVisibility(View.GONE);
                }

                productItemLayout.setOnClickListener(createPurchaseItemClickListener(userId, sku, inventory));
                productItemTableLayout.addView(productItemLayout);
                
                // The assistant is set up once per pass, with the first row's views.
                if (!isAppAssistantUpdated) {
                	initAppAssistant(quantityTextView, productPriceLayout, creditsArrowImageView);
                	isAppAssistantUpdated = true;
                }
            }
        }
    }

	/**
	 * Create a click listener for a IAP product item selection.
	 * 
	 * @param userId
	 * @param sku
	 * @param inventory 
	 * @return a click listener implementation that is used in IAP  
	 */
	private View.OnClickListener createPurchaseItemClickListener(final String userId,
			final String sku, final Inventory inventory) {
		// If this inventory records a purchase of the SKU, it is consumed rather than bought
		// again; otherwise the server makes a payload, and only then does the purchase flow start.
		return new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			Purchase tripBundlePurchase = inventory.getPurchase(sku);
			if(tripBundlePurchase != null) {
			    // A single owned purchase goes through the same batch verify-and-consume path as
			    // those found at startup.
			    consumePreviouslyPurchasedSkus(Arrays.asList(tripBundlePurchase));
			}
			else {
			    Log.i(TAG, "Generating JalmeRia developer payload for " + userId + " and product " + sku);
			    GenerateDeveloperPayloadTask generateDeveloperPayloadTask = new GenerateDeveloperPayloadTask(ManageCreditsActivity.this, userId, sku, new PostActionCommand<String>() {

				@Override
				public void onError(String errorMessage) {
				    showAlertDialog(R.string.processingPurchaseRequestServiceFailedMessage, R.string.processingPurchaseRequestServiceFailedTitle, false, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    dialog.dismiss();
						}
					    });
				}

				@Override
				public void onError(HttpStatus statusCode, String errorMessage) {
				    showAlertDialog(R.string.processingPurchaseRequestServiceFailedMessage, R.string.processingPurchaseRequestServiceFailedTitle, false, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    dialog.dismiss();
						}
					    });
				}
				
				@Override
				public void executeAction(String payload) {                                    
				    // The payload is attached to the purchase so that mPurchaseFinishedListener
				    // can have it verified; the result returns through onActivityResult with
				    // RC_REQUEST.
				    mHelper.launchPurchaseFlow(ManageCreditsActivity.this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
				}
			    });
			    generateDeveloperPayloadTask.execute();
			}
		    }
		};
	}

    private void consumePreviouslyPurchasedSkus(final List<Purchase> purchases) {
	// All payloads are checked in one server task before any purchase is consumed; errors only
	// dismiss their dialog and leave the purchases unconsumed.
	Log.i(TAG, "User has previously purchased sku. Verifying developer payload.");
	verifyMultiDeveloperPayloads(purchases, new PostActionCommand<Void>() {
		
		@Override
		public void onError(String errorMessage) {
		    showAlertDialog(R.string.processingPurchaseRequestServiceFailedMessage, R.string.processingPurchaseRequestServiceFailedTitle, false, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
				}
			    });
		}
		
		@Override
		public void onError(HttpStatus statusCode, String errorMessage) {
		    showAlertDialog(R.string.processingPurchaseRequestServiceFailedMessage, R.string.processingPurchaseRequestServiceFailedTitle, false, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
				}
			    });
		}
		
		@Override
		public void executeAction(Void voidObj) {
			Log.d(TAG, "Developer payloads verified.");
		    // Batch consumption reports to mConsumeMultiFinishedListener with one result for each
		    // purchase.
		    mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
		}
	    });
    }
    
    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
    	return true;
    }
    
    void verifyDeveloperPayload(Purchase p, PostActionCommand postActionCommand) {
        // Sends the user id, SKU and payload to the server; the command gets the outcome, and its
        // success path starts consumption.
        new VerifyDeveloperPayloadTask(this, user.getUserId(), p.getSku(), p.getDeveloperPayload(), postActionCommand).execute();
    }

    void verifyMultiDeveloperPayloads(List<Purchase> p, PostActionCommand postActionCommand) {
        // Sends the user id and the whole purchase list in one request, so one result covers the
        // whole batch.
        new VerifyMultiDeveloperPayloadTask(this, user.getUserId(), p, postActionCommand).execute();
    }

	private void showAlertDialog(int messageId, int titleId, boolean isCancelable, DialogInterface.OnClickListener onOkClickListener) {
		// Each call here passes false for cancelable, so the back key does not close these dialogs
		// and only the OK listener decides what happens next.
		Dialog alertDialog = new AlertDialog.Builder(ManageCreditsActivity.this)
			.setMessage(messageId)
			.setTitle(titleId)
			.setPositiveButton(R.string.OK, onOkClickListener)
			.setCancelable(isCancelable)
			.create();
		alertDialog.show();
	}

	/**
	 * A restore reruns initScreen, which reloads the user, builds a new helper and queries the
	 * inventory again.
	 */
	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		// Renew the whole screen to show latest credit items
		initScreen();
	}
}
