/*
 * Keeps API requests in a waiting list and moves them to an active list when they start, either
 * one at a time or all at once. Each request reports to the shared result handler. On success, a
 * request's follow-up runs in its place, and once a chain ends the next waiting request starts, or
 * the empty callback fires when both lists are empty. All list access holds one lock.
 */
package com.alnovik.checkme.database;

import java.util.ArrayList;

// Runs queued requests, following each request's follow-up request; a failure cancels everything.
public class RequestQueue {
	public interface ResultListener {
		void onResult(ApiRequest request, boolean result);
	}
	
	public interface EmptyCallback {
		void onQueueEmpty();
	}
	
	private class ResultHandler implements ResultListener {
		@Override
		public void onResult(ApiRequest request, boolean result) {
			synchronized(lock) {
				active.remove(request);
				if (result) {
					ApiRequest onwards = request.getNextRequest();
					if (onwards != null) {
						// The follow-up reports to this same handler, so the chain continues until
						// some request has no follow-up.
						onwards.setResponseListener(resultHandler);
						active.add(onwards);
						onwards.execute();
					} else {
						// Only one waiting request starts per finished chain, even after startAll.
						if (waiting.size() > 0) {
							startNext();
						} else if (active.size() == 0 && emptyCallback != null) {
							emptyCallback.onQueueEmpty();
						}						
					}
				} else {
					cancelAll();
				}
			}
		}
	}
	
	private final Object lock = new Object();
	private ArrayList<ApiRequest> waiting = new ArrayList<ApiRequest>();
	private ArrayList<ApiRequest> active = new ArrayList<ApiRequest>();
	private ResultHandler resultHandler = new ResultHandler();
	
	private EmptyCallback emptyCallback;

	public void startNext() {
		synchronized(lock) {
			if (waiting.size() > 0) {
				ApiRequest request = waiting.get(0);
				request.execute();
				active.add(request);
				waiting.remove(request);
			}
		}
	}
	
	public void enqueue(ApiRequest request) {
		request.setResponseListener(resultHandler);
		synchronized(lock) {
			waiting.add(request);
		}
	}
	
	public void setEmptyCallback(EmptyCallback callback) {
		emptyCallback = callback;
	}
	
	public void startAll() {
		synchronized(lock) {
			for (ApiRequest request : waiting) {
				request.execute();
				active.add(request);
			}
			waiting.clear();
		}
	}
	
	public void cancelAll() {
		synchronized(lock) {
			for (ApiRequest req : active) {
				req.cancel();
			}
			waiting.clear();
			active.clear();
		}
	}
}
