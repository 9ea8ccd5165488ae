/*
 * Receives callbacks from the Amazon in-app purchasing SDK and turns them into subscription state
 * on the app's purchasing object and into calls on the activity's mobile-pay client. When the SDK
 * becomes available it asks for the user ID, and the user ID response stores the current user.
 * That stored user names the SharedPreferences file and is checked against each purchase-updates
 * response. Purchase and purchase-updates responses are handled in AsyncTasks: doInBackground
 * fills in product code, SKU, date and receipt token, and onPostExecute reports success, progress
 * or failure. A static flag, fromBackground, is shared by all instances and passed along with
 * every result.
 */
package com.lanretro.rcs.pdfviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.lanretro.CommonObjects.LogHandler;

import java.util.Date;
import java.util.LinkedList;

public class RCSPurchasingObserve extends BasePurchasingObserver {

    /**
     * Static, so one value serves every observer. The constructor resets it to false, so
     * setFromBackground only takes effect if it is called after construction. Each onPostExecute
     * reads it when its task finishes, not when the request was sent.
     */
    private static boolean fromBackground=false;

    public static boolean isFromBackground() {
        return fromBackground;
    }

    public static void setFromBackground(boolean fromBackground) {
        RCSPurchasingObserve.fromBackground = fromBackground;
    }


