/*
 * Home screen with a side drawer menu and a list of cloud images. The drawer is an
 * ExpandableListView whose adapter reads everything from the MenuGroup and MenuItem enums: group
 * clicks open backup settings, the terms of use or a sign-out dialog, and child clicks open a
 * media backup screen for images, audio or video. onCreate wires up these listeners and then calls
 * loadCloudImageList. That method fetches the snapshot list off the main thread. When it succeeds,
 * it gives the image items of the first MOBILE snapshot to a SnapGroupsAdapter on the
 * RecyclerView.
 */
package com.galravo.backup.DispLogic.HomePage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.SnapItems;
import com.galravo.backup.AppData.SnapShot.SnapShot;
import com.galravo.backup.AppData.SnapShot.SnapShotList;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.BackupDialog;
import com.galravo.backup.DispLogic.MediaBackup2Activity;
import com.galravo.backup.DispLogic.MediaBackupActivity;
import com.galravo.backup.DispLogic.TermsOfUseActivity;
import com.galravo.backup.Protocol.SnapShot.SnapShotItemsTransaction;
import com.galravo.backup.Protocol.SnapShot.SnapShotsTransaction;
import com.galravo.backup.R;

public class HomeCloudActivity extends AppCompatActivity {
	/**
	 * Static, so it is shared by all instances; the background loader overwrites it with the ID of
	 * the first MOBILE snapshot it finds.
	 */
	public static String snapShotID = "";

