/*
 * Builds one page of the welcome tutorial from resources looked up by page number. newInstance
 * stores a 1-based page number in the fragment's arguments. onCreateView derives the string and
 * drawable names from that number, sizes the card to the screen and shrinks the text on small
 * medium-density screens. Page 4 also shows a button that opens a store listing, hidden when any
 * package matching a prefix in tmms_ignore_array is installed.
 */
package com.pelsavio.socialprivacyscanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelsavio.socialprivacyscanner.util.StringUtil;

import java.util.List;

public class WelcomeTutorial extends Fragment {

    public static WelcomeTutorial newInstance(int num) {
    	WelcomeTutorial pageFragment = new WelcomeTutorial();
        Bundle bundle = new Bundle();
        // The number is stored 1-based: pager index 0 becomes page 1, and index 3 becomes page 4,
        // the last page.
        bundle.putInt("pageNum", num + 1);
        pageFragment.setArguments(bundle);

        return pageFragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        int pageNum = getArguments().getInt("pageNum");

        String title = "welcomeTutorialTitle" + 	pageNum;
        String desc = "welcomeTutorialDesc" + pageNum;
        String img = "img_1st_setp0" + pageNum ;
        
        String packageName = getActivity().getPackageName() ;

        // Example: page 2 looks up welcomeTutorialTitle2, welcomeTutorialDesc2 and img_1st_setp02.
        // getIdentifier returns 0 when no resource has that name, and setText with 0 then throws,
        // so titles and descriptions 1 to 4 must exist.
        int idTitle = getResources().getIdentifier(title, "string", packageName);
        int idDesc = getResources().getIdentifier(desc, "string", packageName);
        int idImg = getResources().getIdentifier(img, "drawable", packageName);
        
        View view = inflater.inflate(R.layout.welcome_tutorial, container, false);
        
        RelativeLayout.LayoutParams layout = 
        		( RelativeLayout.LayoutParams )view.findViewById(R.id.tutorial_bg).getLayoutParams();
        // The card is the screen width minus 90 px by half the screen height; a 480x800 screen
        // gives 390 by 400 px.
        layout.width = this.getResources().getDisplayMetrics().widthPixels - 90;
        layout.height = this.getResources().getDisplayMetrics().heightPixels/2;
        view.findViewById(R.id.tutorial_bg).setLayoutParams(layout);
        
        TextView textViewTitle=(TextView ) view.findViewById(R.id.welcomeTutorialTitle);
        Button tryButton = (Button ) view.findViewById(R.id.try_now_button);
        
       //Modify the text size at low device 
        if(this.getResources().getDisplayMetrics().heightPixels <= 480 && this.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM){
        	// setTextSize with a bare number uses scaled pixels, so this is 12 sp.
        	textViewTitle.setTextSize(12);
        }
        textViewTitle.setText(idTitle);
        
        if(pageNum == 4) {
        	//Customized font
        	tryButton.setTypeface(StringUtil.getRobotoRegularFont(container.getContext()));
        	if (chkTMMSInstalled(container.getContext())) {
        		// GONE hides the button and also removes the space it would take.
        		tryButton.setVisibility(View.GONE);
        	} else {
        		tryButton.setVisibility(View.VISIBLE);
        	}
        	
        	tryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					FlurryAgent.logEvent("CLICK_PROMOTION_BUTTON");
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "CLICK_PROMOTION_BUTTON", 1L);					

					try {
						String url = container.getContext().getString(R.string.tmms_market_url);
				        Intent i = new Intent(Intent.ACTION_VIEW);
				        i.setData(Uri.parse(url));
				        // Limits the intent to the Play Store app; if that app is missing,
				        // startActivity throws, the exception is caught and printed, and the click
				        // has no visible effect.
				        i.setPackage("com.android.vending");

						startActivity(i);							
					} catch (Exception e) {
						 e.printStackTrace();
					}
					
				}
			});

        }
        
        TextView textViewDesc=(TextView ) view.findViewById(R.id.welcomeTutorialDesc);
        textViewDesc.setText(idDesc);
      
        //Modify the text size at low device 
        if(this.getResources().getDisplayMetrics().heightPixels <= 480 && this.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM){
        	textViewDesc.setTextSize(12);
        	Log.d("WelcomeTutorial","heightPixels<=480");
        }
        
        //special for 4/4 and Normal size , mdpi Device
        Configuration config = getResources().getConfiguration();
        // This runs after the earlier size changes, so on a normal-size mdpi screen page 4 ends
        // with a 10 sp description instead of 12 sp, plus a 12 sp button.
        if (((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL) 
        		&&  this.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM
        		&& pageNum == 4 ) {
        	Log.d("WelcomeTutorial","pageNum == 4, normal and mdpi");
        	textViewDesc.setTextSize(10);
        	tryButton.setTextSize(12);
    	}
        
        ((ImageView)view.findViewById(R.id.welcomeTutorialImage)).setImageResource(idImg);
        
        return view;
    }

	/**
	 * Uses a prefix match, so a prefix "a.b" also matches an installed "a.b.c". It walks every
	 * installed package, and any exception counts as not installed.
	 */
	private boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean bInstall = false;
		try {
			List<PackageInfo> pkgInfoList = pm.getInstalledPackages(0);
			for(PackageInfo pkgInfo: pkgInfoList)
			{
				if(pkgInfo.packageName.startsWith(packageName)) {
					bInstall = true;
					break;
				}
			}
		} catch(Exception e) {
			bInstall = false;
		}
		
		return bInstall;
	}	
	
	/**
	 * Returns true at the first configured prefix that matches an installed package; an empty
	 * array gives false.
	 */
	private boolean chkTMMSInstalled(Context context) {
		
		boolean bTmmsInstalled = false;
		String[] tmms_pkgn_array = getResources().getStringArray(R.array.tmms_ignore_array);
		
		for (int i = 0; i < tmms_pkgn_array.length; i++) {
			if(isAppInstalled(context, tmms_pkgn_array[i])) {
				bTmmsInstalled = true;
				break;
			}
		}
		
		return bTmmsInstalled;
	}
}
