/*
 * Supplies the splash dialog for SplashFactory: a lazily created single instance builds a
 * full-screen translucent, cancelable dialog from the splash layout and starts the logo animation
 * on it.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.galravo.backup.R;

public class SplashDialog implements SplashFactory.ISplashDialog {

    private static SplashDialog _instance = null;

    private SplashDialog() {
    }

    public static SplashDialog getInstance() {
        if (null == _instance)
            _instance = new SplashDialog();
        return _instance;
    }

    @Override
    public Dialog getSplashMainDialog(Context c) {
        Dialog loginDialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loginDialog.setContentView(R.layout.splash);
        loginDialog.setCancelable(true);
        View logo = loginDialog.findViewById(R.id.splash_logo);
        logo.startAnimation(AnimationUtils.loadAnimation(c, R.anim.splash_logo));
        return loginDialog;
    }

    @Override
    public Dialog getSplash2Dialog(Context c) {
        // No secondary splash is offered here; callers receive null and must handle it.
        return null;
    }

}