	private DrawerLayout mDrawerLayout = null;
	private View mDrawerPage = null;
	private ExpandableListView mMenuListView = null;
	/**
	 * Groups and children appear in the declaration order of MenuGroup and of each group's
	 * menuItems array, so reordering the enums reorders the drawer.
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
			// bits: group 0, child 3 gives 3; group 1, child 2 gives 4294967298.
			return ((long)i << 32) | i1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
			if (view == null) {
				// groupType 0 inflates the group header layout and 1 inflates the plain item
				// layout, so SIGN_OUT is drawn like a menu item.
				if (getGroupType(i) == 0) {
					view = (LayoutInflater.from(HomeCloudActivity.this)
							.inflate(R.layout.home_cloud_menu_group_view, null));
				} else {
					view = (LayoutInflater.from(HomeCloudActivity.this)
							.inflate(R.layout.home_cloud_menu_item_view, null));
				}
			}

			final MenuGroup menuGroup = MenuGroup.values()[i];

			((TextView)view).setText(menuGroup.textResourceID);

			return view;
		}

		@Override
		public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = (LayoutInflater.from(HomeCloudActivity.this)
						.inflate(R.layout.home_cloud_menu_item_view, null));
			}

			final MenuItem menuItem = MenuGroup.values()[i].getChild(i1);

			((TextView)view).setText(menuItem.textResourceID);

			return view;
		}

		@Override
		public boolean isChildSelectable(int i, int i1) {
			return (MenuGroup.values()[i].getChildCount() > 0);
		}

		@Override
		public int getGroupType(int i) {
			return MenuGroup.values()[i].groupType;
		}
	};

	private RecyclerView mSnapGroupsView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_cloud_activity);

		mDrawerPage = findViewById(R.id.right_drawer);
		mMenuListView = (ExpandableListView)findViewById(R.id.home_cloud_menu);
		mMenuListView.setAdapter(mMenuAdapter);

		mMenuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView,
										View view, int i, long l) {
				// Returning true consumes the click so the group does not toggle; CLOUD reaches
				// the default branch and returns false, which lets the list expand or collapse it.
				final MenuGroup menuGroup = (MenuGroup)mMenuAdapter.getGroup(i);

				switch (menuGroup) {
					case BACKUP_SETTINGS:
						final Intent backupSettingsIntent = new Intent("com.galravo.PARTNER_MAIN");
						HomeCloudActivity.this.startActivity(backupSettingsIntent);
						return true;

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
										// Only the positive button signs out: it clears the keys,
										// the saved-credentials flag, the username and the
										// password, writes the properties, and then calls killMe.
										if (i == DialogInterface.BUTTON_POSITIVE) {
											GProp.appProperties.uKey = "";
											GProp.appProperties.smsKey = "";
											GProp.appProperties.isCredentialsSaved = false;
											GProp.appProperties.setUsername("");
											GProp.appProperties.setPassword("");
											GProp.WriteProperties();

											GProp.killMe(HomeCloudActivity.this);
										}
									}
								})
								.setCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										dialogInterface.dismiss();
									}
								})
								.build(HomeCloudActivity.this).show();
						return true;

					case TERMS_OF_USE:
						HomeCloudActivity.this.startActivity(new Intent(HomeCloudActivity.this,
								TermsOfUseActivity.class));
						return true;

					default:
						return false;
				}
			}
		});

		mMenuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView,
										View view, int i, int i1, long l) {
				final MenuItem menuItem = (MenuItem)mMenuAdapter.getChild(i, i1);

				switch (menuItem) {
					case IMAGES:
					case AUDIO_FILES:
					case VIDEOS:
						// The grid setting picks which activity opens. The action type is passed
						// as the enum name and the content type as the enum ordinal, so the
						// receiving screen has to decode each one in that form.
						final Intent imageViewIntent = new Intent(HomeCloudActivity.this,
								GProp.ProviderSetting.isMediaViewGridEnabled() ? MediaBackup2Activity.class : MediaBackupActivity.class);

						imageViewIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", DBconstans.BackupActionType.MediaBackup.name());

						switch (menuItem) {
							case IMAGES:
								imageViewIntent.putExtra("EXTRA_CONTENT_BACKUP_TYPE", DBconstans.ContentType.Image_File.ordinal());
								break;

							case AUDIO_FILES:
								imageViewIntent.putExtra("EXTRA_CONTENT_BACKUP_TYPE", DBconstans.ContentType.Audio_File.ordinal());
								break;

							case VIDEOS:
								imageViewIntent.putExtra("EXTRA_CONTENT_BACKUP_TYPE", DBconstans.ContentType.Video_File.ordinal());
								break;
						}

						HomeCloudActivity.this.startActivity(imageViewIntent);
						return true;

					// These entries consume the click without doing anything.
					case MESSAGES:
					case MY_COMPUTER:
						return true;

					default:
						return false;
				}
			}
		});

		// Starts with the first group, CLOUD, expanded so its media entries show at once.
		mMenuListView.expandGroup(0);

		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View view, float v) {

			}

			@Override
			public void onDrawerOpened(View view) {

			}

			@Override
			public void onDrawerClosed(View view) {

			}

			@Override
			public void onDrawerStateChanged(int i) {

			}
		});

		mSnapGroupsView = (RecyclerView)findViewById(R.id.home_cloud_image_content);

		loadCloudImageList();
	}

	private void loadCloudImageList() {

		// The snapshot requests run in doInBackground, and the adapter is attached in
		// onPostExecute on the main thread.
		new AsyncTask<Void, Void, SnapItems<SnapItems.DateGrouping>>() {
			@Override
			protected SnapItems<SnapItems.DateGrouping> doInBackground(Void... voids) {
				final SnapShotList snapshotList;
				final SnapShotsTransaction fileSnapShotListTransaction = new SnapShotsTransaction(HomeCloudActivity.this, null);
				// connect(false) is called before the list is read; a null list means nothing is
				// shown.
				fileSnapShotListTransaction.connect(false);
				snapshotList = fileSnapShotListTransaction.getSnapshotList();
				if (snapshotList == null) {
					return null;
				}
				if (snapshotList != null) {

					// Only the first MOBILE snapshot is used, because the return inside the loop
					// ends the search; other types are skipped, and if none match the result is
					// null.
					for (SnapShot el: snapshotList.getSnapshots()) {
						if (el.getType() != SnapShot.Type.MOBILE)
							continue;

						snapShotID = el.getID();

						//this is mobile
						SnapShotItemsTransaction t;
						String snapshot_id = el.getID();
						t = new SnapShotItemsTransaction(HomeCloudActivity.this, null, snapshot_id,
								el.getType(), el.getID(), SnapItems.DateGrouping.class);

						// Limits the loaded items to image files before loadSnapShotItems runs,
						// which the adapter's element type relies on.
						t.setFilter(DBconstans.ContentType.Image_File, null, null);
						t.loadSnapShotItems(false, false);
						final SnapItems<SnapItems.DateGrouping> iSnapItemList = (SnapItems<SnapItems.DateGrouping>) t.getSnapItemList();
						return iSnapItemList;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(SnapItems<SnapItems.DateGrouping> iSnapItemList) {
				// A null result, meaning no list or no MOBILE snapshot, leaves the RecyclerView
				// without an adapter.
				if (iSnapItemList != null) {
					mSnapGroupsView.setAdapter(new SnapGroupsAdapter(HomeCloudActivity.this, iSnapItemList));
				}
			}
		}.execute();
	}

	public void onOpenDrawer(View view) {
		// Opens the right_drawer view with animation; the single View parameter fits the
		// android:onClick handler signature.
		mDrawerLayout.openDrawer(mDrawerPage, true);
	}

	public void onCloseDrawer(View view) {
		mDrawerLayout.closeDrawer(mDrawerPage, true);
	}

	public void onHomePressed(View view) {

	}

	/**
	 * menuItems is null for groups without children, groupType selects the row layout (0 for a
	 * header, 1 for a plain item) and also serves as the group ID and view type, and
	 * textResourceID is the label.
	 */
	private static enum MenuGroup {
		CLOUD(new MenuItem[] {
				MenuItem.IMAGES,
				MenuItem.VIDEOS,
				MenuItem.MESSAGES,
				MenuItem.AUDIO_FILES,
				MenuItem.MY_COMPUTER},
				0,
				R.string.home_cloud_cloud),
		BACKUP_SETTINGS(null, 0, R.string.home_cloud_backup_settings),
		TERMS_OF_USE(null, 0, R.string.home_cloud_tos),
		SIGN_OUT(null, 1, R.string.home_cloud_sign_out);

		public final MenuItem[] menuItems;
		public final int groupType;
		public final int textResourceID;

		MenuGroup(final MenuItem[] menuItems, final int groupType, final int textResourceID) {
			this.menuItems = menuItems;
			this.groupType = groupType;
			this.textResourceID = textResourceID;
		}

		public int getChildCount() {
			return (menuItems == null) ? 0 : menuItems.length;
		}

		/**
		 * Returns null instead of throwing when the index is out of range or the group has no
		 * items.
		 */
		public MenuItem getChild(final int i) {
			try {
				return menuItems[i];
			} catch (Exception e) {
			}

			return null;
		}
	}

	/**
	 * Child entries of the CLOUD group; each holds only its label's string resource.
	 */
	private static enum MenuItem {
		IMAGES(R.string.home_cloud_images),
		VIDEOS(R.string.home_cloud_video),
		MESSAGES(R.string.home_cloud_messages),
		AUDIO_FILES(R.string.home_cloud_audio_files),
		MY_COMPUTER(R.string.home_cloud_my_computer);

		private final int textResourceID;

		MenuItem(final int textResourceID) {
			this.textResourceID = textResourceID;
		}
	}
}
