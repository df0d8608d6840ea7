/*
 * Shows one Dispatcher passed in the launching intent, filling name, city, phone, website and
 * description into the layout. The underlined phone starts a call, the underlined website opens in
 * a viewer, and the up button closes the screen. taxiService is set once in fillData during
 * onCreate, and onClick reads it later.
 */
package com.branorel.idrive.map;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.branorel.idrive.R;
import com.branorel.idrive.core.Dispatcher;

public class DispatcherDetailsActivity extends ActionBarActivity implements View.OnClickListener {
	private Dispatcher taxiService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxi_service_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		fillData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void fillData() {
		// Precondition: the intent carries a Dispatcher under "service", as
		// DispatcherListActivity.showServiceDetails puts it. Without it taxiService is null and
		// the getter calls below throw.
		taxiService = (Dispatcher) getIntent().getSerializableExtra("service");

		TextView tmpTextView;
		tmpTextView = (TextView) findViewById(R.id.serviceName);
		tmpTextView.setText(taxiService.getName());

		tmpTextView = (TextView) findViewById(R.id.city);
		tmpTextView.setText(taxiService.getCity());

		tmpTextView = (TextView) findViewById(R.id.phoneNumber);
		tmpTextView.setPaintFlags(tmpTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tmpTextView.setText(taxiService.getPhoneNumber());
		tmpTextView.setOnClickListener(this);

		tmpTextView = (TextView) findViewById(R.id.website);
		// Without a website, both the value and its title are hidden and no listener is attached,
		// so the R.id.website case in onClick is never reached for that dispatcher.
		if (taxiService.getWebSite() == null) {
			tmpTextView.setVisibility(View.GONE);
			tmpTextView = (TextView) findViewById(R.id.websiteTitle);
			tmpTextView.setVisibility(View.GONE);
		} else {
			tmpTextView.setPaintFlags(tmpTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tmpTextView.setText(taxiService.getWebSite());
			tmpTextView.setOnClickListener(this);
		}

		tmpTextView = (TextView) findViewById(R.id.description);
		tmpTextView.setText(taxiService.getDescription());
	}

	@Override
	public void onClick(View sender) {
		switch (sender.getId()) {
			case R.id.backButton:
				finish();
				break;
			case R.id.phoneNumber:
				String phoneNumber = taxiService.getPhoneNumber();
				String uri = "tel:" + phoneNumber;

				// ACTION_CALL places the call at once instead of opening the dialer, which Android
				// allows only with the CALL_PHONE permission.
				Intent toCallService = new Intent(Intent.ACTION_CALL);
				toCallService.setData(Uri.parse(uri));
				startActivity(toCallService);
				break;
			case R.id.website:
				Intent toWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse(taxiService.getWebSite()));
				startActivity(toWebsite);
				break;
		}
	}
}
