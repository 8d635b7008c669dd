/*
 * Lists the members of one chat group in sections ordered by member type, with a final "+" row for
 * adding contacts. When opened with "selectMembers", it also lets the user tick members and
 * returns their ids as the activity result. onCreate loads the members, sets each name and type,
 * sorts them, restores saved ticks and attaches MemberAdapter. Clicks, checkbox changes, deletions
 * and additions all change the shared groupUsers list and then call updateResult. Adapter
 * positions index groupUsers directly, and bindView stores each row's position as its view tag.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misatix.android.lovenotes.IconContextMenu.IconContextMenuOnClickListener;
import com.misatix.android.lovenotes.XMPPTransfer.GroupMember;
import com.misatix.android.lovenotes.XMPPTransfer.XMPPContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemberActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Kept sorted by type and then by name. The "+" row has the highest type (5), so it stays
	 * last, and onListItemClick relies on that.
	 */
	private ArrayList<GroupMember> groupUsers;
	private String groupId;
	/**
	 * From the "selectMembers" extra. It turns on the checkboxes, the send action and the result
	 * list.
	 */
	private boolean selectMembers;
	/**
	 * Stays null when the intent has no "lastMsgUsers" extra.
	 */
	private ArrayList<String> messageUserIds;
	
	@Override
    protected void onStart() 
	{
		super.onStart();
		App.setCurrentActivity(this.getLocalClassName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		selectMembers = getIntent().getBooleanExtra("selectMembers", false);
		setTitle(App.getContext().getResources().getString(selectMembers ? R.string.sendTo : R.string.members));
		groupId = getIntent().getStringExtra("groupId"); 
		String msgSender = getIntent().getStringExtra("msgSender");
		String[] lastMsgUsers = getIntent().getStringArrayExtra("lastMsgUsers");
		if (lastMsgUsers!=null)
			messageUserIds = new ArrayList<String>(Arrays.asList(lastMsgUsers));

		// This instance fetches the group and also serves as the outer instance for the
		// GroupMember objects created below.
		XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
		GroupMember[] members = xmppTransfer.getChatGroupUsers(groupId);

		groupUsers = new ArrayList<GroupMember>();
		for (GroupMember member : members)
		{
			String nameFromContact = XMPPTransfer.getStringFromContactDBbyUserid(member.userid, 2);
			String phonenrFromContact = XMPPTransfer.getStringFromContactDBbyUserid(member.userid, 4);
			
			// A missing phone number or name leaves only the known part in the displayed name.
			if (nameFromContact == null && phonenrFromContact == null)
				member.name = "?";
			else if (phonenrFromContact == null)
				member.name = nameFromContact;
			else if (nameFromContact == null)
				member.name = phonenrFromContact; 
			else	
				member.name = nameFromContact+" ("+phonenrFromContact+")";

			// The first matching case wins. The message sender gets type 0, the other recent
			// message users get type 1, and everyone else is sorted by recent activity. Only types
			// 0 and 1 get a default check here.
			if (msgSender!= null && msgSender.equals(member.userid))
			{
				member.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(member.userid, 10);	// checked unless flag 10 is set for the contact
				member.type = 0;
				groupUsers.add(member);
			} 
			else if (messageUserIds!=null && messageUserIds.contains(member.userid))
			{
				member.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(member.userid, 10);	// checked unless flag 10 is set for the contact
				member.type = 1;
				groupUsers.add(member);
			}
			else
			{
				// Seconds since the epoch, so member.lastTime is compared in seconds. The window
				// is 60*60*24*30 = 2,592,000 seconds, so a member last seen 40 days ago gets type
				// 4.
				long currentTimeStamp = System.currentTimeMillis() / 1000L; 
				if (member.lastTime > currentTimeStamp - (60*60*24*30))	// active within the last 30 days
				{ 
					if (member.state == 1) 
					{	
						member.type = 2; // approved active
						groupUsers.add(member);
					}
					else 
					{
						member.type = 3; // other active
						groupUsers.add(member);
					}
				} else
				{
					member.type = 4; // display older users at the end as unactive
					groupUsers.add(member);
				}
			}
		}
		
		// The "+" row has no userid. It only opens the add dialog in onListItemClick.
		GroupMember addMember = xmppTransfer.new GroupMember();
		addMember.name = "+";
		addMember.type = 5;
		addMember.checked = false;
		groupUsers.add(addMember);
		
		// Sorts by ascending type, then by name within a type. For example, ("Zed", type 0) comes
		// before ("Bob", type 2), and two type 2 members are ordered alphabetically.
		Collections.sort(groupUsers, new Comparator<GroupMember>()
		{
		     public int compare(GroupMember o1, GroupMember o2)
		     {
		    	 if ((o1.type != o2.type))
		    		 return (int)(o1.type - o2.type);
		    	 else	// sort membertypes by name
		    		 return o1.name.compareTo(o2.name);
			 }
		});
		
		// A restored state replaces the default checks set above for every row, so a member
		// missing from the saved string becomes unchecked.
		if (savedInstanceState != null) 
		{
			String checked = savedInstanceState.getString("checked");
			// The saved value is ":"-joined ids, split apart so only whole ids count as checked.
			if (checked != null)
			{
				for (GroupMember member : groupUsers)	
					member.checked = Arrays.asList(checked.split(":")).contains(member.userid);
			}
		}
		
		setListAdapter(new MemberAdapter());
		this.getListView().setLongClickable(true);
		this.getListView().setOnItemLongClickListener(new OnItemLongClickListener() 
		{
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id)
		    {
                // A list holding only the "+" row offers no delete menu.
                if (view != null && groupUsers.size()>1)	// do not delete on single item!
                {
            		final GroupMember gm = groupUsers.get(pos);
            		if (gm.type == 5) return true;	// disable menu at "+" adding
            		
					IconContextMenu iconContextMenu = new IconContextMenu(GroupMemberActivity.this);
					// This menu id is matched in the click handler below.
					iconContextMenu.addItem(R.string.delete, R.drawable.delete, 2379001);
					iconContextMenu.setOnClickListener(new IconContextMenuOnClickListener() 
					{
						public void onClick(int menuId) 
						{
							if (menuId == 2379001)
							{
								// The member is removed from the stored group and from the list.
								// pos is used as the groupUsers index because adapter positions
								// match list indices.
								XMPPTransfer.deleteChatGroupUser(groupId, gm.userid);
						    	groupUsers.remove(pos);
						    	if (selectMembers)
						    		updateResult();
						    	((MemberAdapter)GroupMemberActivity.this.getListView().getAdapter()).notifyDataSetChanged();
						    	GroupMemberActivity.this.getListView().invalidateViews();
							}
						}
					});
					iconContextMenu.createMenu(gm.name, 0).show();
                } 
                return true;
		    }
		});
		this.getListView().setBackgroundColor(Color.BLACK);	// black background
		
		// In select mode the result is filled right away, so leaving without changes still returns
		// the default checked ids.
		if (selectMembers)
			updateResult();
		else
		    setResult(RESULT_OK, null);
	}
	
	/**
	 * Rebuilds the result from scratch each time it is called: an Intent whose "userids" extra
	 * holds the id of every checked row. Each change to the checks calls it, so the result matches
	 * the list whenever the activity finishes.
	 */
	void updateResult()
	{
		ArrayList<String> useridlist = new ArrayList<String>();
		for (GroupMember member : groupUsers)
		{
			if (member.checked)
				useridlist.add(member.userid);
		}
		Intent outdata = new Intent();
		outdata.putStringArrayListExtra("userids", useridlist);
		setResult(RESULT_OK, outdata);		
	}
	
	
    /**
     * Saves the checked ids as one string with each id prefixed by ":". For example, checked ids a
     * and c give ":a:c", which onCreate splits again on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
		Log.d("GroupMemberActivity", "onSaveInstanceState()");
    	try
    	{
	    	String checked = "";
			for (GroupMember member : groupUsers)	
				if (member.checked)
					checked += (":" + member.userid);
			outState.putString("checked", checked);
    	}
    	catch (RuntimeException e) { e.printStackTrace(); }
        super.onSaveInstanceState(outState);
    }
	

	/**
	 * Reads groupUsers directly, so the data-changed notifications after list edits are what make
	 * it show them. Every row gets item id 0.
	 */
	class MemberAdapter extends BaseAdapter 
	{
		@Override
		public int getViewTypeCount() 
	    {
	    	return 1;
	    }
		
		public int getCount() 
		{
			return(groupUsers.size());
	    }
			
	    public Object getItem(int position) 
	    {
	    	return(groupUsers.get(position));
	    }
			
	    public long getItemId(int position) 
	    {
	    	return(0);
		}
			
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	View row=convertView;
	         	
	    	if (row == null) 
	    		row = getLayoutInflater().inflate(R.layout.group_member_row, parent, false);
			
	    	bindView(position, row);
			return(row);
		}
	        
	    private void bindView(int position, View row) 
	    {
			// The tag is set before the checkbox is touched. A listener still attached to a reused
			// row then reads this row's position and writes back the value its member already
			// holds.
			row.setTag(position);
			TextView hdr = (TextView)row.findViewById(R.id.sectionHeader);
			GroupMember member = groupUsers.get(position);
			
			// Because the list is sorted, a header appears only on the first row of each type run.
			// For types [0, 2, 2, 5], headers show at positions 0, 1 and 3.
			if (position == 0 || groupUsers.get(position-1).type != member.type)
			{
				hdr.setVisibility(View.VISIBLE);
				switch ((int)member.type)
				{
					case 0:
						hdr.setText(GroupMemberActivity.this.getString(R.string.membertypeLastSender));
					    break;
	
					case 1:
						hdr.setText(GroupMemberActivity.this.getString(R.string.membertypeLastMessage));
					    break;
	
					case 2:
						hdr.setText(GroupMemberActivity.this.getString(R.string.membertypeApprovedActive));
					    break;
	
					case 3:
						hdr.setText(GroupMemberActivity.this.getString(R.string.membertypeOtherActive));
					    break;
	
					case 4:
						hdr.setText(GroupMemberActivity.this.getString(R.string.membertypeInactive));
					    break;
	
					case 5:
						hdr.setText(GroupMemberActivity.this.getString(R.string.membertypeAddFurther));
					    break;
				}
			} else
				hdr.setVisibility(View.GONE);

			
			CheckBox contactCheckbox = (CheckBox)row.findViewById(R.id.use_contact);
			if (member.type == 5)
				contactCheckbox.setVisibility(View.GONE);
			else
				contactCheckbox.setVisibility(View.VISIBLE);
			contactCheckbox.setChecked(member.checked);
			// Outside select mode every checkbox is hidden, including those set visible just
			// above.
			if (selectMembers)
				contactCheckbox.setOnCheckedChangeListener(GroupMemberActivity.this);
			else
				contactCheckbox.setVisibility(View.GONE);
			
			// profile image and name
			ImageView profileImage = (ImageView)row.findViewById(R.id.profile_pic);
			// The "+" row shows no image. A member shows the default profile drawable when the
			// lookup returns null or Uri.EMPTY.
			Uri contactImageUri = XMPPTransfer.getContactImageURIbyUserid(member.userid);
			if (member.type == 5)
				profileImage.setImageDrawable(null);
			else
			{
				if (contactImageUri!=null && !contactImageUri.equals(Uri.EMPTY))
					profileImage.setImageURI(contactImageUri);
				else
					profileImage.setImageResource(R.drawable.user_profile);
			}

			String used_contact_txt = member.name;
			TextView contactTextView = (TextView)row.findViewById(R.id.name);
			contactTextView.setText(used_contact_txt);
			
	    }
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) 
	{
		if (l != null)
			super.onListItemClick(l, v, position, id);
		
		// The last position is always the "+" row. Tapping it offers registered, non-group
		// contacts that are not yet listed, except those whose registered number equals the fixed
		// value compared below.
		if (position == groupUsers.size()-1)
		{
			AlertDialog.Builder add_group_alert = new AlertDialog.Builder(this);
			add_group_alert.setTitle(App.getContext().getResources().getString(R.string.addToGroup));
			
			final List<XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
			ArrayList<String> listStr = new ArrayList<String>();
			final ArrayList<GroupMember> newUsers = new ArrayList<GroupMember>();
			
			final XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
			for (XMPPContact contact : contacts)
			{
				if (contact.isGroup == 0)
				{
					boolean isUnkown = true;
					for (GroupMember gm : groupUsers)
					{
						if (gm.userid != null && gm.userid.equals(contact.userid))
						{
							isUnkown = false;
							break;
						}
					}
					if (isUnkown)
					{
						if (contact.regPhonenumber == null || !contact.regPhonenumber.equals("55566727777877678"))
						{ 
							GroupMember gm = xmppTransfer.new GroupMember();
							gm.name = contact.name+" ("+contact.orgPhonenumber+")";
							gm.userid = contact.userid;
							gm.checked = false;
							gm.state = 1;
							gm.type = 4;
							newUsers.add(gm);
						}
					}
				}
			}
			// With no candidates, no dialog is shown and the tap has no effect.
			if (newUsers.size()>0)
			{
				Collections.sort(newUsers, new Comparator<GroupMember>()
				{
				     public int compare(GroupMember o1, GroupMember o2)
				     {
						 return o1.name.compareTo(o2.name);	// sort members by name
					 }
				});
				
				for (GroupMember gm : newUsers)
					listStr.add(gm.name);
				final String[] items = listStr.toArray(new String[listStr.size()]);
				add_group_alert.setMultiChoiceItems(items, null, 
						new DialogInterface.OnMultiChoiceClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which, boolean isChecked) 
				    {
						// which indexes newUsers because the dialog items were built from it in
						// the same sorted order.
						newUsers.get(which).checked = isChecked;
				    }
				});
				add_group_alert.setNegativeButton(android.R.string.no, null);
				add_group_alert.setPositiveButton(App.getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int whichButton) 
				    {
				    	AlertDialog d = (AlertDialog)dialog;
				    	// Chosen contacts join with type 4. Re-sorting keeps them before the "+"
				    	// row because 4 is less than 5.
				    	for (int position=0; position<newUsers.size(); position++)	
				    		if (newUsers.get(position).checked) 
				    			groupUsers.add(newUsers.get(position));
				    	Collections.sort(groupUsers, new Comparator<GroupMember>()
						{
						     public int compare(GroupMember o1, GroupMember o2)
						     {
						    	 if ((o1.type != o2.type))
						    		 return (int)(o1.type - o2.type);
						    	 else	// sort membertypes by name
						    		 return o1.name.compareTo(o2.name);
							 }
						});
				    	
						try 
						{
					    	d.dismiss();  
					    } catch (Exception e) { }  // the dialog may already be gone

						getListView().invalidateViews();
				    	
				    	
				    	// Saved as the groupId followed by ":userid" for each checked member;
				    	// updateChatGroupUsers adds or refreshes only those, so members left
				    	// unchecked stay in the stored group.
				    	String usersDB = groupId;
				    	for (GroupMember member : groupUsers)
				    		if (member.checked) 
				    			usersDB += ":"+member.userid;
						xmppTransfer.updateChatGroupUsers(usersDB, false);
						
						if (selectMembers)
							updateResult();
				    }
				});
				AlertDialog a = add_group_alert.create();
				a.show();
			}
		} else	// if not "+" is pushed, update the result intent (if opened for sending a group message)
		{
			// The row's checkbox is set directly as well. Its change listener sets the same value
			// again and calls updateResult a second time.
			if (selectMembers)
			{
				groupUsers.get(position).checked = !groupUsers.get(position).checked;
				CheckBox contactCb = (CheckBox)v.findViewById(R.id.use_contact);
				contactCb.setChecked(groupUsers.get(position).checked);
				updateResult();
			}
		}
	}
	

    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		Log.d("GroupMemberActivity", "onCreateOptionsMenu()");
		if (selectMembers) 
		{
			// Action bar items need API level 11. Older devices get no send item, but the menu
			// still returns true.
			if (Build.VERSION.SDK_INT >= 11) 
			{
				menu.add(0, 2379101, 0, getResources().getString(R.string.sendTo));
				menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.getItem(0).setIcon(R.drawable.send_multi);
			}
		}	
		return(true);
    }

    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId = item.getItemId();
		 
		// Finishing is all that "send" needs, because updateResult has already set the returned
		// ids.
		if (itemId == 2379101) 
		{
            finish();
            return true;        
		}	
		return false;
    }
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Assumes the checkbox sits two levels below the row view that bindView tagged with its
		// position.
		View currentView = (View)buttonView.getParent().getParent();	// the row view holding the position tag
		int position = (Integer)currentView.getTag();
		groupUsers.get(position).checked = isChecked;
		updateResult();
	}
}
