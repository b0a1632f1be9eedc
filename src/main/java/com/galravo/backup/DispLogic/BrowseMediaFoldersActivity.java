/*
 * An activity that only runs the base class's creation step.
 */
package com.galravo.backup.DispLogic;

import android.os.Bundle;

public class BrowseMediaFoldersActivity extends AbstractActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
