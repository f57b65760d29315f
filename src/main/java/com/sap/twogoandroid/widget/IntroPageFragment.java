/*
 * Shows one intro page by loading a URL into a WebView with JavaScript enabled, exposing the host
 * activity to the page's scripts and running an optional callback when loading finishes.
 * newInstance puts the URL into the arguments bundle and keeps the callback in a field. onAttach
 * stores the activity and onCreate reads the URL back. onCreateView then needs both: the activity
 * for the script bridge and the URL to load.
 */
package com.sap.twogoandroid.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.IntroActivity;

public class IntroPageFragment extends Fragment{
	private IntroActivity mActivity;

	private String mPageURL;

	private Runnable mOnLoadFinishedRunnable;

	public static IntroPageFragment newInstance(final String pageURL, final Runnable onLoadFinishedRunnable){
		final IntroPageFragment pageFragment = new IntroPageFragment();
		// The runnable is held only in this field and not in the arguments, so a fragment the
		// system recreates through the default constructor has a null runnable.
		pageFragment.mOnLoadFinishedRunnable = onLoadFinishedRunnable;

		final Bundle args = new Bundle();
		args.putString("pageURL", pageURL);

		pageFragment.setArguments(args);
		return pageFragment;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host must be an IntroActivity, or this cast throws ClassCastException.
		this.mActivity = (IntroActivity)activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Assumes the fragment was built through newInstance; otherwise getArguments() returns
		// null.
		this.mPageURL = getArguments().getString("pageURL");
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		final View view = inflater.inflate(R.layout.intro_page_view, container, false);

		final WebView wv = (WebView)view.findViewById(R.id.introTextHTML);
		final WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(false);

		// Page scripts reach the host activity through the global name IntroActivity.
		wv.addJavascriptInterface(mActivity, "IntroActivity");
		// loadUrl returns before the page has loaded, so the runnable runs once the WebView
		// reports the page finished. A null runnable is skipped.
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(final WebView view, final String url){
				super.onPageFinished(view, url);
				if(mOnLoadFinishedRunnable != null){
					mOnLoadFinishedRunnable.run();
				}
			}
		});
		wv.loadUrl(mPageURL);

		return view;
	}
}
