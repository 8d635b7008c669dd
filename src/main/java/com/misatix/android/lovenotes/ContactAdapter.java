/*
 * Binds Contact items into contact_row views for a list, reusing recycled rows through a
 * ViewHolder kept in the view tag. The subtitle shows the phone number, else the email, else for a
 * group a comma-separated list of members fetched by the group's user id, else nothing. The
 * picture is a blocked icon, the contact's image or a default, and a second icon marks user ids
 * exactly 32 characters long.
 */
package com.misatix.android.lovenotes;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class ContactAdapter extends ArrayAdapter<Contact> {

	private static class ViewHolder {
		TextView name;
		TextView subtitle;
		ImageView contactPic;
        ImageView appPic;
	}

	public ContactAdapter(Context context, int textViewResourceId, List<Contact> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact item = getItem(position);
		ViewHolder viewHolder; // view lookup cache stored in tag

		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.contact_row, parent, false);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.phonenumber);
			viewHolder.contactPic = (ImageView) convertView.findViewById(R.id.profile_pic);
            viewHolder.appPic = (ImageView) convertView.findViewById(R.id.uses_app);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every branch below sets each view, because a recycled row would otherwise keep the
		// previous contact's text or images.
		viewHolder.name.setText((item.displayName != null ? item.displayName : "") + ":");
        if(item.phoneNumber != null && item.phoneNumber .length() > 0) {
            viewHolder.subtitle.setText(item.phoneNumber);
        } else {
            if(item.email != null && item.email .length() > 0) {
                viewHolder.subtitle.setText(item.email);
            } else {
                if(item.isGroup) {
                    XMPPTransfer connection = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), true);
                    XMPPTransfer.GroupMember []groupmember = connection.getChatGroupUsers(item.userId);
                    String s = "";
                    if(groupmember != null && groupmember.length > 0) {
                        for(int j = 0; j < groupmember.length; ++j) {
                            // Falls back to the second lookup when the first yields null or empty,
                            // and to "?" when both do.
                            String username = XMPPTransfer.getStringFromContactDBbyUserid(groupmember[j].userid, 2);
                            if(username == null || username.equals(""))
                                username = XMPPTransfer.getStringFromContactDBbyUserid(groupmember[j].userid, 3);

                            if(j > 0)
                                s += ", ";
                            // Checked after the separator is added, so once the list passes 88
                            // characters it ends with ", ..." and the remaining members are
                            // skipped.
                            if(s.length() > 88) {
                                s += "...";
                                break;
                            }

                            if(username != null && username.length() > 0)
                                s += username;
                            else
                                s += "?";
                        }
                    }
                    viewHolder.subtitle.setText(s);
                } else {
                    viewHolder.subtitle.setText("");
                }
            }
        }

        //Blocked contacts
		if(item.blocked) {
			viewHolder.contactPic.setImageResource(R.drawable.user_profile_blocked);
		} else {
			Uri uri = XMPPTransfer.getContactImageURIbyUserid(item.userId);
			if(uri != null && !uri.equals(Uri.EMPTY)) {
				viewHolder.contactPic.setImageURI(uri);
			} else {
				viewHolder.contactPic.setImageResource(item.isGroup ? R.drawable.user_group : R.drawable.user_profile);
			}
		}

        if(item.userId != null && item.userId .length()==32) {
            viewHolder.appPic.setImageResource(R.drawable.love_icon);
        } else {
            // Cleared explicitly for the same recycling reason.
            viewHolder.appPic.setImageDrawable(null);
        }
		return convertView;
	}

}
