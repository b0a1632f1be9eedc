/*
 * Lists the onboarding choices, each linking a backup content type to the resources the screens
 * show. The icon is used in the selected-item row, the logo on the pager page, and the title in
 * both places. The constructor takes the logo before the title, which differs from the order of
 * the fields.
 */
package com.galravo.backup.DispLogic.Boarding;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.R;

public enum BoardingItemType {

    /**
     * Logo is 0, but CONTACTS has no pager page; it only appears as a preselected row.
     */
    CONTACTS(DBconstans.ContentType.Contact, R.drawable.ico_boarding_icon_contact,
            0, R.string.on_boarding_item_type_contacts),
    CALENDAR(DBconstans.ContentType.Meeting, R.drawable.ico_boarding_icon_calendar,
            R.drawable.ico_boarding_item_calendar, R.string.on_boarding_item_type_my_calendar),
    VIDEO(DBconstans.ContentType.Video_File, R.drawable.ico_boarding_icon_video_default,
            R.drawable.ico_boarding_item_video, R.string.on_boarding_item_type_video),
    IMAGES(DBconstans.ContentType.Image_File, R.drawable.ico_boarding_icon_camera_default,
            R.drawable.ico_boarding_item_video, R.string.on_boarding_item_type_images),
    /**
     * Its Messages content type is expanded by finalizeBoarding into SMS and Email.
     */
    MESSAGES(DBconstans.ContentType.Messages, R.drawable.ico_boarding_icon_email,
            R.drawable.ico_boarding_item_email, R.string.on_boarding_item_type_messages),
    AUDIO(DBconstans.ContentType.Audio_File, R.drawable.ico_home_cloud_audio_default,
            R.drawable.ico_boarding_item_audio, R.string.on_boarding_item_type_audio);

    public final DBconstans.ContentType contentType;
    public final int iconResourceID;
    public final int titleResource;
    public final int logoResourceID;

    /**
     * Arguments are (contentType, icon, logo, title); each entry above follows this order.
     */
    BoardingItemType(DBconstans.ContentType contentType, int iconResourceID, int logoResourceID, int titleResource) {
        this.contentType = contentType;
        this.iconResourceID = iconResourceID;
        this.titleResource = titleResource;
        this.logoResourceID = logoResourceID;
    }
}
