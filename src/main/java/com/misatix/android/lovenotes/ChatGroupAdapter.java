/*
 * Binds ChatGroup items to chatgroup_row views. The first rows are fixed action rows (an attention
 * row, new note, an optional selfie check and the notes row), and later rows are real chats.
 * Whether the attention row appears depends on App.mUseDirectCommunication and on whether a phone
 * number is registered. That shifts every fixed row down by one. Rows are dimmed when isEnabled
 * rejects them. Each row view caches its child views in a ViewHolder for reuse.
 */
package com.misatix.android.lovenotes;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class ChatGroupAdapter extends ArrayAdapter<ChatGroup> {
	private boolean offerSelfieCheck;
	private boolean hasRegisteredPhonenumber;

	public ChatGroupAdapter(Context context, int textViewResourceId,
	                           List<ChatGroup> objects, boolean offerSelfieCheck) {
      super(context, textViewResourceId, objects);
      
      this.offerSelfieCheck = offerSelfieCheck;
      
      // Read once here; isEnabled uses this cached value, while getView reads the number again on
      // each bind.
      String phoneNumber = XMPPPhonenumber.ReadPhonenumber();
      hasRegisteredPhonenumber = !phoneNumber.equals("");
  }
	
  @Override
  public boolean isEnabled(int position) {
    // Without direct communication and a registered number, positions 2 and 3 cannot be tapped;
    // every other position always can.
    return App.mUseDirectCommunication && hasRegisteredPhonenumber
           || position != 2 && position != 3;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      ChatGroup cg = getItem(position);

      ViewHolder holder;

      if (convertView == null) {
      	holder = new ViewHolder();
          LayoutInflater vi = LayoutInflater.from(getContext());
          v = vi.inflate(R.layout.chatgroup_row, parent, false);
          holder.name = (TextView) v.findViewById(R.id.name);
          holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
          holder.lastNote = (ImageView) v.findViewById(R.id.lastnoteinchat);
          holder.contactPic = (ImageView) v.findViewById(R.id.contactpic);
          holder.unseenEye = (ImageView) v.findViewById(R.id.unseenEye);
          holder.chatAccess = (ImageView) v.findViewById(R.id.chatAccess);
          v.setTag(holder);
      } else {
      	holder = (ViewHolder) v.getTag();
      }
      
      holder.partnerId = cg.partnerId;
      
      String phoneNumber = XMPPPhonenumber.ReadPhonenumber();
      boolean registeredPhonenumber = !phoneNumber.equals("");
      // The attention row is shown when direct communication is off or no number is registered. It
      // takes position 0 and pushes the fixed rows down by one.
      boolean attentionView = !App.mUseDirectCommunication || !registeredPhonenumber ? true : false;
      
      // Recycled views may still hold a previous row's dimming, so enabled rows must reset alpha
      // and background as well.
      if ( !isEnabled(position) ) {
      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      		holder.lastNote.setImageAlpha(128);
      	} else {
      		holder.lastNote.setAlpha(128);
      	}
      	v.setBackgroundColor(0x508090A0);
      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      		v.setAlpha(0.8f);
      	}
      } else {
      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      		holder.lastNote.setImageAlpha(255);
      		v.setBackground(null);
      	} else {
      		holder.lastNote.setAlpha(255);
      		v.setBackgroundDrawable(null);
      	}
      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      		v.setAlpha(1f);
      	}
      }
      
      holder.name.setText(cg.displayName);
      // Example: with the attention row and the selfie check, positions are 0 attention, 1 new
      // note, 2 selfie check, 3 notes and 4+ chats. With neither, they are 0 new note, 1 notes and
      // 2+ chats.
      if ( attentionView && position == 0 ) {
		holder.lastNote.setImageResource(R.drawable.exclamation_p);
		holder.contactPic.setVisibility(View.INVISIBLE);
		holder.chatAccess.setVisibility(View.GONE);
      } else if ( position == 0 + (attentionView ? 1 : 0) ) {
    	holder.lastNote.setImageResource(R.drawable.newnote_p);
        holder.contactPic.setVisibility(View.INVISIBLE);
		holder.chatAccess.setVisibility(View.GONE);
      } else if ( position == 1 + (attentionView ? 1 : 0) && offerSelfieCheck ) {
      	holder.lastNote.setImageResource(R.drawable.selfiecheck_p);
        holder.contactPic.setVisibility(View.INVISIBLE);
		holder.chatAccess.setVisibility(View.GONE);
      } else if ( position == (offerSelfieCheck ? 2 : 1) + (attentionView ? 1 : 0) ) {
    	  // Shows the saved LoveNote.png from the DataAdapter's file area if it exists, otherwise
    	  // the default notes image. Load errors are silently ignored.
    	  File file = new DataAdapter().getFileStreamPath("LoveNote.png");
    	  if ( file.exists() && file.isFile() ) {
    		  try {
				holder.lastNote.setImageURI(Uri.fromFile(file));
    		  } catch ( Throwable t ) {
    		  }
    	  } else {
    		  holder.lastNote.setImageResource(R.drawable.notes_p);
    	  }
        holder.contactPic.setVisibility(View.INVISIBLE);
		holder.chatAccess.setVisibility(View.GONE);
      } else {
          try {
        	holder.lastNote.setImageURI(cg.lastNote);
          } catch ( Throwable t ) {
        	  Log.d("ChatGroupAdapter", "getView(): " + t);
          }
          holder.contactPic.setVisibility(View.VISIBLE);
          // A blocked partner overrides any contact picture. Without a usable picture, the default
          // icon depends on whether the row is a group.
          if ( cg.partnerBlocked ) {
        	  holder.contactPic.setImageResource(R.drawable.user_profile_blocked);
          } else if ( cg.contactPic != null && !cg.contactPic.equals(Uri.EMPTY) ) {
              holder.contactPic.setImageURI(cg.contactPic);
          } else {
        	  holder.contactPic.setImageResource(cg.isGroup ? R.drawable.user_group : R.drawable.user_profile);
          }
          // A non-empty value in contact field 15 for this partner shows a closed padlock; null or
          // empty shows an open one.
          String puk = XMPPTransfer.getStringFromContactDBbyUserid(cg.partnerId, 15);
		  holder.chatAccess.setVisibility(View.VISIBLE);
		  holder.chatAccess.setImageResource(puk != null && puk.length() > 0 ? R.drawable.padlock_closed : R.drawable.padlock_opened);
      }
      holder.subtitle.setText(cg.subtitle);
      holder.unseenEye.setVisibility(cg.anyUnseen ? View.VISIBLE : View.GONE);
      
      return v;
  }
  
  /**
   * Holds the child views looked up once per inflated row, so that recycled rows skip
   * findViewById. partnerId is overwritten on every bind.
   */
  public class ViewHolder {
  	TextView name;
  	TextView subtitle;
  	ImageView lastNote;
  	ImageView contactPic;
  	ImageView unseenEye;
  	ImageView chatAccess;
  	String partnerId;
  }
}
