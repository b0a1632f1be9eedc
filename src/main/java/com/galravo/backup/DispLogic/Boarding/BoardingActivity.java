/*
 * Runs a first-launch flow in which the user pages through calendar, audio, video and images and
 * accepts or dismisses each one. Accepted types collect in selectionListTypes, which starts with
 * CONTACTS. The RecyclerView adapter reads that list directly to show the chosen items. The pager
 * starts on its last page, and each accept or dismiss moves one page toward index 0. After page 0,
 * the selections are written into GProp.currentSyncProfile, the main screen is started, and the
 * user key is saved to default shared preferences. startActivityIfNeeded compares that saved key
 * with the current user so the flow runs once per user.
 */
package com.galravo.backup.DispLogic.Boarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.CustomComponents.PageIndicator;
import com.galravo.backup.R;
import com.galravo.backup.network.NetSettings;

import java.util.ArrayList;

/**
 * This activity does two things:
 *  - displays a pager, so the user can scroll through all options and select what to backup initially
 *  - displays a RecycleView which, shows the selected options (by the user)
 *  at the bottom of the screen.
 *
 *  The type of items to select are represented with BoardingItemType and they are part of the "items" recycle.
 */
public class BoardingActivity extends AppCompatActivity implements IOnBoardingItemActionListener {

    /**
     * Preference key where finalizeBoarding saves the user identifier; startActivityIfNeeded reads
     * it back to decide whether to show the flow again.
     */
    private static final String SHARED_PREF_BOARDING_FOR_UKEY = "SHARED_PREF_BOARDING_FOR_UKEY";

    /**
     * Gets delete taps from each SelectedItem row and removes the type that row is bound to, read
     * from its mType.
     */
    private final IItemDeleteListener itemDeleteClickListener = new IItemDeleteListener() {
        @Override
        public void onItemDeleteClicked(SelectedItem selectedItem) {
            removeSelectedType(selectedItem.mType);
        }
    };

    private RecyclerView mSelectedItemsRecycler = null;
    private ViewPager mViewPager = null;
    private PageIndicator mPageIndicator = null;

    private FragmentPagerAdapter mPagerAdapter = null;

    /**
     * Backed directly by selectionListTypes: the row count is the list size and row i shows the
     * type at index i, so each list change must be followed by notifyDataSetChanged to keep rows
     * and list in step.
     */
    private RecyclerView.Adapter<SelectedItem> mSelectedItemsAdapter = new RecyclerView.Adapter<SelectedItem>() {

        @Override
        public SelectedItem onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View view = inflater.inflate(R.layout.on_boarding_selected_item, null);
            return new SelectedItem(view);
        }

        @Override
        public void onBindViewHolder(SelectedItem holder, int position) {
            holder.setType(selectionListTypes.get(position));
            holder.seItemDeleteClickListener(itemDeleteClickListener);
        }

