package com.alratec.inc.masteran.burung.gemak;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the action bar comes from the theme and may be null,
        // which the next check covers.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title template takes the app name as its argument, so renaming the app only
            // needs the app_name string changed.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null)
        {
            // Html.fromHtml lets the version template carry markup; the version name itself is
            // read at run time through AppUtils rather than fixed here.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,  AppUtils.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null)
        {
            // The developer name is wrapped in bold tags and rendered through Html.fromHtml, and
            // the view is made visible in case the layout starts it hidden.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null)
        {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null)
        {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // From here on only visibility changes: the separator is shown, while the analytics notice
        // and the remaining optional views and custom text are hidden.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
        {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null)
        {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null)
        {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
        {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
        {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null)
        {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow finishes this activity, returning to whatever started it, instead of
        // navigating to a declared parent.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        // The super call runs for every item, home included, and its result is what this method
        // returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * onStart and onStop only forward to the superclass.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
