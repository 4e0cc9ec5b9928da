package com.teldelor.rapmoslim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

    /**
     * The title is resolved from the plain context. The view and the builder both use the
     * AboutDialog-themed wrapper, so the inflated layout and the dialog share that style.
     */
    static AlertDialog createDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        Context wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        View aboutView = View.inflate(wrapper, R.layout.about_dialog, null);
        TextView textView;

        // App
        textView = (TextView) aboutView.findViewById(R.id.app_version);
        if (textView != null) {
            // The version goes through Html.fromHtml so that markup in the format string renders;
            // when the package lookup fails, an empty string is substituted.
            textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version,
                    getVersionName(context))));
        }

        textView = (TextView) aboutView.findViewById(R.id.app_developer);
        if (textView != null) {
            // Made visible after its text is set, whatever visibility the layout gives it.
            textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by,
                    "<b>Example Studio</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        // Build
        textView = (TextView) aboutView.findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(context.getString(R.string.about_dialog_build_version, "4.6.0/332"));
        }

        // Copyright
        textView = (TextView) aboutView.findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }

        View separator = aboutView.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // Builder info
        View andromoView = aboutView.findViewById(R.id.about_andromo);
        if (andromoView != null) {
            andromoView.setVisibility(View.GONE);
        }

        // Builder logo
        View infoView = aboutView.findViewById(R.id.andromo_logo);
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }

        // Builder banner
        infoView = aboutView.findViewById(R.id.andromo_banner);
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }

        // Custom text
        textView = (TextView) aboutView.findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        // Analytics notice
        AnalyticsSettings.load();
        infoView = aboutView.findViewById(R.id.analytics_notice);
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }

        // Create dialog
        return new AlertDialog.Builder(wrapper)
                .setTitle(title)
                .setView(aboutView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();

    }

    /**
     * Reads versionName from this app's own PackageInfo. On NameNotFoundException the initial
     * empty string is returned unchanged.
     */
    private static String getVersionName(Context context) {
        String name = "";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return name;
    }

}