        @Override
        public int getItemCount() {
            return selectionListTypes.size();
        }
    };

    /**
     * Ordered selection kept free of duplicates by addItemType; CONTACTS is added in onCreate
     * before the adapter is attached.
     */
    private ArrayList<BoardingItemType> selectionListTypes = new ArrayList<>();


    /**
     * Returns false and changes nothing if the type is already listed; identity comparison is
     * exact for enum constants. Example: with [CONTACTS, AUDIO], adding AUDIO returns false, while
     * adding VIDEO gives [CONTACTS, AUDIO, VIDEO] and returns true.
     */
    private boolean addItemType(BoardingItemType itemType) {
        for (BoardingItemType item : selectionListTypes) {
            if (item == itemType) {
                return false;
            }
        }

        selectionListTypes.add(itemType);
        mSelectedItemsRecycler.smoothScrollToPosition(mSelectedItemsAdapter.getItemCount());
        if (mSelectedItemsAdapter != null) {
            mSelectedItemsAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Removes the type if present and refreshes the rows; a type not in the list leaves it and the
     * rows unchanged. Example: from [CONTACTS, AUDIO], removing VIDEO does nothing and removing
     * AUDIO leaves [CONTACTS].
     */
    private void removeSelectedType(BoardingItemType type) {
        for (int i = 0; i < selectionListTypes.size(); i++) {
            if (type == selectionListTypes.get(i)) {
                // remove(Object) drops the single matching entry, and the break right after stops
                // the index loop from running on over the shortened list.
                selectionListTypes.remove(type);
                if (mSelectedItemsAdapter != null) {
                    mSelectedItemsAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.on_boarding_activity);

        mSelectedItemsRecycler = (RecyclerView) findViewById(R.id.on_boarding_selected_items);
        mViewPager = (ViewPager) findViewById(R.id.on_boarding_pager);
        mViewPager.setAdapter(mPagerAdapter);

        // Four pages in this order; CONTACTS and MESSAGES get no page, so they are never offered
        // here.
        mPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            BoardingItemType[] mAvailableTypes = {BoardingItemType.CALENDAR, BoardingItemType.AUDIO,
                    BoardingItemType.VIDEO, BoardingItemType.IMAGES};

            @Override
            public Fragment getItem(int position) {
                return BoardingItemPage.getInstance(mAvailableTypes[position]);
            }

            @Override
            public int getCount() {
                return mAvailableTypes.length;
            }
        };


        mPageIndicator = (PageIndicator) findViewById(R.id.on_boarding_page_indicator);
        // Tells the indicator there are four pages, taken from the adapter so the two stay in
        // step.
        mPageIndicator.setTotalPages(mPagerAdapter.getCount());
        // Only page selection matters: it moves the indicator dot, and the scroll callbacks are
        // left empty.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPageIndicator.setCurrentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter built above is attached here, after it exists.
        mViewPager.setAdapter(mPagerAdapter);
        // Starts on index 3 (IMAGES); moveToNextPageLogic walks back through 2 (VIDEO) and 1
        // (AUDIO) to 0 (CALENDAR).
        mViewPager.setCurrentItem(mPagerAdapter.getCount() - 1);

        /** By default choice is contacts **/
        addItemType(BoardingItemType.CONTACTS);
        // Attached after CONTACTS is already in the list, so the first layout shows it.
        mSelectedItemsRecycler.setAdapter(mSelectedItemsAdapter);
    }

    /**
     * Accepting adds the type, which does nothing if it is already chosen, then advances one page.
     */
    @Override
    public void onItemAccepted(BoardingItemType boardingItemType) {
        addItemType(boardingItemType);
        moveToNextPageLogic();
    }

    /**
     * Dismissing removes the type if an earlier accept added it, so a page the user swipes back to
     * can change its answer; then advances.
     */
    @Override
    public void onDismissed(final BoardingItemType boardingItemType) {
        removeSelectedType(boardingItemType);
        moveToNextPageLogic();
    }

    /**
     * Moves one page toward index 0 with animation; a decision made on page 0 ends the flow.
     * Example: from page 2 it goes to page 1, and on page 0 it calls finalizeBoarding.
     */
    private void moveToNextPageLogic() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else {
            finalizeBoarding();
        }
    }


    /**
     * Marks one or more Backup profile items selected for each chosen type. File expands to the
     * audio, video and image items, Messages expands to SMS and Email, and any other type selects
     * its own contentType. Example: [CONTACTS, AUDIO, MESSAGES] selects Contact, Audio_File, SMS
     * and Email.
     */
    private void finalizeBoarding() {

        // Replaces the current profile with defSyncProfile.clone() before any item is marked, so
        // selections start from the default profile.
        GProp.currentSyncProfile = GProp.defSyncProfile.clone();
        for (BoardingItemType type : selectionListTypes) {
            if (type.contentType == DBconstans.ContentType.File) {
                GProp.currentSyncProfile.getProfileItem(DBconstans.ContentType.Audio_File, DBconstans.BackupActionType.Backup).setSelected(true);
                GProp.currentSyncProfile.getProfileItem(DBconstans.ContentType.Video_File, DBconstans.BackupActionType.Backup).setSelected(true);
                GProp.currentSyncProfile.getProfileItem(DBconstans.ContentType.Image_File, DBconstans.BackupActionType.Backup).setSelected(true);
            } else if (type.contentType == DBconstans.ContentType.Messages) {
                GProp.currentSyncProfile.getProfileItem(DBconstans.ContentType.SMS, DBconstans.BackupActionType.Backup).setSelected(true);
                GProp.currentSyncProfile.getProfileItem(DBconstans.ContentType.Email, DBconstans.BackupActionType.Backup).setSelected(true);
            } else
                GProp.currentSyncProfile.getProfileItem(type.contentType, DBconstans.BackupActionType.Backup).setSelected(true);
        }

        // Closes this screen and opens whatever activity handles the "com.galravo.PARTNER_MAIN"
        // intent action.
        finish();
        startActivity(new Intent("com.galravo.PARTNER_MAIN"));

        // Same choice of key as startActivityIfNeeded: the app username for SMILE_012 and
        // user_msisdn for any other profile, so the saved value matches on the next check.
        final String username = ((NetSettings.profile == NetSettings.ProfileName.SMILE_012)
                ? GProp.appProperties.getUsername() : GProp.user_msisdn);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SHARED_PREF_BOARDING_FOR_UKEY, username).apply();
    }

    /**
     * Leaves out the super call, so back is ignored; the screen closes only through
     * finalizeBoarding.
     */
    @Override
    public void onBackPressed() {
        // You cannot press back here. You have to choose something!
    }

    /**
     * Starts this activity and returns true when the saved key differs from the current user's
     * key. It returns false when NetSettings.profile is null or the keys match. Before any
     * finalizeBoarding, the saved value is the default passed to getString here.
     */
    public static boolean startActivityIfNeeded(Context context) {

        final String prevUsername = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_BOARDING_FOR_UKEY, "");

        // Needed before the switch, since switching on a null enum throws NullPointerException.
        if (NetSettings.profile == null) {
            return false;
        }

        switch (NetSettings.profile) {
            case SMILE_012:
                if (TextUtils.equals(prevUsername, GProp.appProperties.getUsername())) {
                    return false;
                }
                break;
            // Any profile other than SMILE_012 is keyed by user_msisdn.
            default:
                if (TextUtils.equals(prevUsername, GProp.user_msisdn)) {
                    return false;
                }
        }

        context.startActivity(new Intent(context, BoardingActivity.class));
        return true;
    }
}
