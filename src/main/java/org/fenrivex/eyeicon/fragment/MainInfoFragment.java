/*
 * Builds an info screen with version text and several clickable views; clicks on the website,
 * microblog and rating buttons parse a URL from string resources and hand it to the system as a
 * view intent. onCreateView must run first, since it looks up every view and registers this
 * fragment as their shared click listener.
 */
package org.fenrivex.eyeicon.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.fenrivex.eyeicon.R;

public class MainInfoFragment extends Fragment implements View.OnClickListener{
	private TextView appVersion = null;
	private TextView appServicePro =null;
	private RelativeLayout appCheckupNewVersion = null;
	private TextView appNewFunctionIntroduce = null;
	private Button officialWebsite = null;
	private Button officialMicroblog = null;
	private Button rateMe = null;
	/**
	 * Holds the Uri most recently parsed in onClick; each handled click overwrites it and passes
	 * it straight to goBrowser.
	 */
	Uri uri = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// With no parent container the fragment builds no views, so no listeners are registered.
    	if(container == null)
    		return null;
    	
    	View v = inflater.inflate(R.layout.main_info, container, false);
    	appVersion = (TextView)v.findViewById(R.id.app_version);
    	appServicePro = (TextView)v.findViewById(R.id.app_service_pro);
    	appCheckupNewVersion = (RelativeLayout)v.findViewById(R.id.app_checkupNewVersion_layout);
    	appNewFunctionIntroduce = (TextView)v.findViewById(R.id.app_newFunctionIntroduce);
    	officialWebsite = (Button)v.findViewById(R.id.official_website);
    	officialMicroblog = (Button)v.findViewById(R.id.official_microblog);
    	rateMe =(Button)v.findViewById(R.id.rateMe);
    	
    	// The version label comes from a string resource, not from the installed package.
    	appVersion.setText(getResources().getString(R.string.app_version));
    	appServicePro.setOnClickListener(this);
    	appCheckupNewVersion.setOnClickListener(this);
    	appNewFunctionIntroduce.setOnClickListener(this);
    	officialWebsite.setOnClickListener(this);
    	officialMicroblog.setOnClickListener(this);
    	rateMe.setOnClickListener(this);
    	
        return v;
    }
    
    /**
     * Needs the fragment to be attached, because the intent is started through the host activity;
     * the system picks the app that handles the Uri.
     */
    private void goBrowser(Uri uri){
    	Intent it  = new Intent(Intent.ACTION_VIEW, uri);
    	getActivity().startActivity(it);
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.official_website:
				uri = Uri.parse(getResources().getString(R.string.official_website_url));
				goBrowser(uri);
				break;
			case R.id.official_microblog:
				uri = Uri.parse(getResources().getString(R.string.official_microblog_url));
				goBrowser(uri);
				break;
			case R.id.rateMe:
				uri = Uri.parse(getResources().getString(R.string.rateMe_url));
				goBrowser(uri);
				break;
		}
	}
}
