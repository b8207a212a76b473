/*
 * Inflates the l_070 menu layout and then attaches click listeners to five icon and linear-layout
 * pairs. onCreateView must run first because it stores the root view that onActivityCreated
 * searches for the icons and layouts. Every listener launches _080 with a "caller" extra naming
 * one section: "active", "hosts", "binding", "wireless" or "available_antennas".
 */
package com.quamerex.mikrotek_manager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Home menu. Each entry's icon and its surrounding layout both open _080 with the same
 * caller value.
 */
public class HomeMenuFragment extends Fragment {

    /**
     * Root of the inflated layout, kept so onActivityCreated can find the menu views after
     * onCreateView returns.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false: the fragment returns the view and the framework adds it to the
        // container.
        this.rootView = inflater.inflate(R.layout.l_070, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Each id must exist in l_070; findViewById returns null for a missing id, and the
        // setOnClickListener call below would then throw NullPointerException.
        ImageView activeIcon = (ImageView) rootView.findViewById(R.id.img_70_active);
        ImageView hostsIcon = (ImageView) rootView.findViewById(R.id.img_70_hosts);
        ImageView ipBindingIcon = (ImageView) rootView.findViewById(R.id.img_70_ip_binding);
        ImageView wirelessIcon = (ImageView) rootView.findViewById(R.id.img_70_wireless);
        // Named availableNetworks but bound to the img_70_neighbors view; its matching layout is
        // linear_neighbors.
        ImageView availableNetworksIcon = (ImageView) rootView.findViewById(R.id.img_70_neighbors);

        LinearLayout activeLinear = (LinearLayout) rootView.findViewById(R.id.linear_active);
        LinearLayout hostsLinear = (LinearLayout) rootView.findViewById(R.id.linear_hosts);
        // The binding entry pairs linear_binding with img_70_ip_binding, so the two ids differ by
        // more than their prefix.
        LinearLayout ipBindingLinear = (LinearLayout) rootView.findViewById(R.id.linear_binding);
        LinearLayout wirelessLinear = (LinearLayout) rootView.findViewById(R.id.linear_wireless);
        LinearLayout availableNetworksLinear = (LinearLayout) rootView.findViewById(R.id.linear_neighbors);

        activeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the launch when getActivity() returns null. Every listener below follows the same
                // pattern.
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    // This "active" value is the same one NetworkInfoFragment sends for its first
                    // row, so both screens start _080 the same way.
                    resultIntent.putExtra("caller","active");
                    startActivity(resultIntent);
                }
            }
        });
        activeLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    resultIntent.putExtra("caller","active");
                    startActivity(resultIntent);
                }
            }
        });


        hostsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    // Sends "hosts", the same value NetworkInfoFragment uses for its second row.
                    resultIntent.putExtra("caller","hosts");
                    startActivity(resultIntent);
                }
            }
        });
        hostsLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    resultIntent.putExtra("caller","hosts");
                    startActivity(resultIntent);
                }
            }
        });


        ipBindingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    // The extra here is the exact string "binding", not the ip_binding wording
                    // used in the view ids.
                    resultIntent.putExtra("caller","binding");
                    startActivity(resultIntent);
                }
            }
        });
        ipBindingLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    resultIntent.putExtra("caller","binding");
                    startActivity(resultIntent);
                }
            }
        });


        wirelessIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    // Sends "wireless", matching NetworkInfoFragment's third row.
                    resultIntent.putExtra("caller","wireless");
                    startActivity(resultIntent);
                }
            }
        });
        wirelessLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    resultIntent.putExtra("caller","wireless");
                    startActivity(resultIntent);
                }
            }
        });


        availableNetworksIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    // The neighbors views send "available_antennas", the same value
                    // NetworkInfoFragment uses for its fourth row, which counts /ip/neighbor/print
                    // results.
                    resultIntent.putExtra("caller","available_antennas");
                    startActivity(resultIntent);
                }
            }
        });
        availableNetworksLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    Intent resultIntent = new Intent(getActivity(), _080.class);
                    resultIntent.putExtra("caller","available_antennas");
                    startActivity(resultIntent);
                }
            }
        });

    }

}
