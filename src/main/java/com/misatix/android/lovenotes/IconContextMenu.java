/*
 * Builds a list dialog of entries with text and an icon, and reports the chosen entry's menu id to
 * one listener. Callers add items, set the listener, then call createMenu and show the returned
 * dialog. All items live in one adapter that the dialog reads from, and a tap maps the list
 * position to the item's stored id before the listener is called.
 */
package com.misatix.android.lovenotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    public interface IconContextMenuOnClickListener {
        public void onClick(int menuId);
    }

    /**
     * Holds the added items in insertion order; list positions index straight into this list.
     */
    private IconMenuAdapter menuAdapter = null;
    private Context parentActivity = null;
    private IconContextMenuOnClickListener clickHandler = null;

    public IconContextMenu(Context context) {
        parentActivity = context;

        menuAdapter = new IconMenuAdapter(context);
    }

    public void addItem(int textId, int imgId, int menuId) {
        Resources res = parentActivity.getResources();
        menuAdapter.addItem(new IconContextMenuItem(res, textId, imgId, menuId));
    }
    public void addItem(final String title, int imgId, int menuId) {
        Resources res = parentActivity.getResources();
        menuAdapter.addItem(new IconContextMenuItem(res, title, imgId, menuId));
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        clickHandler = listener;
    }

    /**
     * A null or empty title, or an icon of 0, leaves that part of the dialog unset.
     */
    public Dialog createMenu(String menuTitle, int titleIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        if (menuTitle != null && menuTitle.length() > 0) {
            builder.setTitle(menuTitle);
        }
        if (titleIcon != 0) builder.setIcon(titleIcon);

        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Looks up the tapped position in the adapter and passes on its actionTag; with no
                // listener set, the tap only closes the dialog.
                IconContextMenuItem menuItem = (IconContextMenuItem)menuAdapter.getItem(item);
                if (clickHandler != null) {
                    clickHandler.onClick(menuItem.actionTag);
                }
            }
        });
        builder.setInverseBackgroundForced(true);
        AlertDialog alterdialog = builder.create();
        alterdialog.setOnCancelListener(this);
        alterdialog.setOnDismissListener(this);
        return alterdialog;
    }

    /**
     * Cancelling the dialog, for example with Back, dismisses it; any exception from dismiss is
     * ignored.
     */
    public void onCancel(DialogInterface dialog){
        try {
        	dialog.dismiss();
        } catch(Exception e) {

        }
    }
    public void onDismiss(DialogInterface dialog){
    }

    /**
     * One entry: the display text, an optional icon and the id handed to the listener.
     */
    protected class IconContextMenuItem {
        public final CharSequence text;
        public final Drawable image;
        public final int actionTag;

        public IconContextMenuItem(Resources res, int textId, int imgId, int menuId) {
            text = res.getString(textId);
            // An image id of -1 means no icon; any other id is loaded as a drawable. The second
            // constructor follows the same rule.
            if (imgId != -1) {
                image = res.getDrawable(imgId);
            } else {
            	image = null;
            }
            actionTag = menuId;
        }
        public IconContextMenuItem(Resources res, String titel, int imgId, int menuId) {
            text = titel;
            if (imgId != -1) {
                image = res.getDrawable(imgId);
            } else {
            	image = null;
            }
            actionTag = menuId;
        }
    }

    protected class IconMenuAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();

        public IconMenuAdapter(Context ctx) {
            context = ctx;
        }
        public void addItem(IconContextMenuItem it) {
            mItems.add(it);
        }
        public int getCount() {
            return mItems.size();
        }
        public Object getItem(int position) {
            return mItems.get(position);
        }
        /**
         * Reports the item's menu id as the row id instead of the position.
         */
        public long getItemId(int position) {
            IconContextMenuItem item = (IconContextMenuItem) getItem(position);
            return item.actionTag;
        }

        /**
         * Reuses a recycled TextView when one is offered and builds and styles a new one only
         * otherwise. Text, tag and left icon are set every time, so a reused view never shows a
         * previous item. Padding is 10 dp, the icon gap is 14 dp and the text is 18 sp.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            IconContextMenuItem item = (IconContextMenuItem) getItem(position);
            Resources res = parentActivity.getResources();
            TextView textView;
            if (convertView == null) {
                textView = new TextView(context);
                textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setPadding((int)toPixel(res, 10), (int)toPixel(res, 10), (int)toPixel(res, 10), (int)toPixel(res, 10));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(18f);
                textView.setCompoundDrawablePadding((int)toPixel(res, 14));
            } else {
                textView = (TextView) convertView;
            }
            textView.setTag(item);
            textView.setText(item.text);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
            return textView;
        }

        /**
         * Converts density-independent pixels to screen pixels with the display metrics; for
         * example, 10 dp is 15 px at density 1.5.
         */
        private float toPixel(Resources res, int dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
        }
    }
}
