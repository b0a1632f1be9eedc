/*
 * Wraps cloud-browsing screens in a shared frame with a right-side navigation drawer whose
 * expandable menu switches between image, video, audio, PC and message views, opens settings or
 * terms, and signs out. Both setContentView overrides and the error-view path inflate the frame
 * around the content and then call onCustomCreate, which builds the drawer once per instance. The
 * CLOUD group's child list is static enum state shared by every instance in the process:
 * onSnapshotListRetrieve shows MY_COMPUTER only when a PC snapshot exists and refreshes the
 * adapter. Back handling closes an open drawer first, and otherwise returns to HomeActivity when
 * this is the task root.
 */
package com.galravo.backup.DispLogic.HomePage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapShot;
import com.galravo.backup.AppData.SnapShot.SnapShotList;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.BackupDialog;
import com.galravo.backup.DispLogic.Boarding.BoardingActivity;
import com.galravo.backup.DispLogic.CloudActivity;
import com.galravo.backup.DispLogic.HomeActivity;
import com.galravo.backup.DispLogic.MediaBackup2Activity;
import com.galravo.backup.DispLogic.MediaBackupActivity;
import com.galravo.backup.DispLogic.TermsOfUseActivity;
import com.galravo.backup.R;

import java.util.Iterator;
import java.util.logging.Level;

public class HomeCloudActivityWrapper extends CloudActivity{

    /**
     * Child entries of the drawer's CLOUD group, each carrying the string resource shown as its
     * label.
     */
    private enum MenuItem{
        IMAGES(R.string.home_cloud_images),
        VIDEOS(R.string.home_cloud_video),
        MESSAGES(R.string.home_cloud_messages),
        AUDIO_FILES(R.string.home_cloud_audio_files),
        MY_COMPUTER(R.string.home_cloud_my_computer);

        public final int textResourceID;

        MenuItem(int textResourceID){
            this.textResourceID = textResourceID;
        }
    }

    /**
     * Top-level drawer rows. Only CLOUD has children; the other groups act on a group click. Each
     * group's groupType is 0, and the adapter uses it both as the group id and as the group view
     * type.
     */
    private enum MenuGroup{
        CLOUD(new MenuItem[]{MenuItem.IMAGES, MenuItem.VIDEOS, MenuItem.MESSAGES, MenuItem.AUDIO_FILES, MenuItem.MY_COMPUTER}, 0, R.string.home_cloud_cloud)
        , BACKUP_SETTINGS(null, 0, R.string.home_cloud_backup_settings)
        , TERMS_OF_USE(null, 0, R.string.home_cloud_tos)
        , SIGN_OUT(null, 0, R.string.home_cloud_sign_out)
        ;

        public final int groupType, textResourceID;

        /**
         * Not final: enableMyComputer and disableMyComputer replace this array at runtime. Because
         * enum constants are process-wide, the change is visible to every instance of the
         * activity.
         */
        public MenuItem[] menuItems;

        MenuGroup(MenuItem[] items, int type, int ID){
            menuItems = items;
            this.groupType = type;
            this.textResourceID = ID;
        }

        public int getChildCount(){
            return menuItems == null?0:menuItems.length;
        }

        /**
         * Returns null for any position outside the array, and also when the array is null,
         * instead of throwing.
         */
        public MenuItem getChild(int position){
            try {
                return menuItems[position];
            } catch (Exception e){
                return null;
            }
        }

        /**
         * Has an effect only on CLOUD, the one group with children. The other constants ignore the
         * call.
         */
        private void disableMyComputer(){
            if (this == CLOUD){
                this.menuItems = new MenuItem[]{MenuItem.IMAGES, MenuItem.VIDEOS, MenuItem.MESSAGES, MenuItem.AUDIO_FILES};
            }
        }

        private void enableMyComputer(){
            if (this == CLOUD){
                this.menuItems = new MenuItem[]{MenuItem.IMAGES, MenuItem.VIDEOS, MenuItem.MESSAGES, MenuItem.AUDIO_FILES, MenuItem.MY_COMPUTER};
            }
        }
    }

    /**
     * Stays null until onCustomCreate runs; the back-key handlers check for null before touching
     * the drawer.
     */
    private DrawerLayout mDrawerLayout = null;
    private View mDrawerPage = null;