    public RCSPurchasingObserve(Context context) {
        super(context);
        fromBackground = false;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        LogHandler.log("onSdkAvailable recieved: Response -" + isSandboxMode,32);
        // The user ID has to come first, because the purchase-updates task compares the response's
        // user with the stored current user, and the preferences file is named after that user.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        LogHandler.log("onGetUserIdResponse recieved: Response -" + response,32);
        LogHandler.log("RequestId:" + response.getRequestId(),32);
        LogHandler.log("IdRequestStatus:" + response.getUserIdRequestStatus(),32);
        // The task stores the user ID on the purchasing object only when the status is SUCCESSFUL.
        new GetUserIdAsyncTask().execute(response);
    }


    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        LogHandler.log("onPurchaseUpdatesRecived recieved: Response -" + response,32);
        LogHandler.log("PurchaseUpdatesRequestStatus:" + response.getPurchaseUpdatesRequestStatus(),32);
        LogHandler.log("RequestID:" + response.getRequestId(),32);
        // The background task may start the next page request itself, so one call here can lead to
        // several more callbacks.
        new PurchaseUpdatesAsyncTask().execute(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {

        LogHandler.log("onPurchaseResponse recieved",32);

        LogHandler.log("PurchaseRequestStatus:" + response.getPurchaseRequestStatus(),32);

        // INVALID_SKU, FAILED and ALREADY_ENTITLED are handled here on the callback thread and
        // never reach PurchaseAsyncTask. When the activity is null or finishing, these cases
        // return without any call to the mobile-pay client.
        if( response.getPurchaseRequestStatus()== PurchaseResponse.PurchaseRequestStatus.INVALID_SKU)
        {
            // se invalid sku avvisare l'utente che ha sbagliato a utilizzare l'app store
            if (RCSOptions.getActivity() == null || RCSOptions.getActivity().isFinishing()) {
                return;
            }
            RCSOptions.getActivity().amazonNoBuy("SKU non valido",true);
        }else if (response.getPurchaseRequestStatus()==PurchaseResponse.PurchaseRequestStatus.FAILED||response.getPurchaseRequestStatus()==PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)
        {
            if (RCSOptions.getActivity() == null|| RCSOptions.getActivity().isFinishing()) {
                return;
            }
            RCSOptions.getActivity().amazonNoBuy(null,false);
            return;
        }else
            new PurchaseAsyncTask().execute(response);
    }



    /**
     * Offsets are kept per user because the file name is the current user ID taken from the
     * purchasing object.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        SharedPreferences preferences = RCSMainActivity.getActivity().getSharedPreferences(RCSMainActivity.getActivity().getPurchasing().getCurrentUser()
                , Context.MODE_PRIVATE);

        return preferences;
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * The three result codes map one-to-one onto the mobile-pay client calls in onPostExecute.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Integer> {

        private static final int UPDATE_FAIL = 0;
        private static final int UPDATE_FINISH = 1;
        private static final int UPDATE_IN_PROGRESS = 2;

        @Override
        protected Integer doInBackground(PurchaseUpdatesResponse... params) {

            PurchaseUpdatesResponse response = params[0];
            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            RCSPurchasing purchasing = RCSMainActivity.getActivity().getPurchasing();
            String currentUser = purchasing.getCurrentUser();

            // A response for a user other than the stored one returns UPDATE_FAIL without touching
            // the purchasing state or the saved offset.
            if (!(response.getUserId().equals(currentUser))) {
                return UPDATE_FAIL;
            } else {

                 switch (response.getPurchaseUpdatesRequestStatus())
                   {
                      case SUCCESSFUL:

                          // Keeps only the subscription receipts with the latest start date, and
                          // receipts that tie on that date are kept together. Example: start days
                          // 10, 20 and 20 leave maxPeriod at day 20 with two receipts in
                          // currentReceipts. A day-15 receipt seen after them is dropped.
                          SubscriptionPeriod maxPeriod= null;
                          LinkedList<Receipt> currentReceipts=new LinkedList<>();
                          for(Receipt receipt :response.getReceipts())
                          {
                              // Receipts of any other item type match no case and are ignored.
                              switch ( receipt.getItemType())
                              {
                                  case SUBSCRIPTION:
                                       SubscriptionPeriod currentPeriod=receipt.getSubscriptionPeriod();
                                       Date currentDate=currentPeriod.getStartDate();
                                       if(maxPeriod==null||currentDate.after(maxPeriod.getStartDate()))
                                       {
                                           maxPeriod=currentPeriod;
                                           currentReceipts.clear();
                                           currentReceipts.add(receipt);
                                       }
                                       else
                                       if (currentDate.equals(maxPeriod.getStartDate()))
                                            currentReceipts.add(receipt);
                                       break;
                              }
                          }

                          // The fields are cleared first, so if no receipt in the latest group
                          // qualifies, the purchasing object ends up with all four fields null.
                          purchasing.setPcode(null);
                          purchasing.setProductID(null);
                          purchasing.setPurchaseDate(null);
                          purchasing.setReceiptId(null);
                          if(maxPeriod!=null)
                              for (Receipt receipt : currentReceipts)
                              {
                                  // A null end date is taken as a subscription still running. If
                                  // several receipts qualify, the last one iterated overwrites the
                                  // others. The purchase date is the current time, not the
                                  // receipt's start date.
                                  if (receipt.getSubscriptionPeriod().getEndDate()==null) {
                                      purchasing.setPcode(receipt.getItemType().name());
                                      purchasing.setProductID(receipt.getSku());
                                      purchasing.setPurchaseDate(new Date());
                                      purchasing.setReceiptId(receipt.getPurchaseToken());
                                  }
                              }

                        // The offset is saved under "offset" so a later request can resume from
                        // it. commit writes synchronously, which is acceptable here because this
                        // runs off the UI thread.
                        Offset newOffset = response.getOffset();
                        editor.putString("offset", newOffset.toString());
                        editor.commit();

                        // Each page runs its own task and clears the fields again, so only the
                        // last page's receipts decide the final state. The intermediate pages
                        // report extendSubscription with false.
                        if (response.isMore()) {
                           PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                           return UPDATE_IN_PROGRESS;
                         } else {
                           return UPDATE_FINISH;
                         }
                      // FAILED, and any status not listed, falls through to UPDATE_FAIL.
                      case FAILED:
                        break;
                   }
            }

            return UPDATE_FAIL;
        }

        @Override
        protected void onPostExecute(Integer status) {

            // Runs on the UI thread after doInBackground. The first argument to extendSubscription
            // is true only when no more pages follow.
            switch (status) {
                case UPDATE_FAIL:
                    RCSMainActivity.getActivity().getMobilePayClient().subscriptionFail(fromBackground);
                    break;
                case UPDATE_FINISH:
                    RCSMainActivity.getActivity().getMobilePayClient().extendSubscription(true,fromBackground);
                    break;
                case UPDATE_IN_PROGRESS:
                    RCSMainActivity.getActivity().getMobilePayClient().extendSubscription(false,fromBackground);
                    break;
            }
        }
    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            PurchaseResponse response = params[0];
            RCSPurchasing purchasing = RCSMainActivity.getActivity().getPurchasing();

            // Only SUCCESSFUL returns true. A successful non-subscription receipt also returns
            // true but leaves the purchasing fields unchanged.
            switch (response.getPurchaseRequestStatus())
              {
                case SUCCESSFUL:
                    Receipt receipt = response.getReceipt();
                    switch( receipt.getItemType())
                    {
                        case SUBSCRIPTION:
                            purchasing.setPcode(receipt.getItemType().name());
                            purchasing.setProductID(receipt.getSku());
                            purchasing.setPurchaseDate(new Date());
                            purchasing.setReceiptId(receipt.getPurchaseToken());
                            // The purchase date is the current time, matching what the
                            // purchase-updates path records.
                            return true;
                        default:
                            break;
                    }
                  return true;
                // The three failure statuses are normally filtered out in onPurchaseResponse
                // already. If they arrive here, they produce false and so subscriptionFail.
                case FAILED:
                    break;
                case INVALID_SKU:
                    break;
                case ALREADY_ENTITLED:
                    break;
              }
            return false;
          }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);

            // Unlike onPurchaseResponse, this path calls the mobile-pay client without checking
            // whether the activity is finishing.
            if (isSuccessful){

                RCSMainActivity.getActivity().getMobilePayClient().extendSubscription(true,fromBackground);
            }
            else
                RCSMainActivity.getActivity().getMobilePayClient().subscriptionFail(fromBackground);

        }
    }


    /**
     * onPostExecute adds nothing to the base call. A failed lookup therefore leaves only a log
     * line, and the previously stored current user stays in place.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            GetUserIdResponse response = params[0];
            Boolean bSuccess = true;
            // Any status other than SUCCESSFUL counts as failure and leaves the stored user
            // untouched.
            if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String currentUserId = response.getUserId();
                RCSMainActivity.getActivity().getPurchasing().setCurrentUser(currentUserId);
            } else {
                LogHandler.log("onGetUserIdResponse: Unable to get user ID.",32);
                bSuccess = false;
            }
            return bSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);
        }
    }


}
