package com.lannerel.guccimane;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Displays information about the application using the about_layout.xml layout file: the
 * version number, the developer, the build version, the copyright and the analytics notice.
 */
public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar colour call needs API 21 or later, and it only takes effect once the
        // window draws its own system bar backgrounds, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before the findViewById calls below; otherwise every lookup
        // returns null and the screen stays empty.
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, getSupportActionBar below may return null, and the null
        // check there covers that case.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // Hides the app icon, shows the title and enables the up arrow that
            // onOptionsItemSelected handles; the title is the about_dialog_title format filled
            // with the app name.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        // Get references to all of the views
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if( appVersion != null ) {
            // Html.fromHtml renders any markup in the format string or the version text as styled
            // text instead of showing the tags.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersion(this))));
        }
        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if(appDeveloper != null) {
            // The bold tags are part of the argument, so fromHtml shows the developer name in
            // bold; the view is made visible in case the layout starts it hidden.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Sample Studio" + "</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if(buildVersion != null)
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/2.0"));
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if(copyright != null)
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice appears only while AnalyticsHelper reports tracking as enabled; GONE also
            // frees its space in the layout.
            analyticsNotice.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // We'll always show the section that separates the copyright/analytics text from the Andromo text
        View andromoSeparator = findViewById(R.id.about_separator);
        if( andromoSeparator != null ) {
            andromoSeparator.setVisibility(View.VISIBLE);
        }

        // Remove the Andromo image/text
        View aboutAndromo = findViewById(R.id.about_andromo);
        if( aboutAndromo != null ) {
            aboutAndromo.setVisibility(View.GONE);
        }
        View andromoLogo = findViewById(R.id.andromo_logo);
        if( andromoLogo != null ) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = findViewById(R.id.andromo_banner);
        if( andromoBanner != null ) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customTextView = (TextView)findViewById(R.id.custom_text);
        if( customTextView != null ) {
            customTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finish closes this screen, and
        // the item is still passed to super, whose result is returned.
        if( item.getItemId() == android.R.id.home ) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is built but not reported anywhere
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    public void onStart() {
            super.onStart();
    }

    @Override
    public void onStop() {
            super.onStop();
    }
}
