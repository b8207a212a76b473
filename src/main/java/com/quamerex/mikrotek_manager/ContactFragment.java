/*
 * Shows a contact screen with a map and three tappable icons. onCreateView inflates the layout and
 * keeps it in rootView. onActivityCreated, which runs after it, finds the nested map fragment,
 * asks it for the map asynchronously and wires the icons. When the map arrives, onMapReady stores
 * it, adds a titled marker at fixed coordinates and zooms the camera there. Each icon starts an
 * ACTION_VIEW intent for a phone, web or mail address; if that fails, the error is logged, the
 * shared _1000.errorOccurred flag is set and the phone number is shown in a toast instead.
 */
package com.quamerex.mikrotek_manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ContactFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set in onCreateView and read in onActivityCreated to find the icons, so onCreateView must
     * run first.
     */
    View rootView;
    /**
     * Null until onMapReady fires; onActivityCreated only asks for the map while this is still
     * null.
     */
    private GoogleMap googleMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.l_180, container, false);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Kept in the field so the map can be reached after this callback returns.
        this.googleMap = googleMap;

        LatLng companyLocation = new LatLng(15.338507, 44.195923);

        MarkerOptions marker = new MarkerOptions()
                .position(companyLocation)
                .title(getString(R.string.company_name));

        this.googleMap.addMarker(marker);

        // The middle argument is the animation duration in milliseconds, so this move lasts 14 ms
        // before the next call animates to zoom 16 over 1000 ms.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLng(companyLocation), 14, null);

        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(companyLocation, 16), 1000, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(googleMap == null) {
            // The map sits in a fragment nested in this fragment's layout, so it is found through
            // the child fragment manager and not the activity's.
            SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));

            // onMapReady is called back on the main thread once the map is ready, not during this
            // call.
            mapFragment.getMapAsync(this);
        }

        ImageView imgPhone = (ImageView) rootView.findViewById(R.id.img_180_phone);
        ImageView imgWebsite = (ImageView) rootView.findViewById(R.id.img_180_website);
        ImageView imgEmail = (ImageView) rootView.findViewById(R.id.img_180_email);

        imgPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    // ACTION_VIEW with a tel: URI opens a dialer with the number filled in rather
                    // than placing the call.
                    Intent dialIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    dialIntent.setData(Uri.parse("tel:+15550100100"));
                    startActivity(dialIntent);
                } catch (ActivityNotFoundException e) {
                    // ActivityNotFoundException means no installed app handles the tel: URI; the
                    // number is then shown so the user can dial it by hand.
                    Crashlytics.log(Log.ERROR, "180_OnActivity_Result", e.getMessage());
                    _1000.errorOccurred = true;

                    Toast.makeText(getActivity(), "+15550100100", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any other failure while starting the intent takes the same fallback under a
                    // different log tag.
                    Crashlytics.log(Log.ERROR, "180_OnActivity_Result2", e.getMessage());
                    _1000.errorOccurred = true;

                    Toast.makeText(getActivity(), "+15550100100", Toast.LENGTH_LONG).show();
                }
            }
        });

        imgWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    Intent visitIntent = new Intent(Intent.ACTION_VIEW);
                    visitIntent.setData(Uri.parse("http://www.company.example"));
                    startActivity(visitIntent);
                } catch (ActivityNotFoundException e) {
                    // Only ActivityNotFoundException is caught here, unlike the phone and mail
                    // handlers, which also catch Exception.
                    Crashlytics.log(Log.ERROR, "180_OnActivity_Result3", e.getMessage());
                    _1000.errorOccurred = true;

                    Toast.makeText(getActivity(), "+15550100100", Toast.LENGTH_LONG).show();
                }
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    Intent sendEmailIntent = new Intent(Intent.ACTION_VIEW);
                    // The mailto: URI hands the recipient address to whichever app handles mail
                    // links.
                    sendEmailIntent.setData(Uri.parse("mailto:info@company.example"));
                    startActivity(sendEmailIntent);
                } catch (ActivityNotFoundException e) {
                    Crashlytics.log(Log.ERROR, "180_OnActivity_Result4", e.getMessage());
                    _1000.errorOccurred = true;

                    Toast.makeText(getActivity(), "+15550100100", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "180_OnActivity_Result5", e.getMessage());
                    _1000.errorOccurred = true;

                    Toast.makeText(getActivity(), "+15550100100", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
