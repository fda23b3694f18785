/*
 * Lists in-app products with their prices and a purchase button. It uses a BillingProcessor handed
 * in through the constructor or setBillingProcessor instead of creating one. refresh rebuilds the
 * shared Products list, one Hashtable per ID in PRODUCTS, and installs a new ProductAdapter over
 * it; the adapter and the click listeners read that same list by position. refresh runs when the
 * view is created, 500 ms after attach, after each resume and whenever the fragment is shown
 * again. It does nothing while bp is null or Util.isReadyToPurchase reports false.
 */
package eclipse.v4;

import android.annotation.SuppressLint;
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

import eclipse.R;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The annotation permits the constructor with arguments. A fragment that the system recreates goes
 * through the no-argument constructor, so bp then stays null until setBillingProcessor is called.
 */
@SuppressLint("ValidFragment")
public class Billing2Fragment extends Fragment {
	ViewGroup layout;
	/**
	 * Product IDs looked up by refresh, in this order; an ID without listing details gets no row.
	 */
	public String[] PRODUCTS = {""};
	public String LICENSE_KEY = "";
	public String MERCHANT_ID = "YOUR_MERCHANT_ID";
	public BillingProcessor bp = null;
	ArrayList Products;
	ListView listView;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message, whatever it contains, triggers a refresh on the thread that created the
			// fragment.
			refresh();
		}
	};
	
	public Billing2Fragment() {
		
	}
	
	public Billing2Fragment(BillingProcessor bp) {
		this.bp = bp;
	}
	
	public void setBillingProcessor(BillingProcessor bp) {
		this.bp = bp;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		layout = (ViewGroup) inflater.inflate(R.layout.fragment_billing2, container, false);
		listView = (ListView)layout.findViewById(R.id.listView);
		refresh();
        return layout;
    }

	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	void refresh() {
		Util.log("Billing2Fragment.refresh()");
		if (bp != null) {
			if (!Util.isReadyToPurchase()) {
				Util.log("isReadyToPurchase: false");
			}
			else {
				Products = new ArrayList();
				for(String productId: PRODUCTS) {
					Hashtable product = new Hashtable();
					SkuDetails sku = bp.getPurchaseListingDetails(productId);
					if (sku==null) {
						Util.log("\"" + productId + "\" not ready!");
					}
					else {
						// The store title is passed through Util.left with "(" and trimmed before
						// it is shown.
						String title = Util.left(sku.title, "(").trim();
						product.put("productId", sku.productId);
						product.put("title", title);
						product.put("description", sku.description);
						product.put("isSubscription", String.valueOf(sku.isSubscription));
						product.put("currency", sku.currency);
						product.put("priceValue", String.valueOf(sku.priceValue));
						product.put("priceText", sku.priceText);
						// An owned product's priceText becomes a status label. The subscribed
						// check runs second, so a product that is both purchased and subscribed
						// shows the subscribed label. ProductAdapter compares against these same
						// strings to hide the buy button.
						if (bp.isPurchased(sku.productId)) {
							product.put("priceText", getString(R.string.billing_purchased));
						}
						if(bp.isSubscribed(sku.productId)) {
							product.put("priceText", getString(R.string.billing_subscribed));
						}
						Products.add(product);
					}
				}
				// SimpleAdapter binds only title and priceText; getView sets up the purchase
				// button.
				ProductAdapter adapter = new ProductAdapter(getActivity(), Products, R.layout.listview_item_billing, 
						new String[]{"title", "priceText"},
						new int[]{R.id.title, R.id.priceText} );
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    		// position indexes Products, which holds only the products that had
			    		// listing details, in PRODUCTS order.
			    		Hashtable product = (Hashtable)Products.get(position);
			    		showToast((String)product.get("description"));
			    	}
			    });
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("BillingFragment.onActivityResult()");
    	// When bp handles the result it returns true and the result stops there. Any other result
    	// goes to the default handling.
    	if (!bp.handleActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
    	Util.log("Billing2Fragment.onAttach");
    	super.onAttach(activity);
    	// A local handler posts an extra refresh 500 ms after attaching, on top of the one in
    	// onCreateView.
    	Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				refresh();
			}
		}, 500);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from the store's purchase screen: the bought item loses its buy button.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			Util.log("Billing2Fragment.onHiddenChanged");
			refresh();
		}
	}

	public class ProductAdapter extends SimpleAdapter {
		private List<? extends Map<String, ?>> mData;
	
		public ProductAdapter(Context context,
				List<? extends Map<String, String>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
	        // mData keeps the list, but getView reads rows from the outer Products field. refresh
	        // passes that same field in as data, so both name one list.
	        mData = data;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
	        Hashtable product = (Hashtable)Products.get(position);
	        String priceText = (String)product.get("priceText");
	        String isSubscription = (String)product.get("isSubscription");
	        Button btnPurchase = (Button)view.findViewById(R.id.btnPurchase);
	        // isSubscription was stored through String.valueOf, so it is compared with the string
	        // "true".
	        if (isSubscription.equals("true")) {
	        	btnPurchase.setText(R.string.billing_subscribe);
	        }
	        else {
	        	btnPurchase.setText(R.string.billing_purchase);
	        }
	        // Rows showing the purchased or subscribed label hide the button with INVISIBLE, which
	        // keeps its space. Rows are recycled, so the else branch must make the button visible
	        // again for other products.
	        if (priceText.equals(getString(R.string.billing_purchased)) || 
	        		priceText.equals(getString(R.string.billing_subscribed))) {
	        	btnPurchase.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	btnPurchase.setVisibility(View.VISIBLE);
	        }
	        btnPurchase.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Readiness is checked again at click time because it can change after the row
	            	// was drawn. When billing is not ready, the user gets a toast instead of a
	            	// purchase.
	            	if (Util.isReadyToPurchase()) {
	            		Hashtable product = (Hashtable)Products.get(position);
		            	String productId = (String)product.get("productId");
		            	bp.purchase(getActivity(), productId);	            		
	            	}
	            	else {
	            		showToast(getString(R.string.billing_try_later));
	            	}
	            }
	        });
			return view;
	    }
	}

}
