/*
 * Lists saved card templates and deletes one after the user taps it and confirms. Templates are
 * kept in shared preferences as five JSON string lists: names, positions, visibility flags,
 * colours and background names. Entry i of each list belongs to the same template. A delete
 * removes that index from all five and saves them back, so they stay the same length and aligned
 * for TemplateAdapter, which reads them by index. The list then gets a fresh adapter, or is hidden
 * with a message when no template is left.
 */
package com.quamerex.mikrotek_manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TemplateListFragment extends Fragment {

    View rootView;
    ListView templateList;
    /**
     * Set in onActivityCreated; saveStringList and loadStringList both use it, so they must not
     * run before then.
     */
    SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.l_190, container, false);

        return rootView;
    }

    /**
     * Stores the list as JSON text under key. apply() updates the in-memory preferences at once,
     * so a following loadStringList already sees the change; the write to disk happens later.
     */
    public void saveStringList(ArrayList<String> data, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(data);
        editor.putString(key, json);
        editor.apply();     // This line is IMPORTANT !!!
    }

    /**
     * Returns null when the key is absent, since Gson turns a null string into null.
     */
    public ArrayList<String> loadStringList(String key) {
        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);

            // The positions key stands for the whole template set; without it the list is never
            // wired and only a message appears.
            if (prefs.contains("ar_templates_positions")) {
                templateList = (ListView) rootView.findViewById(R.id.list_190_templates);
                templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            final int position, long l) {

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.delete_template))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        // The preferences are read again when Yes is pressed, not
                                        // when the dialog opened.
                                        if (prefs.contains("ar_templates_positions")) {
                                            ArrayList<String> names = loadStringList("ar_template_names");
                                            ArrayList<String> positions = loadStringList("ar_templates_positions");
                                            ArrayList<String> visibility = loadStringList("ar_templates_visibility");
                                            ArrayList<String> colors = loadStringList("ar_templates_color");
                                            ArrayList<String> backgrounds = loadStringList("ar_background_name");

                                            // The clicked row's position is the index removed from
                                            // every list, so all parts of a template go together.
                                            names.remove(position);
                                            positions.remove(position);
                                            visibility.remove(position);
                                            colors.remove(position);
                                            backgrounds.remove(position);

                                            // All five lists are written back; leaving one out
                                            // would shift its entries against the others and give
                                            // templates the wrong positions or colours.
                                            saveStringList(names, "ar_template_names");
                                            saveStringList(positions, "ar_templates_positions");
                                            saveStringList(visibility, "ar_templates_visibility");
                                            saveStringList(colors, "ar_templates_color");
                                            saveStringList(backgrounds, "ar_background_name");

                                            Toast.makeText(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                                            if (names.size() > 0) {
                                                // A new adapter is set rather than updating the old
                                                // one.
                                                ArTemplateAdapter adapter = new ArTemplateAdapter(getActivity());
                                                templateList.setAdapter(adapter);

                                            } else {
                                                // With no template left, the list is hidden rather
                                                // than left empty.
                                                templateList.setVisibility(View.GONE);
                                                Toast.makeText(getActivity(), getString(R.string.no_templates),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.no_templates),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    }
                });

                // The list is shown only when at least one template name is stored.
                if (loadStringList("ar_template_names").size() > 0) {
                    ArTemplateAdapter adapter = new ArTemplateAdapter(getActivity());
                    templateList.setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_templates), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.no_templates), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