    private ExpandableListView mMenuListView = null;
    /**
     * Reads MenuGroup.values() on every call, so it shows the current CLOUD child array whenever
     * the list is refreshed with notifyDataSetChanged.
     */
    private BaseExpandableListAdapter mMenuAdapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return MenuGroup.values().length;
        }

        @Override
        public int getChildrenCount(int i) {
            return MenuGroup.values()[i].getChildCount();
        }

        @Override
        public MenuGroup getGroup(int i) {
            return MenuGroup.values()[i];
        }

        @Override
        public MenuItem getChild(int i, int i1) {
            return MenuGroup.values()[i].getChild(i1);
        }

        @Override
        public long getGroupId(int i) {
            return MenuGroup.values()[i].groupType;
        }

        @Override
        public long getChildId(int i, int i1) {
            // Packs the group index into the high 32 bits and the child index into the low 32
            // bits, so each (group, child) pair gets its own id; for example group 1, child 2
            // gives 4294967298.
            return (((long) i) << 32) | i1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            if (view == null){
                // Each group has type 0, so every group row is inflated from the group layout; the
                // item layout is used only for a nonzero type.
                if(getGroupType(i) == 0) {
                    view = LayoutInflater.from(HomeCloudActivityWrapper.this).inflate(R.layout.home_cloud_menu_group_view, null);
                }else {
                    view = LayoutInflater.from(HomeCloudActivityWrapper.this).inflate(R.layout.home_cloud_menu_item_view, null);
                }
            }

            MenuGroup _group = MenuGroup.values()[i];
            ((TextView)view).setText(_group.textResourceID);

            return view;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            if (view == null){
                view = LayoutInflater.from(HomeCloudActivityWrapper.this).inflate(R.layout.home_cloud_menu_item_view, null);
            }

            MenuItem _item = MenuGroup.values()[i].getChild(i1);
            ((TextView)view).setText(_item.textResourceID);

            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // True only for CLOUD, because it is the only group with a non-empty child array.
            return MenuGroup.values()[i].getChildCount()>0;
        }

        @Override
        public int getGroupType(int i) {
            return MenuGroup.values()[i].groupType;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        // For this action, default extras are added only when no snapshot type was passed: a
        // MOBILE snapshot showing image files. They are written before super.onCreate so anything
        // it reads from the intent already sees them.
        if ("il.co.orange.mybox.Home".equals(getIntent().getAction())){
            if (getIntent().getSerializableExtra("EXTRA_SNAPSHOT_TYPE") == null) {
                getIntent().putExtra("EXTRA_SNAPSHOT_TYPE", SnapShot.Type.MOBILE.ordinal());
                getIntent().putExtra("EXTRA_SNAPSHOT_CONTENT_TYPE", DBconstans.ContentType.Image_File.ordinal());
            }
        }
        super.onCreate(savedInstanceState);

        BoardingActivity.startActivityIfNeeded(this);
    }

    /**
     * Cleared when direct loading fails; isToProceedWithIndirectLoading reports it back to the
     * superclass.
     */
    boolean isToResumeWithIndirectLoading = true;

    public void onCustomCreate(Bundle savedInstanceState){
        // Both setContentView overrides and setCloudTextContentView call this method, so the guard
        // builds the drawer only on the first call in an instance.
        if(mDrawerLayout != null){
            return;
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.app_base_drawer_layout);

        //start preparing navigation drawer component
        DrawerLayout.LayoutParams _layOutParams = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        mDrawerPage = LayoutInflater.from(HomeCloudActivityWrapper.this).inflate(R.layout.home_cloud_wrapper_side_bar, null);
        mDrawerPage.setLayoutParams(_layOutParams);
        mDrawerLayout.addView(mDrawerPage);

        mMenuListView = (ExpandableListView) mDrawerPage.findViewById(R.id.home_cloud_menu);
        mMenuListView.setAdapter(mMenuAdapter);
        mMenuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                boolean _returnValue = true;

                // Groups handled here return true and close the drawer. CLOUD falls to default and
                // returns false, which lets the list expand or collapse it as usual.
                switch ((MenuGroup)mMenuAdapter.getGroup(i)){
                    case BACKUP_SETTINGS:
                        startActivity(new Intent("com.galravo.PARTNER_MAIN"));
                        break;
                    case SIGN_OUT:
                        new BackupDialog.Builder()
                                .setTitleTextViewData(R.string.Settings_MyAccount)
                                .setBodyTextViewData(R.string.MyAccount_DialogLogoutMsg)
                                .setPositiveButtonData(R.string.MyAccount_DialogLogoutBtnLogout)
                                .setNegativeButtonData(R.string.MyAccount_DialogLogoutBtnCancel)
                                .setClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        switch (i){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Confirming sign-out blanks the stored keys and
                                                // credentials, persists them with WriteProperties,
                                                // and only then calls killMe.
                                                GProp.appProperties.uKey = "";
                                                GProp.appProperties.smsKey = "";
                                                GProp.appProperties.isCredentialsSaved = false;
                                                GProp.appProperties.setUsername("");
                                                GProp.appProperties.setPassword("");
                                                GProp.WriteProperties();
                                                GProp.killMe(HomeCloudActivityWrapper.this);
                                                break;
                                            default:
                                                //Do nothing
                                        }
                                    }
                                })
                                .setCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .build(HomeCloudActivityWrapper.this)
                                .show();
                        break;
                    case TERMS_OF_USE:
                        HomeCloudActivityWrapper.this.startActivity(new Intent(HomeCloudActivityWrapper.this, TermsOfUseActivity.class));
                        break;
                    default:
                        _returnValue = false;
                        break;
                }

                if (_returnValue){
                    mDrawerLayout.closeDrawer(mDrawerPage);
                }

                return _returnValue;
            }
        });
        mMenuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                // The drawer closes before any branch runs, so it closes even when the tap ends up
                // starting nothing.
                MenuItem _menuItem = (MenuItem) mMenuAdapter.getChild(i, i1);

                mDrawerLayout.closeDrawer(mDrawerPage);

                DBconstans.ContentType _currentContentType = null;
                try {
                    // The current content type comes from the newest historic snap item. If that
                    // fails (for example, the list is empty), it falls back to the intent extra. A
                    // missing extra gives index -1, which throws and is caught, so the value stays
                    // null.
                    _currentContentType = getHistoricSnapItems().get(getHistoricSnapItems().size() - 1).getContentType();
                } catch (Exception e){
                    try{
                        _currentContentType = DBconstans.ContentType.values()[getIntent().getIntExtra("EXTRA_SNAPSHOT_CONTENT_TYPE", -1)];
                    } catch (Exception f){

                    }
                }

                switch (_menuItem){
                    case IMAGES:
                    case AUDIO_FILES:
                    case VIDEOS:
                        Intent _intent = new Intent("com.galravo.backup.CloudView");
                        _intent.putExtra("EXTRA_SNAPSHOT_TYPE", SnapShot.Type.MOBILE.ordinal());
                        // Tapping the type already on screen returns false without starting
                        // anything; for example, tapping VIDEOS while videos are shown starts no
                        // activity.
                        switch (_menuItem){
                            case IMAGES:
                                if(_currentContentType == DBconstans.ContentType.Image_File){
                                    return false;
                                }
                                _intent.putExtra("EXTRA_SNAPSHOT_CONTENT_TYPE", DBconstans.ContentType.Image_File.ordinal());
                                break;
                            case VIDEOS:
                                if(_currentContentType == DBconstans.ContentType.Video_File){
                                    return false;
                                }
                                _intent.putExtra("EXTRA_SNAPSHOT_CONTENT_TYPE", DBconstans.ContentType.Video_File.ordinal());
                                break;
                            case AUDIO_FILES:
                                if(_currentContentType == DBconstans.ContentType.Audio_File){
                                    return false;
                                }
                                _intent.putExtra("EXTRA_SNAPSHOT_CONTENT_TYPE", DBconstans.ContentType.Audio_File.ordinal());
                                break;
                        }
                        HomeCloudActivityWrapper.this.startActivity(_intent);
                        return true;
                    case MY_COMPUTER:
                        // PC snapshots get no content type extra and no check against the current
                        // type, so the view is always restarted.
                        _intent = new Intent("com.galravo.backup.CloudView");
                        _intent.putExtra("EXTRA_SNAPSHOT_TYPE", SnapShot.Type.PC.ordinal());
                        HomeCloudActivityWrapper.this.startActivity(_intent);
                        return true;
                    case MESSAGES:
                        // If this activity is already the SMS web view, nothing is started. A
                        // failure to start it is logged, not rethrown.
                        if ("com.vayosot.backup.SmsWebView".equals(getIntent().getAction())){
                            return false;
                        }else {
                            try {
                                HomeCloudActivityWrapper.this.startActivity(new Intent("com.vayosot.backup.SmsWebView"));
                            } catch (Exception e) {
                                BackupLog.log(Level.SEVERE, "Unable to start sms webView form", e);
                            }
                        }
                        return true;
                }

                return false;
            }
        });
        // Index 0 is CLOUD, so its submenu starts open.
        mMenuListView.expandGroup(0);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    public void onOpenDrawer(View view){
        mDrawerLayout.openDrawer(mDrawerPage, true);
    }

    public void onCloseDrawer(View view){
        mDrawerLayout.closeDrawer(mDrawerPage, true);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task.
     * EXTRA_DONT_START_CLOUD is set so HomeActivity can skip opening the cloud screen again. The
     * view argument may be null, as in onBackPressed.
     */
    public void onHomePressed(View view){
        Intent _intent = new Intent(HomeCloudActivityWrapper.this, HomeActivity.class);
        _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        _intent.putExtra("EXTRA_DONT_START_CLOUD", true);
        finish();
        startActivity(_intent);
    }

    @Override
    public void setContentView(View view){
        // Wraps the caller's content in the drawer frame before it reaches the superclass, then
        // sets up the drawer on the new hierarchy.
        super.setContentView(prepareWrappedView(HomeCloudActivityWrapper.this, view));
        onCustomCreate(getIntent().getExtras());
    }

    @Override
    public void setContentView(int layoutResID){
        super.setContentView(prepareWrappedView(HomeCloudActivityWrapper.this, layoutResID));

        onCustomCreate(getIntent().getExtras());
    }

    /**
     * Removes the placeholder stub and inserts the given view at the stub's child index, so the
     * view takes the stub's place among its siblings.
     */
    private static View prepareWrappedView(Context context, View view){
        ViewGroup _wrapper = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.home_cloud_wrapper, null);

        ViewStub _stub = (ViewStub) _wrapper.findViewById(R.id.home_cloud_stub);
        int _index = _wrapper.indexOfChild(_stub);
        _wrapper.removeView(_stub);
        _wrapper.addView(view, _index);

        return _wrapper;
    }

    /**
     * ViewStub.inflate replaces the stub in its parent with the inflated layout, which leaves the
     * content at the stub's position.
     */
    private static View prepareWrappedView(Context context, int layoutResID){
        ViewGroup _wrapper = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.home_cloud_wrapper, null);

        ViewStub _stub = (ViewStub) _wrapper.findViewById(R.id.home_cloud_stub);
        _stub.setLayoutResource(layoutResID);
        _stub.inflate();

        return _wrapper;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While the drawer is open, the back key only closes it and is consumed.
                if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerPage)){
                    mDrawerLayout.closeDrawer(mDrawerPage);
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed(){
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerPage)){
            mDrawerLayout.closeDrawer(mDrawerPage);
            return;
        }

        // When this is the last activity in its task, back goes to HomeActivity through
        // onHomePressed instead of leaving the app.
        if(isTaskRoot()){
            onHomePressed(null);
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void OnResolvingDirectLoadingFailed(){
        super.OnResolvingDirectLoadingFailed();

        // Cleared before the error view is shown, so isToProceedWithIndirectLoading returns false
        // from then on.
        isToResumeWithIndirectLoading = false;

        setCloudTextContentView(null);
    }

    @Override
    protected boolean isToProceedWithIndirectLoading(){
        return isToResumeWithIndirectLoading;
    }

    @Override
    protected void setCloudTextContentView(int textResID){
        setCloudTextContentView(getString(textResID));
    }

    @Override
    protected void setCloudTextContentView(String text){
        // Shows the error layout inside the same drawer frame.
        super.setContentView(prepareWrappedView(HomeCloudActivityWrapper.this, R.layout.home_cloud_error));
        onCustomCreate(getIntent().getExtras());
    }

    public void onSelectDataForBackup(View view){
        // Chooses the grid-style or list-style media backup screen according to the provider
        // setting. The action type is passed by enum name, and this activity finishes after
        // starting it.
        Intent _intent = new Intent(HomeCloudActivityWrapper.this,
                GProp.ProviderSetting.isMediaViewGridEnabled()?MediaBackup2Activity.class:MediaBackupActivity.class);
        _intent.putExtra("EXTRA_BACKUP_ACTION_TYPE", DBconstans.BackupActionType.MediaBackup.name());
        startActivity(_intent);
        finish();
    }

    @Override
    protected void onSnapshotListRetrieve(final SnapShotList results){
        // A single PC snapshot enables MY_COMPUTER, and the method returns at the first one found.
        // For example, with three snapshots where the second is PC, the loop stops at the second.
        try {
            Iterator<SnapShot> _iterator = results.getSnapshots().iterator();
            while (_iterator.hasNext()) {
                if (_iterator.next().getType() == SnapShot.Type.PC) {
                    MenuGroup.CLOUD.enableMyComputer();
                    return;
                }
            }

            MenuGroup.CLOUD.disableMyComputer();
        } catch (NullPointerException e){
            //Do nothing
        } finally {
            // Runs on every path, including the early return after a PC match, so the drawer
            // always reflects the latest CLOUD child array.
            mMenuAdapter.notifyDataSetChanged();
        }
    }
}
