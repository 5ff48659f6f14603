/*
 * Runs a home-screen widget that shows up to six tappable icons per widget instance. Each
 * instance's icons come from a JSON list of integer indices stored under "widget_text_<widgetId>"
 * in the "widget_pref" preferences. One index selects the same position in four parallel lookups:
 * the icon in imgs, the background circle in imgs2, the record type in vids, and the dialog
 * activity in the create_intent switch. onUpdate and updateWidget both read that list and fill the
 * six slots. onDeleted removes the stored list of each deleted widget.
 */
package com.brivovia.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.brivovia.android.R;
import com.brivovia.android.Teeth;
import com.brivovia.android.dialogs.AddDoctorVisit;
import com.brivovia.android.dialogs.AddNote;
import com.brivovia.android.dialogs.Bath;
import com.brivovia.android.dialogs.Bottle;
import com.brivovia.android.dialogs.Breastfeed;
import com.brivovia.android.dialogs.Dialog_Weight;
import com.brivovia.android.dialogs.MomFood;
import com.brivovia.android.dialogs.Nappy;
import com.brivovia.android.dialogs.OtherActiv;
import com.brivovia.android.dialogs.Potty;
import com.brivovia.android.dialogs.Pump;
import com.brivovia.android.dialogs.Sleep;
import com.brivovia.android.dialogs.Solids;
import com.brivovia.android.dialogs.Stroll;
import com.brivovia.android.dialogs.Symptoms;
import com.brivovia.android.dialogs.Temp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class WidgetIcons extends AppWidgetProvider {
   
	// record type ("vid") for each icon position
	int[] vids = {10,11,12,13,14,15,19,16,17,18,2,3,4,5,6,7,8,9,1,20};
	
	 /**
	  * Redraws one widget from the list stored for it in sp. When no list is stored, it returns
	  * before calling updateAppWidget, so the widget keeps what it last showed.
	  */
	 private void updateWidget(Context c, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) {
		 // The icon for each index. Its 20 entries must stay aligned with imgs2, vids and the
		 // create_intent cases, because one stored index reads from all four.
		 int[] imgs = {R.drawable.ic_breast,R.drawable.ic_action_bottle,R.drawable.ic_action_solid,
 				R.drawable.ic_action_pump,R.drawable.ic_action_sleep,R.drawable.ic_action_nappy,R.drawable.ic_potty,
 				R.drawable.ic_stroller,R.drawable.ic_bath,R.drawable.ic_other,R.drawable.ic_action_star,
 				R.drawable.ic_action_length,R.drawable.ic_symp,R.drawable.ic_action_pill,R.drawable.ic_action_temp,R.drawable.ic_action_tooth,
 				R.drawable.ic_action_vacc,R.drawable.ic_doctor_visit,R.drawable.ic_event_note_white_24dp,R.drawable.ic_mom_food};
       
      	// The background circle for each index. The colours repeat, so one colour does not
      	// identify one icon.
      	int[] imgs2 = {R.drawable.circle_amber,R.drawable.circle_blue,R.drawable.circle_green,
      			R.drawable.circle_amber,R.drawable.circle_indigo,R.drawable.circle_orange,R.drawable.circle_indigo,
      			R.drawable.circle_green,R.drawable.circle_blue,R.drawable.circle_indigo,R.drawable.circle_amber,
      			R.drawable.circle_green,R.drawable.circle_orange,R.drawable.circle_indigo,R.drawable.circle_orange,R.drawable.circle_blue,
      			R.drawable.circle_green,R.drawable.circle_blue,R.drawable.circle_amber,R.drawable.circle_green};
		
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	
    	String sw = sp.getString("widget_text_"+widgetID, null);
    	 if(sw == null)
    		 return;
    	 
    	 Gson gson = new Gson();
         Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
         // The stored value is a JSON array of ints such as "[0,5,18]", and each value must be a
         // valid index into the lookup arrays.
         list = gson.fromJson(sw, type);
         
         
    	
    	RemoteViews widgetView;
    	
    	
    	
    	widgetView = new RemoteViews(c.getPackageName(), R.layout.widget_icons);
    	
    	// All six slots are hidden first, so only as many slots as the list has entries become
    	// visible again. A two-entry list shows rl1 and rl2 and leaves rl3 to rl6 hidden.
    	widgetView.setViewVisibility(R.id.rl1, View.GONE);
 		 widgetView.setViewVisibility(R.id.rl2, View.GONE);
 		 widgetView.setViewVisibility(R.id.rl3, View.GONE);
 		 widgetView.setViewVisibility(R.id.rl4, View.GONE);
 		 widgetView.setViewVisibility(R.id.rl5, View.GONE);
 		 widgetView.setViewVisibility(R.id.rl6, View.GONE);
         
 		 
		 // Tracing "[0,5,18]": slot 1 gets ic_breast on circle_amber and opens Breastfeed with vid
		 // 10, slot 2 gets ic_action_nappy on circle_orange and opens Nappy with vid 15, and slot
		 // 3 gets the note icon on circle_amber and opens AddNote with vid 1.
		 if(list.size() > 0) { 
			 widgetView.setViewVisibility(R.id.rl1, View.VISIBLE);
			 widgetView.setInt(R.id.rl1_1, "setBackgroundResource", imgs2[list.get(0)]);
			 widgetView.setImageViewResource(R.id.img1, imgs[list.get(0)]);
			 widgetView.setOnClickPendingIntent(R.id.rl1, create_intent(c,list.get(0)));
		 }
		 if(list.size() > 1) {
			 widgetView.setViewVisibility(R.id.rl2, View.VISIBLE);
			 widgetView.setInt(R.id.rl2_2, "setBackgroundResource", imgs2[list.get(1)]);
			 widgetView.setImageViewResource(R.id.img2, imgs[list.get(1)]);
			 widgetView.setOnClickPendingIntent(R.id.rl2, create_intent(c,list.get(1)));
		 }
		 if(list.size() > 2) {
			 widgetView.setViewVisibility(R.id.rl3, View.VISIBLE);
			 widgetView.setInt(R.id.rl3_3, "setBackgroundResource", imgs2[list.get(2)]);
			 widgetView.setImageViewResource(R.id.img3, imgs[list.get(2)]);
			 widgetView.setOnClickPendingIntent(R.id.rl3, create_intent(c,list.get(2)));
		 }
		 if(list.size() > 3) {
			 widgetView.setViewVisibility(R.id.rl4, View.VISIBLE);
			 widgetView.setInt(R.id.rl4_4, "setBackgroundResource", imgs2[list.get(3)]);
			 widgetView.setImageViewResource(R.id.img4, imgs[list.get(3)]);
			 widgetView.setOnClickPendingIntent(R.id.rl4, create_intent(c,list.get(3)));
		 }
		 if(list.size() > 4) {
			 widgetView.setViewVisibility(R.id.rl5, View.VISIBLE);
			 widgetView.setInt(R.id.rl5_5, "setBackgroundResource", imgs2[list.get(4)]);
			 widgetView.setImageViewResource(R.id.img5, imgs[list.get(4)]);
			 widgetView.setOnClickPendingIntent(R.id.rl5, create_intent(c,list.get(4)));
		 }
		 // The layout has six slots, so any list entries after the sixth are not shown.
		 if(list.size() > 5) {
			 widgetView.setViewVisibility(R.id.rl6, View.VISIBLE);
			 widgetView.setInt(R.id.rl6_6, "setBackgroundResource", imgs2[list.get(5)]);
			 widgetView.setImageViewResource(R.id.img6, imgs[list.get(5)]);
			 widgetView.setOnClickPendingIntent(R.id.rl6, create_intent(c,list.get(5)));
		 }
    	  	
      		
     		// This replaces the widget's whole view with the one built above.
     		appWidgetManager.updateAppWidget(widgetID, widgetView);
     }
	 
	/**
	 * Builds the tap action for one icon index. It picks the dialog activity with the switch and
	 * attaches the matching record type from vids along with the widget flags.
	 */
	private PendingIntent create_intent(Context context, int val) {
		Intent intent = null;
		Bundle extras = new Bundle();
		extras.putInt("vid", vids[val]); 
		// Indices 10, 12, 13 and 16 all open Symptoms and differ only in the vid extra they pass,
		// which is 2, 4, 5 and 8.
		switch(val) {
		 case 0:
		 	 intent = new Intent(context, Breastfeed.class);
		     break;
		 case 1:
		 	 intent = new Intent(context, Bottle.class);
		     break;
		 case 2:
		 	 intent = new Intent(context, Solids.class);
		     break;
		 case 3:
		 	 intent = new Intent(context, Pump.class);
		     break;
		 case 4:
		 	 intent = new Intent(context, Sleep.class);
		     break;
		 case 5:
		 	 intent = new Intent(context, Nappy.class);
		     break;
		 case 6:
		 	 intent = new Intent(context, Potty.class);
		     break;
		 case 7:
		 	 intent = new Intent(context, Stroll.class);
		     break;
		 case 8:
		 	 intent = new Intent(context, Bath.class);
		     break;
		 case 9:
		 	 intent = new Intent(context, OtherActiv.class);
		     break;
		 case 10:
		 	 intent = new Intent(context, Symptoms.class);
		     break;
		 case 11:
		 	 intent = new Intent(context, Dialog_Weight.class);
		     break;
		 case 12:
			 intent = new Intent(context, Symptoms.class);
			 break;
		case 13:
			 intent = new Intent(context, Symptoms.class);
			 break;
		 case 14:
		 	 intent = new Intent(context, Temp.class);
		     break;
		 case 15:
		 	 intent = new Intent(context, Teeth.class);
		     break;
		 case 16:
		 	 intent = new Intent(context, Symptoms.class);
		     break;
		 case 17:
		 	 intent = new Intent(context, AddDoctorVisit.class);
		     break;
		 case 18:
		 	intent = new Intent(context, AddNote.class);
		     break;
		 case 19:
		 	 intent = new Intent(context, MomFood.class);
		     break;
	  	 default:
		     break;
		}
		// These extras tell the dialog that it was opened from the widget and give it an empty ids
		// string.
		extras.putBoolean("widget", true);
		extras.putString("ids", "");
		intent.putExtras(extras); 
    	// Using the index as the request code gives each icon type its own PendingIntent; intents
    	// that differ only in extras would otherwise match and share one. FLAG_UPDATE_CURRENT puts
    	// the new extras into an existing PendingIntent. The same index on two widgets therefore
    	// shares one PendingIntent.
    	PendingIntent pi = PendingIntent.getActivity(context, val, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	return pi;
	}
	 
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
       
        // This uses the same preferences file that onUpdate reads. Removing each deleted widget's
        // list keeps old keys from building up, and commit writes the change synchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for(int i = 0; i < appWidgetIds.length; i++) {
    		 editor.remove("widget_text_"+appWidgetIds[i]);
           }
          editor.commit();
    }

   
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

   
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // These tables repeat the ones in updateWidget, so any change to the icon set has to be
        // made in both places and in vids and create_intent.
        int[] imgs = {R.drawable.ic_breast,R.drawable.ic_action_bottle,R.drawable.ic_action_solid,
  				R.drawable.ic_action_pump,R.drawable.ic_action_sleep,R.drawable.ic_action_nappy,R.drawable.ic_potty,
  				R.drawable.ic_stroller,R.drawable.ic_bath,R.drawable.ic_other,R.drawable.ic_action_star,
  				R.drawable.ic_action_length,R.drawable.ic_symp,R.drawable.ic_action_pill,R.drawable.ic_action_temp,R.drawable.ic_action_tooth,
  				R.drawable.ic_action_vacc,R.drawable.ic_doctor_visit,R.drawable.ic_event_note_white_24dp,R.drawable.ic_mom_food};
        
       	int[] imgs2 = {R.drawable.circle_amber,R.drawable.circle_blue,R.drawable.circle_green,
       			R.drawable.circle_amber,R.drawable.circle_indigo,R.drawable.circle_orange,R.drawable.circle_indigo,
       			R.drawable.circle_green,R.drawable.circle_blue,R.drawable.circle_indigo,R.drawable.circle_amber,
       			R.drawable.circle_green,R.drawable.circle_orange,R.drawable.circle_indigo,R.drawable.circle_orange,R.drawable.circle_blue,
       			R.drawable.circle_green,R.drawable.circle_blue,R.drawable.circle_amber,R.drawable.circle_green};
        
        for(int i = 0; i < appWidgetIds.length; i++) {
           ArrayList<Integer> list = new ArrayList<Integer>();
           
           // The key combines the fixed prefix with the widget id, matching the key onDeleted
           // removes.
           String sw = sharedPreferences.getString("widget_text_"+appWidgetIds[i], null);
       	   if(sw == null )
       		 	continue;
           
  	 	   	RemoteViews widgetView;
  	 	   	Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
            list = gson.fromJson(sw, type);
            
           	widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_icons);
           	widgetView.setViewVisibility(R.id.rl1, View.GONE);
    		 widgetView.setViewVisibility(R.id.rl2, View.GONE);
    		 widgetView.setViewVisibility(R.id.rl3, View.GONE);
    		 widgetView.setViewVisibility(R.id.rl4, View.GONE);
    		 widgetView.setViewVisibility(R.id.rl5, View.GONE);
    		 widgetView.setViewVisibility(R.id.rl6, View.GONE);
            
    		 // Each slot is filled only when the list is long enough, which is the same rule
    		 // updateWidget follows.
    		 if(list.size() > 0) {
   			 widgetView.setViewVisibility(R.id.rl1, View.VISIBLE);
   			 widgetView.setInt(R.id.rl1_1, "setBackgroundResource", imgs2[list.get(0)]);
   			 widgetView.setImageViewResource(R.id.img1, imgs[list.get(0)]);
   			 widgetView.setOnClickPendingIntent(R.id.rl1, create_intent(context,list.get(0)));
      		 }
   			 if(list.size() > 1) {
      			 widgetView.setViewVisibility(R.id.rl2, View.VISIBLE);
      			 widgetView.setInt(R.id.rl2_2, "setBackgroundResource", imgs2[list.get(1)]);
   				 widgetView.setImageViewResource(R.id.img2, imgs[list.get(1)]);
      			 widgetView.setOnClickPendingIntent(R.id.rl2, create_intent(context,list.get(1)));
   			 }
   			 if(list.size() > 2) {
      			 widgetView.setViewVisibility(R.id.rl3, View.VISIBLE);
      			 widgetView.setInt(R.id.rl3_3, "setBackgroundResource", imgs2[list.get(2)]);
   				 widgetView.setImageViewResource(R.id.img3, imgs[list.get(2)]);
      			 widgetView.setOnClickPendingIntent(R.id.rl3, create_intent(context,list.get(2)));
   			 }
   			 if(list.size() > 3) {
      			 widgetView.setViewVisibility(R.id.rl4, View.VISIBLE);
      			 widgetView.setInt(R.id.rl4_4, "setBackgroundResource", imgs2[list.get(3)]);
   				 widgetView.setImageViewResource(R.id.img4, imgs[list.get(3)]);
      			 widgetView.setOnClickPendingIntent(R.id.rl4, create_intent(context,list.get(3)));
   			 }
   			 if(list.size() > 4) {
      			 widgetView.setViewVisibility(R.id.rl5, View.VISIBLE);
      			 widgetView.setInt(R.id.rl5_5, "setBackgroundResource", imgs2[list.get(4)]);
   				 widgetView.setImageViewResource(R.id.img5, imgs[list.get(4)]);
      			 widgetView.setOnClickPendingIntent(R.id.rl5, create_intent(context,list.get(4)));
   			 }
   			 if(list.size() > 5) {
      			 widgetView.setViewVisibility(R.id.rl6, View.VISIBLE);
      			 widgetView.setInt(R.id.rl6_6, "setBackgroundResource", imgs2[list.get(5)]);
   				 widgetView.setImageViewResource(R.id.img6, imgs[list.get(5)]);
      			 widgetView.setOnClickPendingIntent(R.id.rl6, create_intent(context,list.get(5)));
   			 }
           	
              
          		// Each widget is updated inside the loop, so one call can refresh several
          		// instances.
          		appWidgetManager.updateAppWidget(appWidgetIds[i], widgetView);
          		
          		
           }
        
    }
}
