/*
 * Picks which splash dialogs the app shows. getInstance looks up SplashDialog by name and calls
 * its static getInstance through reflection; if that fails for any reason it falls back to the
 * built-in BaseDialog. Both implement ISplashDialog, whose two methods each build a new Dialog for
 * the given context on every call.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

public class SplashFactory {

    public interface ISplashDialog {
        Dialog getSplashMainDialog(Context c);
        Dialog getSplash2Dialog(Context c);
    }

    public static class BaseDialog implements ISplashDialog {

        /**
         * Created on the first getInstance call and reused afterwards.
         */
        private static BaseDialog _instance = null;

        private BaseDialog() {
        }

        public static BaseDialog getInstance() {
            if (null == _instance)
                _instance = new BaseDialog();
            return _instance;
        }

        @Override
        public Dialog getSplashMainDialog(Context c) {
            Dialog loginDialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            loginDialog.setContentView(R.layout.splash);
            loginDialog.setCancelable(true);
            TextView appVersion = (TextView) loginDialog.findViewById(R.id.splash_app_version);
            // The main splash shows the version as "Ver " plus the version name above an
            // indeterminate spinner.
            appVersion.setText("Ver " + GProp.APPLICATION_VERSION_NAME);
            final ProgressBar mSpinner = (ProgressBar) loginDialog.findViewById(R.id.splashProgressBar);
            mSpinner.setIndeterminate(true);
            return loginDialog;
        }

        @Override
        public Dialog getSplash2Dialog(Context c) {
            // Unlike the main splash, this theme keeps the status bar; the splash2 content is
            // inflated into the frame container of the base app layout.
            Dialog loginDialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar);
            loginDialog.setContentView(R.layout.app_base_layout);
            FrameLayout frame_container = (FrameLayout) loginDialog.findViewById(R.id.layout_frame_container);

            //fill the FrameLayout with a custom layout
            View frame = View.inflate(c, R.layout.splash2, null);
            frame_container.addView(frame);

            final ProgressBar mSpinner = (ProgressBar) loginDialog.findViewById(R.id.splashProgressBar);
            mSpinner.setIndeterminate(true);
            return loginDialog;
        }
    }

    public static ISplashDialog getInstance() {

        ISplashDialog instance = null;
        try {
            Class<?> sFactoryCls = Class
                    .forName("com.galravo.backup.DispLogic.SplashDialog");
            instance = (ISplashDialog)sFactoryCls.getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            instance = BaseDialog.getInstance();
        }

        return instance;
    }

}
