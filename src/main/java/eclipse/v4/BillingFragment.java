/*
 * Lists in-app products with a buy button, driven by a BillingProcessor that onCreateView creates
 * from LICENSE_KEY and MERCHANT_ID, so both must be set before the view is created. The
 * processor's handler drives the rest. Once billing initializes, readyToPurchase is set, owned
 * purchases are loaded and the list is rebuilt, and each completed purchase rebuilds it again.
 * refresh fills the shared Products list from PRODUCTS and installs a ProductAdapter whose rows
 * and click listeners read that list by position. onDestroy releases the processor.
 */
package eclipse.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import eclipse.R;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BillingFragment extends Fragment {
	ViewGroup layout;
	public String[] PRODUCTS = {""};
	public String LICENSE_KEY = "";
	public String MERCHANT_ID = "YOUR_MERCHANT_ID";
	/**
	 * Null until onCreateView runs; refresh and onActivityResult use it directly, so they need the
	 * view to have been created first.
	 */
	private BillingProcessor bp = null;
	/**
	 * Set only in onBillingInitialized; until then, clicking a purchase button does nothing.
	 */
	private boolean readyToPurchase = false;
	ArrayList Products;
	ListView listView;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		layout = (ViewGroup) inflater.inflate(R.layout.fragment_billing, container, false);
		listView = (ListView)layout.findViewById(R.id.listView);
		// When the billing service is unavailable the user sees a toast, but the processor is
		// still created.
		if (!BillingProcessor.isIabServiceAvailable(getActivity())) {
			showToast(getString(R.string.billing_version));
		}
		bp = new BillingProcessor(getActivity(), LICENSE_KEY, MERCHANT_ID, new BillingProcessor.IBillingHandler() {
		    @Override
		    public void onProductPurchased(String productId, TransactionDetails details) {
		        Util.log("onProductPurchased: " + productId);
		        refresh();
		    }
		    @Override
		    public void onBillingError(int errorCode, Throwable error) {
		    	Util.log("onBillingError: " + Integer.toString(errorCode));
		    }
		    @Override
		    public void onBillingInitialized() {
		    	Util.log("onBillingInitialized");
		    	readyToPurchase = true;
		    	Util.log("loadOwnedPurchasesFromGoogle");
		        // Owned purchases are loaded before the refresh so that isPurchased and
		        // isSubscribed can report them while the rows are built.
		        bp.loadOwnedPurchasesFromGoogle();
		    	refresh();
		    }
		    @Override
		    public void onPurchaseHistoryRestored() {
		        Util.log("onPurchaseHistoryRestored");
		        for(String sku : bp.listOwnedProducts())
		        	Util.log("Owned Managed Product: " + sku);
		        for(String sku : bp.listOwnedSubscriptions())
		            Util.log("Owned Subscription: " + sku);
		    }
		});
		return layout;
	}

	/**
	 * Returns null until onCreateView has run.
	 */
	public BillingProcessor getBillingProcessor() {
		return bp;
	}
	
	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	void refresh() {
		Util.log("refresh()");
		Products = new ArrayList();
		for(String productId: PRODUCTS) {
			Hashtable product = new Hashtable();
			SkuDetails sku = bp.getPurchaseListingDetails(productId);
			// A product with no listing details is logged and gets no row, so row positions can
			// differ from PRODUCTS positions. Example: for PRODUCTS {"a","b","c"} with "b"
			// missing, row 0 is "a" and row 1 is "c".
			if (sku==null) {
				Util.log("\"" + productId + "\" not ready!");
			}
			else {
				String title = Util.left(sku.title, "(").trim();
				product.put("productId", sku.productId);
				product.put("title", title);
				product.put("description", sku.description);
				product.put("isSubscription", String.valueOf(sku.isSubscription));
				product.put("currency", sku.currency);
				product.put("priceValue", String.valueOf(sku.priceValue));
				product.put("priceText", sku.priceText);
				if (bp.isPurchased(sku.productId)) {
					product.put("priceText", getString(R.string.billing_purchased));
				}
				// Runs after the purchased check, so when both hold, the subscribed label is the
				// one shown.
				if(bp.isSubscribed(sku.productId)) {
					product.put("priceText", getString(R.string.billing_subscribed));
				}
				Products.add(product);
			}
		}
		ProductAdapter adapter = new ProductAdapter(getActivity(), Products, R.layout.listview_item_billing, 
				new String[]{"title", "priceText"},
				new int[]{R.id.title, R.id.priceText} );
		// Each refresh installs a new adapter over the new Products list, so getView and the click
		// listeners never read a list replaced under them.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		Hashtable product = (Hashtable)Products.get(position);
	    		showToast((String)product.get("description"));
	    	}
	    });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("BillingFragment.onActivityResult()");
    	// Results that bp does not handle go to the default handling.
    	if (!bp.handleActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    }
    
	@Override
	public void onDestroy() {
		// The null check covers a fragment destroyed before onCreateView ever created the
		// processor.
		if (bp != null) bp.release();
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			refresh();
		}
	}
	
	public class ProductAdapter extends SimpleAdapter {
		private List<? extends Map<String, ?>> mData;
	
		public ProductAdapter(Context context,
				List<? extends Map<String, String>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
	        mData = data;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
	        Hashtable product = (Hashtable)Products.get(position);
	        String priceText = (String)product.get("priceText");
	        String isSubscription = (String)product.get("isSubscription");
	        Button btnPurchase = (Button)view.findViewById(R.id.btnPurchase);
	        if (isSubscription.equals("true")) {
	        	btnPurchase.setText(R.string.billing_subscribe);
	        }
	        else {
	        	btnPurchase.setText(R.string.billing_purchase);
	        }
	        // Owned rows hide the button but keep its space. The else branch restores it when a
	        // recycled row shows a product not yet owned.
	        if (priceText.equals(getString(R.string.billing_purchased)) || 
	        		priceText.equals(getString(R.string.billing_subscribed))) {
	        	btnPurchase.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	btnPurchase.setVisibility(View.VISIBLE);
	        }
	        btnPurchase.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// A click before billing has initialized does nothing and shows no message.
	            	if (readyToPurchase) {
	            		Hashtable product = (Hashtable)Products.get(position);
		            	String productId = (String)product.get("productId");
		            	bp.purchase(getActivity(), productId);
	            	}
	            }
	        });
			return view;
	    }
	}

}
