/*
 * Shows one of six list screens, each held in its own container and shown by making the passed
 * FrameLayout visible. Each method reuses the fragment found by its tag or adds a new one, then
 * records a layout code from l1 to l6 on the application object. Exceptions are swallowed, so a
 * failed call leaves the screen unchanged.
 */
package com.galmedex.mkl.voice.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.fragment.ByListFragment;
import com.galmedex.mkl.voice.fragment.FavListFragment;
import com.galmedex.mkl.voice.fragment.HisListFragment;
import com.galmedex.mkl.voice.fragment.ListFragment;
import com.galmedex.mkl.voice.fragment.MainFragment;
import com.galmedex.mkl.voice.fragment.SearchListFragment;
import com.galmedex.mkl.voice.vo.Page;

public class OpenVoiceUtil {
	public static void openMain(FrameLayout fl,FragmentManager fm)
	{
		try {
			// The transaction is committed only when a new fragment is added; otherwise it is left
			// unused.
			FragmentTransaction ft = fm.beginTransaction();
			
			MainFragment mf = (MainFragment)fm.findFragmentByTag("mainfragment"); 
	        if(mf==null){
	        	mf = new MainFragment();
	   	        // The tag passed here is what later findFragmentByTag calls look up to reuse this
	   	        // fragment.
	   	        ft.replace(R.id.container1, mf,"mainfragment");  
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  
				ft.commit();
	        }
	        
	        fl.setVisibility(View.VISIBLE);
	         
	        MyApplication.getInstance().setCurrentLayout("l1");      
		}
		catch(Exception ex)
		{
			
		}
	}
	public static void openList(FrameLayout fl,FragmentManager fm,String categoryId,String categoryName)
	{
		try {
			FragmentTransaction ft = fm.beginTransaction();
			
			// A tagged fragment survives between calls, so its Page remembers the last category
			// shown.
			ListFragment fragment = (ListFragment)fm.findFragmentByTag("listfragment"); 
	        if(fragment==null){
	        	Page page=new Page();
	        	page.setCategoryId(categoryId);
	        	page.setCategoryName(categoryName);
	   	        fragment = new ListFragment();   		
	   	        fragment.setPage(page);
	   	        ft.replace(R.id.container2, fragment,"listfragment");  
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  
				ft.commit();
	        }
	        else if(!fragment.getPage().getCategoryId().equals(categoryId))
	        {
	        	// Reloading from page 1 happens only when the category id differs. Example:
	        	// opening A, then B, resets to B page 1 and reloads; opening B again changes
	        	// nothing.
	        	fragment.getPage().setCategoryId(categoryId);
	        	fragment.getPage().setCategoryName(categoryName);
	        	fragment.getPage().setPageNum(1);
	        	fragment.reload();
	        }
	        fl.setVisibility(View.VISIBLE);
	         
	        MyApplication.getInstance().setCurrentLayout("l2");      
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public static void openSearchList(FrameLayout fl,FragmentManager fm)
	{
		try {
			FragmentTransaction ft = fm.beginTransaction();
			
			// This one gets no Page and is never reloaded here; an existing fragment is only shown
			// again.
			SearchListFragment fragment = (SearchListFragment)fm.findFragmentByTag("searchlistfragment"); 
	        if(fragment==null){
	   	        fragment = new SearchListFragment();   		
	   	        ft.replace(R.id.container3, fragment,"searchlistfragment");  
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  
				ft.commit();
	        }
	        fl.setVisibility(View.VISIBLE);
	         
	        MyApplication.getInstance().setCurrentLayout("l3");      
		}
		catch(Exception ex)
		{
			
		}
	}
	public static void openByZtList(FrameLayout fl,FragmentManager fm,String categoryName,String title)
	{
		try {
			FragmentTransaction ft = fm.beginTransaction();
			
			// Reuse is keyed on title, not category name, so a new category name with the same
			// title does not reload.
			ByListFragment fragment = (ByListFragment)fm.findFragmentByTag("byztlistfragment"); 
	        if(fragment==null){
	        	Page page=new Page();
	        	page.setCategoryName(categoryName);
	        	page.setTitle(title);
	   	        fragment = new ByListFragment();   		
	   	        fragment.setPage(page);
	   	        ft.replace(R.id.container4, fragment,"byztlistfragment");  
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  
				ft.commit();
	        }
	        else if(!fragment.getPage().getTitle().equals(title))
	        {
	        	// The page is rebuilt from the new arguments and restarted at page 1 before
	        	// reload.
	        	fragment.getPage().setCategoryName(categoryName);
	        	fragment.getPage().setTitle(title);
	        	fragment.getPage().setPageNum(1);
	        	fragment.reload();
	        }
	        fl.setVisibility(View.VISIBLE);
	         
	        MyApplication.getInstance().setCurrentLayout("l4");      
		}
		catch(Exception ex)
		{
			
		}
	}
	
	
	public static void openFavList(FrameLayout fl,FragmentManager fm)
	{
		try {			
			// The layout is made visible before the transaction, unlike the first three methods,
			// so it shows even if the fragment step throws.
			fl.setVisibility(View.VISIBLE); 
			
			FragmentTransaction ft = fm.beginTransaction();
			FavListFragment f=(FavListFragment)fm.findFragmentByTag("voicefavlistfragment"); 
	        if(f==null){
	   	        f = new FavListFragment();   	  		
		        ft.replace(R.id.container5, f,"voicefavlistfragment");  
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  
				ft.commit();
	        }
	        else if(MyApplication.fav)
	        {	        	       	
	        	f.reload();	        	
	        }
	        
	        MyApplication.getInstance().setCurrentLayout("l5");  					
		}
		catch(Exception ex)
		{
			
		}
		
	}
	public static void openHisList(FrameLayout fl,FragmentManager fm)
	{
		try {			
			fl.setVisibility(View.VISIBLE); 
			
			FragmentTransaction ft = fm.beginTransaction();
			HisListFragment f=(HisListFragment)fm.findFragmentByTag("voicehislistfragment"); 
	        if(f==null){
	   	        f = new HisListFragment();   	  		
		        ft.replace(R.id.container6, f,"voicehislistfragment");  
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  
				ft.commit();
	        }
	        else if(MyApplication.his)
	        {	        	       	
	        	f.reload();	        	
	        }
	        
	        MyApplication.getInstance().setCurrentLayout("l6");  					
		}
		catch(Exception ex)
		{
			
		}
		
	}
}
