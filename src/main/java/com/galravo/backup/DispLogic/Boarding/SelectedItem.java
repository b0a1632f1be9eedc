/*
 * A RecyclerView row that shows one selected type's icon and title with a delete button. setType
 * fills in the views and hides the button for CONTACTS so it cannot be removed. The click handler
 * reads the listener only when tapped, so seItemDeleteClickListener may be called after setType,
 * which is the order the activity's adapter uses.
 */
package com.galravo.backup.DispLogic.Boarding;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.R;

class SelectedItem extends RecyclerView.ViewHolder {

    ImageView mImageView = null;
    ImageButton mImageButton = null;
    TextView mTextView = null;
    IItemDeleteListener listener = null;
    /**
     * The type last bound by setType; the delete listener reads it to know what to remove.
     */
    BoardingItemType mType = null;

    SelectedItem(View itemView) {
        super(itemView);

        mImageView = (ImageView) itemView.findViewById(R.id.on_boarding_selected_item_logo);
        mImageButton = (ImageButton) itemView.findViewById(R.id.on_boarding_selected_item_logo_x);
        mTextView = (TextView) itemView.findViewById(R.id.on_boarding_selected_item_logo_title);
    }

    void setType(BoardingItemType type) {
        mType = type;

        mImageView.setImageResource(type.iconResourceID);
        mTextView.setText(type.titleResource);
        // The handler passes the holder itself, so the receiver reads mType as it stands at the
        // moment of the click.
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDeleteClicked(SelectedItem.this);
                }
            }
        });

        // Visibility is set in both branches because rows are reused: a row that showed CONTACTS
        // may later show a removable type.
        switch (type) {
            case CONTACTS:
                /** Only contacts cannot be removed */
                mImageButton.setVisibility(View.GONE);
                break;
            default:
                mImageButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Stored and read at click time; while it is null, taps on delete do nothing.
     */
    void seItemDeleteClickListener(IItemDeleteListener listener) {
        this.listener = listener;
    }
}
